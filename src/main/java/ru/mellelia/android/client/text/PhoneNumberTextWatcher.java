package ru.mellelia.android.client.text;

import android.text.Editable;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Formats a Russian phone number as it is typed: "+7 (900) 000-00-00".
 * A leading 8 becomes 7, a number typed without the country code gets 7 in front, and digits
 * past the eleventh are dropped. Separators are added only in front of a following digit, so
 * deleting from the end never meets a separator.
 */
public class PhoneNumberTextWatcher extends SimpleTextWatcher {
	private static final int MAX_DIGITS = 11;

	private WeakReference<EditText> mEditTextRef;
	private boolean mFormatting;
	// Set when a single separator was deleted: the digit before it is deleted too.
	private int mDeletedSeparatorAt = -1;

	/**
	 * @param callback told about every change, may be null
	 */
	public PhoneNumberTextWatcher(TextWatcherCallback callback, EditText editText) {
		super(callback);
		mEditTextRef = new WeakReference<>(editText);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mDeletedSeparatorAt = -1;
		if (!mFormatting && count == 1 && after == 0 && !Character.isDigit(s.charAt(start))) {
			mDeletedSeparatorAt = start;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// s.replace below calls this method again; the flag makes that nested call return at once.
		if (mFormatting) {
			return;
		}
		mFormatting = true;

		EditText editText = mEditTextRef.get();
		int cursor = editText != null ? editText.getSelectionEnd() : s.length();
		if (cursor < 0 || cursor > s.length()) {
			cursor = s.length();
		}

		StringBuilder text = new StringBuilder(s);
		// Backspace over a separator removes the digit in front of it.
		if (mDeletedSeparatorAt >= 0) {
			int i = Math.min(mDeletedSeparatorAt, text.length()) - 1;
			while (i >= 0 && !Character.isDigit(text.charAt(i))) {
				i--;
			}
			if (i >= 0) {
				text.deleteCharAt(i);
				cursor = i;
			}
			mDeletedSeparatorAt = -1;
		}

		// Digits in front of the cursor, to put the cursor back after the same digit.
		int digitsBeforeCursor = 0;
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isDigit(c)) {
				digits.append(c);
				if (i < cursor) {
					digitsBeforeCursor++;
				}
			}
		}
		if (digits.length() > 0) {
			if (digits.charAt(0) == '8') {
				digits.setCharAt(0, '7');
			} else if (digits.charAt(0) != '7') {
				digits.insert(0, '7');
				digitsBeforeCursor++;
			}
		}
		if (digits.length() > MAX_DIGITS) {
			digits.setLength(MAX_DIGITS);
		}

		String formatted = format(digits);
		if (!formatted.equals(s.toString())) {
			s.replace(0, s.length(), formatted);
		}

		if (editText != null) {
			int position = 0;
			int count = 0;
			while (position < formatted.length() && count < digitsBeforeCursor) {
				if (Character.isDigit(formatted.charAt(position++))) {
					count++;
				}
			}
			editText.setSelection(Math.min(position, editText.length()));
		}
		mFormatting = false;
	}

	/**
	 * "79001234567" gives "+7 (900) 123-45-67", "7900" gives "+7 (900".
	 */
	private static String format(CharSequence digits) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			switch (i) {
				case 0:
					result.append('+');
					break;
				case 1:
					result.append(" (");
					break;
				case 4:
					result.append(") ");
					break;
				case 7:
				case 9:
					result.append('-');
					break;
			}
			result.append(digits.charAt(i));
		}
		return result.toString();
	}
}
