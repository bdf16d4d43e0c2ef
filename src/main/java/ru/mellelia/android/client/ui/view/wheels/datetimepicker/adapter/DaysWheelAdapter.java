/*
 * Turns the picker's start and stop times into a list of day starts, padded by three days on each
 * side, and renders each one as a wheel row. A row shows the weekday and the day-month text. The
 * text is black when the day lies in the allowed range and light grey otherwise, and a relative
 * label such as today or tomorrow is added when the day is within two of today. Position lookups
 * convert between list indexes and dates, day of year and year.
 */
package ru.mellelia.android.client.ui.view.wheels.datetimepicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.utils.DateUtils;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.DateTimePickerParams;
import ru.mellelia.android.wheel.adapters.AbstractWheelTextAdapter;

public class DaysWheelAdapter extends AbstractWheelTextAdapter {
    private final ArrayList<Date> items;
    private DateTimePickerParams params;

    public DaysWheelAdapter(Context context, DateTimePickerParams params) {
        super(context, R.layout.item_wheel_day, NO_RESOURCE);
        setItemTextResource(R.id.monthday);
        this.params = params;
        // The wheel shows a few extra days before the start and after the stop day
        Calendar currCal = getBeginningOfDate(params.getStartTime());
        currCal.add(Calendar.DAY_OF_YEAR, -3);
        Calendar stopCal = getBeginningOfDate(params.getStopTime());
        // Four, not three, because the loop stops before stopCal; with a Monday start and a
        // Wednesday stop the list runs from the Friday before to the Saturday after, nine days.
        stopCal.add(Calendar.DAY_OF_YEAR, 4);

        items = new ArrayList<Date>();
        while (currCal.getTime().before(stopCal.getTime())) {
            // Each entry is a day start in the default time zone, which getItemIndex relies on
            // when it searches by equals.
            items.add(currCal.getTime());
            currCal.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = super.getItem(index, convertView, parent);
        if (view != null) {
            TextView tvWeek = (TextView) view.findViewById(R.id.weekday);
            TextView tvMonth = (TextView) view.findViewById(R.id.monthday);
            TextView tvDesc = (TextView) view.findViewById(R.id.comment);

            Date time = items.get(index);
            boolean isTimeInLimit = isTimeInLimit(time);

            String weekday = new SimpleDateFormat("EEE", Locale.getDefault()).format(time);
            String monthday = new SimpleDateFormat("dd MMMM", Locale.getDefault()).format(time).toUpperCase();

            tvWeek.setText(weekday);
            tvMonth.setText(monthday);

            // Days outside the start-to-stop range, such as the padding days, are drawn grey.
            if (!isTimeInLimit) {
                tvWeek.setTextColor(context.getResources().getColor(R.color.light_grey));
                tvMonth.setTextColor(context.getResources().getColor(R.color.light_grey));
            } else {
                tvWeek.setTextColor(Color.BLACK);
                tvMonth.setTextColor(Color.BLACK);
            }

            String[] dayParams = getDayParams(time);
            // Only days two or fewer from today get a label; any other day hides the comment view
            // with GONE so the row leaves no space for it.
            if (dayParams != null && dayParams.length == 2) {
                tvDesc.setVisibility(View.VISIBLE);
                tvDesc.setText(dayParams[0].toUpperCase());
            } else {
                tvDesc.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        // getItem writes its own text into the monthday view after the base call, so this
        // yyyy-MM-dd string does not stay visible there.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(items.get(index));
    }

    public int getCurrentDayOfYear(int index) {
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(items.get(index));
        return newCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The year of the day at index, which getCurrentDayOfYear leaves out.
     */
    public int getCurrentYear(int index) {
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(items.get(index));
        return newCalendar.get(Calendar.YEAR);
    }

    public int getItemIndex(Date time) {
        // The time is first cut back to its day start, so any time of that day finds the row; a
        // day outside the list gives -1.
        return items.indexOf(getBeginningOfDate(time).getTime());
    }

    private boolean isTimeInLimit(Date time) {
        // Both differences must be non-negative: one taken between the day and the start, the
        // other between the stop and the day.
        return DateUtils.getDaysDiff(time, params.getStartTime()) >= 0
                && DateUtils.getDaysDiff(params.getStopTime(), time) >= 0;
    }

    private String[] getDayParams(Date time) {
        String[] result = null;
        Date currDay = getBeginningOfDate(new Date()).getTime();
        // Going by the labels below, a negative difference means the day is before today, e.g. -1
        // is yesterday; any difference outside -2 to 2 leaves the result null.
        int daysDiff = DateUtils.getDaysDiff(time, currDay);
        switch (daysDiff) {
            case -2:
                result = new String[]{context.getString(R.string.before_yesterday), "#ff052b86"};
                break;

            case -1:
                result = new String[]{context.getString(R.string.yesterday), "#ff0000ff"};
                break;

            case 0:
                result = new String[]{context.getString(R.string.today), "#ff0f5c18"};
                break;

            case 1:
                result = new String[]{context.getString(R.string.tomorrow), "#ff8d050f"};
                break;

            case 2:
                result = new String[]{context.getString(R.string.after_tomorrow), "#ff8d050f"};
                break;
        }
        return result;
    }

    /**
     * Rebuilds the calendar from year, month and day alone, so 14:35:20 on a date becomes
     * 00:00:00.000 of that date in the default time zone.
     */
    private Calendar getBeginningOfDate(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return new GregorianCalendar(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
    }
}
