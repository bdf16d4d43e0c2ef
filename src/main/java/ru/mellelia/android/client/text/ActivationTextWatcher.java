/*
 * Cleans up an activation code as the user types in one EditText. It keeps only digits and single
 * hyphens, turns whitespace into hyphens and drops a leading hyphen, then puts the cursor back at
 * the matching place. beforeTextChanged records the old text and edit start, and afterTextChanged
 * rewrites the Editable from them. Every change is also reported to the callback.
 */
package ru.mellelia.android.client.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Format entered by service driver code.
 *
 */
public class ActivationTextWatcher implements TextWatcher {
	private WeakReference<EditText> mEditTextRef;
	private TextWatcherCallback mCallback;
	private String mLastBeforeText;
	private int mLastStartLocation;
	/**
	 * Set while afterTextChanged rewrites the text, because clear and append fire this watcher
	 * again and would otherwise recurse.
	 */
	private boolean mFormatting;

	public ActivationTextWatcher(EditText editText, TextWatcherCallback callback) {
		mEditTextRef = new WeakReference<>(editText);
		mCallback = callback;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mLastStartLocation = start;
		mLastBeforeText = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mCallback.onTextChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {
		EditText editText = mEditTextRef.get();
		if (editText == null) {
			return;
		}
		if (mFormatting) {
			return;
		}
		mFormatting = true;

		// These are copied into locals because clear and append below call beforeTextChanged
		// again, which overwrites the fields.
		int curPos = mLastStartLocation;
		String beforeValue = mLastBeforeText;
		String currentValue = s.toString();

		// For example "-12 a34" becomes "12 a34", then "12-a34", then "12-34". The class
		// [^[0-9][\-]] is a union, so everything except digits and hyphens is dropped.
		String formattedValue = s.toString()
				.replaceAll("^\\-", "")
				.replaceAll("\\s", "-")
				.replaceAll("[^[0-9][\\-]]", "")
				.replaceAll("\\-+", "-");

		s.clear();
		s.append(formattedValue);
		if (currentValue.length() > beforeValue.length()) {
			// On insertion the cursor keeps its distance from the end of the text. For example,
			// before "12", start 2, typing a space gives "12-", and 3 - (2 - 2) puts the cursor at
			// 3.
			int cursorPos = formattedValue.length() - (beforeValue.length() - curPos);
			if (cursorPos < 0) {
				cursorPos = 0;
			}
			try {
				editText.setSelection(cursorPos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			int cursorPos = formattedValue.length() - (currentValue.length() - curPos);
			if (cursorPos < 0) {
				cursorPos = 0;
			}
			editText.setSelection(cursorPos);
		}
		mFormatting = false;
	}

}
