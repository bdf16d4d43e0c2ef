package ru.mellelia.android.wheel.listeners;

import ru.mellelia.android.wheel.WheelView;

/**
 * Wheel item click listener; the callback reports the wheel and the clicked item's index.
 */
public interface OnWheelClickedListener {

	/**
	 * Callback method to be invoked when some item has been clicked
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item     */
	public void onItemClicked(WheelView wheel, int itemIndex);
}
