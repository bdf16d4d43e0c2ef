package ru.mellelia.android.wheel.adapters;

import android.content.Context;

/**
 * Wheel of the integers minValue..maxValue, each shown through the format (e.g. "%02d": 7 gives "07").
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter
{
	private final int minValue;
	private final int maxValue;
	private final String format;

	/**
	 * @param format String.format pattern of one integer, or null for the plain number
	 */
	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format)
	{
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	protected CharSequence getItemText(int index)
	{
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount()
	{
		return Math.max(maxValue - minValue + 1, 0);
	}
}
