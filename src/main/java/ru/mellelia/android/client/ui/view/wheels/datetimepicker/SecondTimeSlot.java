/*
 * A window given as offsets in seconds from the moment each getter runs, so the bounds slide
 * forward with the clock. Both bounds are rounded up to the minute step.
 */
package ru.mellelia.android.client.ui.view.wheels.datetimepicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SecondTimeSlot implements ITimeSlot
{
	private Date maximumDate;
	private int startTime;
	private int stopTime;
	private int step;

	/**
	 * maximumDate is computed once, at construction: midnight after the day of now plus stopTime,
	 * pushed one step past midnight by fixTimeWithStep (00:05 with step 5).
	 */
	public SecondTimeSlot(int startTime, int stopTime, int step)
	{
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.step = step;

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, stopTime);

		// Upper bound: start of the day following the stop time
		maximumDate =
			DateTimePickerParams.fixTimeWithStep(
				new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) + 1).getTime(),
				step);
	}

	@Override
	public Date getStartTime()
	{
		// With startTime 1800 and step 5, a call at 10:12 gives 10:45, which is 10:42 rounded up.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, startTime);

		return DateTimePickerParams.fixTimeWithStep(cal.getTime(), step);
	}

	@Override
	public Date getStopTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, stopTime);

		// A stop bound beyond maximumDate is capped at it.
		if (cal.getTime().after(maximumDate))
		{
			return maximumDate;
		}

		return DateTimePickerParams.fixTimeWithStep(cal.getTime(), step);
	}
}
