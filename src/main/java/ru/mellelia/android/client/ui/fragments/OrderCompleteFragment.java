/*
 * Shows the summary of a finished order (fill time, trip duration and payment) and collects a star
 * rating for it. setOrderInfo runs at setup and after every star change. When the order status is
 * not past COMPLETE, it hands over to the next fragment instead of filling the views. nextStep
 * runs the base step first and then sends the star bar's rating together with the comment stored
 * on the order. The call button dials the service phone only when OrderHelper allows it.
 */
package ru.mellelia.android.client.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.metrica.Metric;
import ru.mellelia.android.client.metrica.MetricEvents;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.StarBar;
import ru.mellelia.android.client.ui.view.StarView;

public class OrderCompleteFragment extends StepFragment {

    private static final String TIME_FORMAT = "HH:mm";
    /**
     * Shown whenever a needed time is missing.
     */
    private static final String EMPTY_TIME = "00:00";
    private static final int MILLISECOND_IN_MINUTE = 60 * 1000;
    private static final int MILLISECOND_IN_HOUR = 60 * MILLISECOND_IN_MINUTE;

    TextView vTimeFilling;

    TextView vTimeDuration;
    TextView vPayment;
    StarBar vStarBar;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_complete;
    }

    @Override
    protected void nextStep() {
        super.nextStep();

        Order order = OrderManager.getInstance().getOrder();
        // The rating is read from the star bar when leaving and sent with the order's stored
        // comment.
        OrderManager.getInstance().rateOrder(vStarBar.getRating(), order.getRatingComment());
    }

    @Override
    protected void initView(View view) {
        vTimeFilling = (TextView) view.findViewById(R.id.time_filling);
        vTimeDuration = (TextView) view.findViewById(R.id.time_duration);
        vPayment = (TextView) view.findViewById(R.id.payment);
        vStarBar = (StarBar) view.findViewById(R.id.driver_rating);

        Button vAddRateComment = (Button) view.findViewById(R.id.add_rate_comment);
        vAddRateComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.viewNextFragment(Events.onCommentRate);
            }
        });
        // The bar starts from the rating already stored on the order, so stars survive a trip to
        // the comment step.
        vStarBar.setRating(OrderManager.getInstance().getOrder().getRating());
        vStarBar.setOnRateChangeListener(new StarView.OnRateChangeListener() {
            @Override
            public void onRateChanged(StarView view) {
                // The order is updated first, so setOrderInfo relabels the next button from the
                // new rating.
                OrderManager.getInstance().getOrder().setRating(view.getRating());
                setOrderInfo();
            }
        });

        Button callServiceButton = (Button) view.findViewById(R.id.button_call);
        callServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callService();
            }
        });

        setOrderInfo();
        Metric.reportEvent(MetricEvents.ORDER_COMPLETE, OrderManager.getInstance().getOrder());
    }

    private void setOrderInfo() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getOrder();
        // Leaves this screen unless the status is past COMPLETE, and the views are then not
        // filled.
        if (!order.getStatus().after(OrderStatus.COMPLETE)) {
            if (mListener != null) {
                mListener.viewNextFragment();
            }
            return;
        }

        vTimeFilling.setText(getFormattedTime(orderManager.getTimeFilling()));
        vTimeDuration.setText(getTimeDuration());
        vPayment.setText(String.format("%s\u0420", order.getPayment()));
        // The button reads post rating once stars are given, and back otherwise.
        nextButton.setText((order.getRating() != 0) ? R.string.post_rating : R.string.back);
    }

    private void callService() {
        Order order = OrderManager.getInstance().getOrder();
        if (OrderHelper.isCanServiceCall(order)) {
            try {
                // Starting ACTION_CALL can throw, for example a SecurityException without the call
                // permission, and any exception becomes a toast.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.getDriverServicePhone())));
            } catch (Exception e) {
                Toast.makeText(mContext, mContext.getString(R.string.call_service_error_description), Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getFormattedTime(Date date) {
        if (date == null)
            return EMPTY_TIME;

        // A new formatter is made on each call, using the device locale and a 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        return format.format(date);
    }

    private String getTimeDuration() {
        Date finishTime = OrderManager.getInstance().getTimeFinishing();
        Date fillingTime = OrderManager.getInstance().getTimeFilling();
        if (finishTime == null || fillingTime == null)
            return EMPTY_TIME;

        // Example: 5,400,000 ms gives hours 1, and the remaining 1,800,000 ms gives minutes 30, so
        // the result is "01:30".
        long difference = finishTime.getTime() - fillingTime.getTime();

        int hours = (int) (difference / MILLISECOND_IN_HOUR);
        // The division is integer division before round, so partial minutes are cut off: 90
        // seconds gives 1.
        long minutes = Math.round((difference - hours * MILLISECOND_IN_HOUR) / MILLISECOND_IN_MINUTE);

        return String.format("%02d:%02d", hours, minutes);
    }
}
