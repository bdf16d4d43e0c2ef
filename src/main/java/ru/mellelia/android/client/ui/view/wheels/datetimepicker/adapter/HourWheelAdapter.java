/*
 * Offers the hours 0 to 23 as two-digit wheel items and colours each hour by whether it fits the
 * picker's start and stop times on the day last passed to setCurrTime. Until setCurrTime is
 * called, the calendar holds the time at which the adapter was created, so callers update it when
 * the selected day changes.
 */
package ru.mellelia.android.client.ui.view.wheels.datetimepicker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.DateTimePickerParams;
import ru.mellelia.android.wheel.adapters.NumericWheelAdapter;

public class HourWheelAdapter extends NumericWheelAdapter {
    private DateTimePickerParams params;
    private Calendar calendar = Calendar.getInstance();

    public HourWheelAdapter(Context context, DateTimePickerParams params) {
        super(context, 0, 23, "%02d");
        this.params = params;
    }

    public void setCurrTime(Date date) {
        calendar.setTime(date);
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

    /**
     * An hour counts when that hour with the start minute is not before the start and that hour
     * with the stop minute is not after the stop; with 10:30 to 18:15, hours 10 through 18 pass,
     * and 19 fails because 19:15 is after 18:15.
     */
    private boolean isTimeInLimit(int index) {
        Date startTime = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                index, params.getStartTime().getMinutes(), 0).getTime();

        Date stopTime = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                index, params.getStopTime().getMinutes(), 0).getTime();

        return !(startTime.before(params.getStartTime())) && !stopTime.after(params.getStopTime());
    }
}
