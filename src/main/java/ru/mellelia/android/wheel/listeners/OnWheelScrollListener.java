package ru.mellelia.android.wheel.listeners;

import ru.mellelia.android.wheel.WheelView;

/**
 * Wheel scroll listener; separate callbacks report when scrolling starts and when it ends.
 */
public interface OnWheelScrollListener {

	/**
	 * Callback method to be invoked when scrolling started. 
	 * @param wheel the wheel view whose state has changed.     */
	public void onScrollingStarted(WheelView wheel);
	
	/**
	 * Callback method to be invoked when scrolling ended. 
	 * @param wheel the wheel view whose state has changed.     */
	public void onScrollingFinished(WheelView wheel);
}
