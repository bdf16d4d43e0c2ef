/*
 * Builds the minute choices from the picker's step and colours each one by whether that minute
 * falls between the start and stop times, using the date and hour held in the calendar. The
 * calendar starts at the picker's current time and is moved by setCurrTime, which callers use when
 * the day or hour changes.
 */
package ru.mellelia.android.client.ui.view.wheels.datetimepicker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.DateTimePickerParams;
import ru.mellelia.android.wheel.adapters.AbstractWheelTextAdapter;

public class MinuteWheelAdapter extends AbstractWheelTextAdapter {
    private static final String FORMAT = "%02d";
    private DateTimePickerParams params;
    private ArrayList<Integer> items;
    private Calendar calendar = Calendar.getInstance();

    public MinuteWheelAdapter(Context context, DateTimePickerParams params) {
        super(context);
        this.params = params;
        calendar.setTime(params.getCurrentTime());
        init();
    }

    public void setCurrTime(Date date) {
        calendar.setTime(date);
    }

    private void init() {
        int step = params.getMinuteStep();
        items = new ArrayList<Integer>();
        // Values run up from 0 by the step while below 60, so a step of 15 gives 0, 15, 30, 45 and
        // a step of 7 gives nine values ending at 56; the step must be positive or the loop never
        // ends.
        for (int i = 0; i < 60; i += step) {
            items.add(i);
        }
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getItem(index, convertView, parent);
        boolean isTimeInLimit = isTimeInLimit(index);
        if (isTimeInLimit) {
            view.setTextColor(context.getResources().getColor(R.color.secondary));
        } else {
            view.setTextColor(context.getResources().getColor(R.color.light_grey));
        }
        return view;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return String.format(FORMAT, items.get(index));
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    private boolean isTimeInLimit(int index) {
        Date currTime = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), items.get(index), 0).getTime();

        // Both ends are inclusive: with a 10:20 start and hour 10, minute 15 is grey and minute 30
        // is enabled.
        return !(currTime.before(params.getStartTime())) && !(currTime.after(params.getStopTime()));
    }
}
