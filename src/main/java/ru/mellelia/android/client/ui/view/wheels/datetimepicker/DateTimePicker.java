/*
 * A three-wheel picker for day, hour and minute that keeps a Calendar within the start and stop
 * bounds of a DateTimePickerParams. Each wheel's scroll-finished listener writes its field into
 * the calendar and calls updateTime. updateTime clamps the calendar to the bounds, scrolls the
 * wheels to a clamped value, refreshes the adapters and notifies the Callback. While the view is
 * attached, a Handler repeats updateTime at a tenth of the minute step, so bounds that move with
 * the clock, as SecondTimeSlot's do, pull the selection along. setParams replaces the bounds,
 * resets the calendar and rebuilds the adapters.
 */
package ru.mellelia.android.client.ui.view.wheels.datetimepicker;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import java.util.Calendar;
import java.util.Date;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.ui.view.wheels.ClientWheel;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.adapter.DaysWheelAdapter;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.adapter.HourWheelAdapter;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.adapter.MinuteWheelAdapter;
import ru.mellelia.android.wheel.WheelView;
import ru.mellelia.android.wheel.listeners.OnWheelScrollListener;

public class DateTimePicker extends ClientWheel
{
	private DaysWheelAdapter daysWheelAdapter;
	private HourWheelAdapter hourWheelAdapter;
	private MinuteWheelAdapter minuteWheelAdapter;

	private WheelView dayView, hourView, minuteView;

	private Calendar calendar = Calendar.getInstance(); // Календарь
	private Handler handler = new Handler();

	/**
	 * Removes any other pending copy of itself so only one loop stays queued, then reposts after
	 * minuteStep × 6 seconds: with a 5-minute step, updateTime runs every 30 seconds.
	 */
	private Runnable correctTimeCallbacks = new Runnable()
	{
		@Override
		public void run()
		{
			handler.removeCallbacks(correctTimeCallbacks);
			updateTime();

			handler.postDelayed(correctTimeCallbacks, params.getMinuteStep() * 1000 * 60 / 10);
		}
	};

	/**
	 * Notified after every updateTime; may stay null.
	 */
	private Callback callback;

	private DateTimePickerParams params; // Настройки календаря
	private boolean wheelsListening; // the scroll listeners are added by the first initWheels only

	public interface Callback
	{
		public void onTimeChange();
	}

	public DateTimePicker(Context context)
	{
		super(context);
		init();
	}

	public DateTimePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Removes every pending runnable and message, ending the correction loop while the view is
		// off screen.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Posting here when init already queued the loop still leaves one loop, because each run
		// first removes the other pending copy.
		super.onAttachedToWindow();
		// Starts the correction loop again after a detach stopped it.
		handler.post(correctTimeCallbacks);
	}

	public Date getCurrentTime()
	{
		// The bounds may have moved since the last correction, so the calendar is clamped before
		// its time is read.
		if (isDateIncorrect()) checkTime();

		return calendar.getTime();
	}

	public boolean isDateIncorrect()
	{
		// Both bounds are inclusive: a time equal to the start or stop counts as correct.
		return calendar.getTime().before(params.getStartTime())
			|| calendar.getTime().after(params.getStopTime());
	}

	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	public void setParams(DateTimePickerParams params)
	{
		this.params = params;
		// The calendar is set before initWheels because each wheel's starting position is read
		// from it.
		calendar.setTime(this.params.getCurrentTime());
		initWheels();
	}

	@Override
	protected int getItemHeight()
	{
		// The day wheel's row height sizes ClientWheel's separator band.
		return dayView.getItemHeight();
	}

	private void init()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_date_time_picker, this, true);
		// Default params come from an empty map: step 5 and a window from now to ten days ahead,
		// so the wheels have bounds before any setParams call.
		params = new DateTimePickerParams(getContext());

		initWheels();
	}

	private void initWheels()
	{
		// Stops the old loop before the adapters it uses are replaced. The flag is set only after
		// the three wheels are built, so later rebuilds swap adapters without stacking extra
		// listeners.
		handler.removeCallbacksAndMessages(null);
		initDayView();
		initHourView();
		initMinuteView();
		wheelsListening = true;
		handler.post(correctTimeCallbacks);
	}

	private void initDayView()
	{
		daysWheelAdapter = new DaysWheelAdapter(getContext(), params);
		dayView = (WheelView) findViewById(R.id.day);
		dayView.setViewAdapter(daysWheelAdapter);
		if (!wheelsListening) dayView.addScrollingListener(new OnWheelScrollListener()
		{
			@Override
			public void onScrollingStarted(WheelView wheel)
			{
			}

			@Override
			public void onScrollingFinished(WheelView wheel)
			{
				// The day adapter maps a wheel index to a year and a day of year; the year is set
				// first so the day of year counts within it.
				calendar.set(Calendar.YEAR, daysWheelAdapter.getCurrentYear(wheel.getCurrentItem()));
				calendar.set(Calendar.DAY_OF_YEAR, daysWheelAdapter.getCurrentDayOfYear(wheel.getCurrentItem()));
				updateTime();
			}
		});
		dayView.setCurrentItem(daysWheelAdapter.getItemIndex(calendar.getTime()), false);
	}

	private void initHourView()
	{
		hourWheelAdapter = new HourWheelAdapter(getContext(), params);
		hourWheelAdapter.setItemResource(R.layout.item_wheel_text);
		hourWheelAdapter.setItemTextResource(R.id.text);

		hourView = (WheelView) findViewById(R.id.hours);
		hourView.setViewAdapter(hourWheelAdapter);
		if (!wheelsListening) hourView.addScrollingListener(new OnWheelScrollListener()
		{
			@Override
			public void onScrollingStarted(WheelView wheel)
			{
			}

			@Override
			public void onScrollingFinished(WheelView wheel)
			{
				// The hour wheel's index is taken directly as HOUR_OF_DAY; initHourView positions
				// the wheel by the same mapping.
				calendar.set(Calendar.HOUR_OF_DAY, wheel.getCurrentItem());
				updateTime();
			}
		});
		hourView.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY), false);
		hourView.setCyclic(true);
	}

	private void initMinuteView()
	{
		minuteWheelAdapter = new MinuteWheelAdapter(getContext(), params);
		minuteWheelAdapter.setItemResource(R.layout.item_wheel_text);
		minuteWheelAdapter.setItemTextResource(R.id.text);
		minuteWheelAdapter.setCurrTime(calendar.getTime());

		minuteView = (WheelView) findViewById(R.id.minute);
		minuteView.setViewAdapter(minuteWheelAdapter);
		if (!wheelsListening) minuteView.addScrollingListener(new OnWheelScrollListener()
		{
			@Override
			public void onScrollingStarted(WheelView wheel)
			{
			}

			@Override
			public void onScrollingFinished(WheelView wheel)
			{
				// The minute index counts steps: with a 5-minute step, index 7 sets minute 35.
				calendar.set(Calendar.MINUTE, wheel.getCurrentItem() * params.getMinuteStep());
				updateTime();
			}
		});
		// Integer division rounds down to a step: minute 38 with step 5 selects index 7.
		minuteView.setCurrentItem(calendar.get(Calendar.MINUTE) / params.getMinuteStep(), false);
		minuteView.setCyclic(true);
	}

	private void updateTime()
	{
		// Clamping comes first, so the adapters and the callback see the bounded time.
		checkTime();
		hourWheelAdapter.setCurrTime(calendar.getTime());
		minuteWheelAdapter.setCurrTime(calendar.getTime());

		minuteView.invalidateWheel(true);
		hourView.invalidateWheel(true);
		dayView.invalidateWheel(true);

		if (callback != null)
		{
			callback.onTimeChange();
		}
	}

	private void checkTime()
	{
		// Within bounds the method returns before touching the wheels. Otherwise it snaps the
		// calendar to the crossed bound and scrolls each wheel by the difference between the
		// target index and the current one. Example: at 10:20 with step 5 and a start of 10:45,
		// the minute wheel moves by 9 − 4 = 5 items and the hour wheel by 0.
		if (calendar.getTime().before(params.getStartTime()))
		{
			calendar.setTime(params.getStartTime());
		}
		else if (calendar.getTime().after(params.getStopTime()))
		{
			calendar.setTime(params.getStopTime());
		}
		else return;

		minuteView.scroll(calendar.get(Calendar.MINUTE) / params.getMinuteStep() - minuteView.getCurrentItem(), 500);
		hourView.scroll(calendar.get(Calendar.HOUR_OF_DAY) - hourView.getCurrentItem(), 500);
		dayView.scroll(daysWheelAdapter.getItemIndex(calendar.getTime()) - dayView.getCurrentItem(), 500);
	}
}
