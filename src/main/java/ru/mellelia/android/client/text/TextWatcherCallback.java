package ru.mellelia.android.client.text;

/**
 * Callback method for text watchers
 */
public interface TextWatcherCallback {
	/**
	 * Called on each text change so the owner can react, for example by re-checking its input.
	 */
	void onTextChanged();
}
