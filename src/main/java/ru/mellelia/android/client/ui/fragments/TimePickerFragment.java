/*
 * Lets the user pick an exact booking date and time on a wheel DateTimePicker and writes it into
 * the order as a formatted timestamp. initView gives the picker a property map with start and stop
 * bounds and an initial time, taken from the order when it holds an absolute time and from
 * DEFAULT_TIME otherwise. The picker's callback enables next only while the picker reports the
 * date as correct. A TimeHandler shows the current clock between onResume and onPause.
 */
package ru.mellelia.android.client.ui.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.handler.TimeHandler;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.DateTimePicker;
import ru.mellelia.android.client.ui.view.wheels.datetimepicker.DateTimePickerParams;

public class TimePickerFragment extends StepFragment implements TimeHandler.Callback {

    /**
     * Passed to the picker as the string properties "time", "startTime" and "stopTime";
     * DEFAULT_TIME is used only when the order has no absolute booking time.
     */
    private static final String DEFAULT_TIME = "2100";
    private static final String MIN_TIME = "600";
    private static final String MAX_TIME = "432000";

    private DateTimePicker timePicker;

    private Handler timeHandler = new TimeHandler(this);

    private TextView currentTime;

    @Override
    public void onResume() {
        super.onResume();
        timeHandler.sendEmptyMessage(TimeHandler.UPDATE_CURRENT_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing every pending message stops the clock updates while the fragment is paused.
        timeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_time_picker;
    }

    @Override
    protected void nextStep() {
        Order order = OrderManager.getInstance().getOrder();
        // The pattern writes the date, the time to the second and a numeric zone offset with no
        // separator before it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
        order.setBookingTime(format.format(timePicker.getCurrentTime()));
        super.nextStep();
    }

    @Override
    protected void initView(View view) {
        Order order = OrderManager.getInstance().getOrder();

        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("startTime", MIN_TIME);
        properties.put("stopTime", MAX_TIME);
        // a booking time starting with "+" is relative, not an absolute date
        if (!("".equals(order.getBookingTime()) || order.getBookingTime().startsWith("+"))) {
            properties.put("time", order.getBookingTime());
        } else {
            // An empty booking time and a relative "+minutes" time from TimeFragment both start
            // the picker at DEFAULT_TIME.
            properties.put("time", DEFAULT_TIME);
        }

        timePicker = (DateTimePicker) view.findViewById(R.id.time_picker);
        timePicker.setParams(new DateTimePickerParams(mContext, properties));

        timePicker.setCallback(new DateTimePicker.Callback() {
            @Override
            public void onTimeChange() {
                // Called on each wheel change, so the button follows the picker's own date check.
                nextButton.setEnabled(!timePicker.isDateIncorrect());
            }
        });

        currentTime = (TextView) view.findViewById(R.id.current_time);
    }

    @Override
    public void updateCurrentTime(String time) {
        currentTime.setText(time);
    }

}
