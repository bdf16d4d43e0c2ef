/*
 * Fixed window that keeps the given start and stop dates and returns those same Date objects, so
 * changing a returned Date changes the window.
 */
package ru.mellelia.android.client.ui.view.wheels.datetimepicker;

import java.util.Date;

public class DateTimeSlot implements ITimeSlot
{
	private Date startTime;
	private Date stopTime;

	public DateTimeSlot(Date startTime, Date stopTime)
	{
		this.startTime = startTime;
		this.stopTime = stopTime;
	}

	@Override
	public Date getStartTime()
	{
		return startTime;
	}

	@Override
	public Date getStopTime()
	{
		return stopTime;
	}
}
