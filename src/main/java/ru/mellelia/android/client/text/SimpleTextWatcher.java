/*
 * Reports each text change to an optional callback, while beforeTextChanged and afterTextChanged
 * do nothing so subclasses can override them and keep the report.
 */
package ru.mellelia.android.client.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher that only reports every change to its callback.
 */
public class SimpleTextWatcher implements TextWatcher {
	private TextWatcherCallback mCallback;

	public SimpleTextWatcher(TextWatcherCallback callback) {
		mCallback = callback;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// With a null callback, changes go unreported. An edit a subclass makes inside
		// afterTextChanged also passes through here and is reported.
		if (mCallback != null) {
			mCallback.onTextChanged();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
