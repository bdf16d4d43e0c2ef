/*
 * Builds the picker's settings from a string map: title, minute step, current time, start and stop
 * bounds, and optional button and background colors. The step is parsed first because the bounds
 * are rounded to it, then the current time, then the time slot. The slot holds seconds relative to
 * now, absolute dates in DATE_FORMAT, or, if neither parses, now to ten days ahead. A current time
 * before the start bound moves to the start. Unparsable values fall back to defaults instead of
 * throwing.
 */
package ru.mellelia.android.client.ui.view.wheels.datetimepicker;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import ru.mellelia.android.client.R;

@SuppressWarnings("unused")
public class DateTimePickerParams
{
	public final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public final static int DEFAULT_TIME_SLOT = 10;

	private Date currentTime;
	/**
	 * Minutes between selectable times.
	 */
	private int step = 5;
	private ITimeSlot timeSlot;
	private String title;
	private String backgroundColor, buttonColor;

	public DateTimePickerParams(Context context, HashMap<String, String> params)
	{
		// A missing key falls back to the string resource; a key present with a null value gives a
		// null title.
		title = params.containsKey("title") ? params.get("title") : context.getString(R.string.set_time);

		try
		{
			// The step is given in seconds and stored in minutes: "600" gives 10. Values under 60
			// give 1, the smallest step. A missing or non-numeric value keeps 5.
			step = Math.max(1, Integer.decode(params.get("step")) / 60);
		}
		catch (Exception e)
		{
			step = 5;
		}

		currentTime = getTime(params.get("time"));
		timeSlot = createTimeSlot(params.get("startTime"), params.get("stopTime"), step);

		// The start bound is computed at this call; for a SecondTimeSlot it depends on the current
		// clock.
		if (getCurrentTime().compareTo(timeSlot.getStartTime()) < 0)
		{
			// Cloned so currentTime is never the slot's own Date object.
			currentTime = (Date) timeSlot.getStartTime().clone();
		}

		if (params.containsKey("buttonColor"))
			buttonColor = params.get("buttonColor");

		if (params.containsKey("backgroundColor"))
			backgroundColor = params.get("backgroundColor");
	}

	public DateTimePickerParams(Context context)
	{
		this(context, new HashMap<String, String>());
	}

	/**
	 * Tries DATE_FORMAT first, then an integer taken as seconds from now ("3600" is an hour ahead,
	 * "-60" a minute ago), then the present moment. A null string fails both parses and also gives
	 * the present moment.
	 */
	private Date getTime(final String time)
	{
		Date date;

		try
		{
			date = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(time);
		}
		catch (Exception e)
		{
			try
			{
				int timeInt = Integer.parseInt(time);

				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, timeInt);

				date = cal.getTime();
			}
			catch (Exception e1)
			{
				date = new Date();
			}
		}

		return date;
	}

	/**
	 * Rounds up to the next multiple of step minutes and zeroes the seconds; a time already on a
	 * multiple still moves a full step. With step 5, 10:12 gives 10:15 and 10:15 gives 10:20. A
	 * minute past 59 rolls into the next hour through GregorianCalendar's lenient fields. A step
	 * of 0 throws ArithmeticException.
	 */
	public static Date fixTimeWithStep(Date time, int step)
	{
		int offset = time.getMinutes() % step;
		int addMinutes = step - offset;

		return new GregorianCalendar(time.getYear() + 1900, time.getMonth(), time.getDate(), time.getHours(), time.getMinutes() + addMinutes, 0).getTime();
	}

	private ITimeSlot createTimeSlot(String startTime, String stopTime, int step)
	{
		ITimeSlot timeSlot;

		try
		{
			// Integer.decode accepts decimal, hex (0x) and octal (leading 0) forms, so "0600"
			// decodes as octal 384. If either bound fails, both are tried as dates.
			int start_time = Integer.decode(startTime);
			int stop_time = Integer.decode(stopTime);

			timeSlot = new SecondTimeSlot(start_time, stop_time, step);
		}
		catch (Exception e)
		{
			try
			{
				SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

				Date start_time = fixTimeWithStep(formatter.parse(startTime), step);
				Date stop_time = fixTimeWithStep(formatter.parse(stopTime), step);

				timeSlot = new DateTimeSlot(start_time, stop_time);

			}
			catch (Exception e1)
			{
				Calendar cal = Calendar.getInstance();
				// DEFAULT_TIME_SLOT counts days.
				cal.add(Calendar.DAY_OF_YEAR, DEFAULT_TIME_SLOT);

				timeSlot = new DateTimeSlot(fixTimeWithStep(new Date(), step), fixTimeWithStep(cal.getTime(), step));
			}
		}

		return timeSlot;
	}

	public Date getCurrentTime()
	{
		return this.currentTime;
	}

	public Date getStartTime()
	{
		return timeSlot.getStartTime();
	}

	public Date getStopTime()
	{
		return timeSlot.getStopTime();
	}

	public int getMinuteStep()
	{
		return step;
	}

	public String getTitle()
	{
		return title;
	}

	public String getButtonColor()
	{
		return buttonColor;
	};
	public String getBackgroundColor() { return backgroundColor; };
}
