/*
 * Lets the user choose how soon the car is needed with a four-position seek bar: 15, 20 or 30
 * minutes, or a manual time. Each position is a key in timeDescription whose TimeValue holds the
 * minutes and the title and description texts; moving the bar rewrites both texts, and a
 * TimeHandler calls updateCurrentTime to show the clock while the fragment is resumed. On next, a
 * relative time is written to the order as "+minutes" before the base step runs, while the manual
 * position sends the host Events.onGetUserData. When the view is built, the bar position is
 * restored from the order's booking time.
 */
package ru.mellelia.android.client.ui.fragments;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.handler.TimeHandler;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;

public class TimeFragment extends StepFragment implements TimeHandler.Callback {

    /**
     * Started by the UPDATE_CURRENT_TIME message in onResume and cleared in onPause; it calls back
     * into updateCurrentTime.
     */
    private Handler timeHandler = new TimeHandler(this);

    private TextView time;
    private TextView timeTitle;
    private TextView currentTime;
    private SeekBar timeBar;

    /**
     * Keys are seek bar positions and must run from 0 without gaps, since setMax uses size() − 1
     * and each lookup uses getProgress() as the key.
     */
    private SparseArrayCompat<TimeValue> timeDescription = new SparseArrayCompat<TimeValue>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_time;
    }

    @Override
    protected void nextStep() {
        // Zero minutes marks the manual entry. Example: position 1 holds 20, so the booking time
        // becomes "+20".
        int time = timeDescription.get(timeBar.getProgress()).time;
        if (time != 0) {
            Order order = OrderManager.getInstance().getOrder();
            order.setBookingTime("+" + String.valueOf(time));
            super.nextStep();
        } else {
            // The manual choice leaves the booking time untouched and skips super.nextStep.
            mListener.viewNextFragment(Events.onGetUserData);
        }
    }

    @Override
    protected void initView(View view) {

        Resources res = getResources();

        String title1 = res.getString(R.string.time_title1);
        String title2 = res.getString(R.string.time_title2);

        timeDescription.put(0, new TimeValue(15, title1, res.getString(R.string.order_time_15)));
        timeDescription.put(1, new TimeValue(20, title1, res.getString(R.string.order_time_20)));
        timeDescription.put(2, new TimeValue(30, title1, res.getString(R.string.order_time_30)));
        timeDescription.put(3, new TimeValue(0, title2, res.getString(R.string.order_time_manual)));

        time = (TextView) view.findViewById(R.id.time);
        timeTitle = (TextView) view.findViewById(R.id.time_title);
        currentTime = (TextView) view.findViewById(R.id.current_time);

        timeBar = (SeekBar) view.findViewById(R.id.time_bar);
        // Four entries give setMax(3), so positions 0 to 3 each have a key; adding an entry
        // lengthens the bar.
        timeBar.setMax(timeDescription.size() - 1);
        timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTimeDescription();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs after the listener is set, so a position change updates the texts; onResume also
        // calls setTimeDescription for the case where the position stays 0.
        updateFromOrderParams();
    }

    private void setTimeDescription() {
        timeTitle.setText(timeDescription.get(timeBar.getProgress()).title);
        time.setText(timeDescription.get(timeBar.getProgress()).description);
    }

    /**
     * An empty booking time leaves the bar where it is. Whole numbers 15, 20 and 30 map to
     * positions 0, 1 and 2, and any other number to 3. Text that is not an integer, such as a
     * formatted date, or a null value, throws and is caught, which also gives 3.
     */
    private void updateFromOrderParams() {
        Order order = OrderManager.getInstance().getOrder();
        String orderTime = order.getBookingTime();
        if (!"".equals(orderTime)) {
            try {
                int time = Integer.valueOf(orderTime);
                switch (time) {
                    case 15:
                        timeBar.setProgress(0);
                        break;
                    case 20:
                        timeBar.setProgress(1);
                        break;
                    case 30:
                        timeBar.setProgress(2);
                        break;
                    default:
                        timeBar.setProgress(3);
                        break;
                }
            } catch (Exception e) {
                timeBar.setProgress(3);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the clock updates and fills the texts for the current position.
        timeHandler.sendEmptyMessage(TimeHandler.UPDATE_CURRENT_TIME);
        setTimeDescription();
    }

    @Override
    public void onPause() {
        super.onPause();
        timeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void updateCurrentTime(String time) {
        currentTime.setText(time);
    }

    /**
     * time is in minutes, with 0 meaning the user picks the time manually.
     */
    private class TimeValue {
        public int time;
        public String title;
        public String description;

        public TimeValue(int time, String title, String description) {
            this.time = time;
            this.title = title;
            this.description = description;
        }
    }

}
