/*
 * Shows a failed order and lets the user rate it, comment on the rating, or repeat it. Star
 * changes are written to the order and go through setOrderInfo. setOrderInfo leaves for the next
 * fragment if the order is no longer failed, and otherwise enables the comment button and relabels
 * next. postRating sends the bar's rating both on nextStep and before a repeat. The rating block
 * is visible only when OrderHelper.canRate allows it for the order.
 */
package ru.mellelia.android.client.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.metrica.Metric;
import ru.mellelia.android.client.metrica.MetricEvents;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.StarBar;
import ru.mellelia.android.client.ui.view.StarView;

public class OrderFailedFragment extends StepFragment {
    LinearLayout vRateLayout;
    StarBar vStarBar;

    Button vAddRateComment;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_failed;
    }

    @Override
    protected void nextStep() {
        super.nextStep();
        // Runs after the base step, as the completed order screen does.
        postRating();
    }

    @Override
    protected void initView(View view) {
        Button buttonRepeat = (Button) view.findViewById(R.id.button_repeat);
        buttonRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The rating from the star bar is posted even when the user leaves to repeat
                    // the order, before restoreOrder replaces the failed order it rates.
                    postRating();
                    // restoreOrder returning null means there is no stored order to repeat, so a
                    // toast is shown and the flow moves to the plain next fragment.
                    if (OrderManager.getInstance().restoreOrder() != null) {
                        mListener.viewNextFragment(Events.onRepeatOrder);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.stored_order_is_not_found), Toast.LENGTH_LONG).show();
                        mListener.viewNextFragment();
                    }
                }
            }
        });

        vRateLayout = (LinearLayout) view.findViewById(R.id.raiting);

        vStarBar = (StarBar) view.findViewById(R.id.driver_rating);
        vAddRateComment = (Button) view.findViewById(R.id.add_rate_comment);
        vAddRateComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.viewNextFragment(Events.onCommentRate);
            }
        });

        // Stays disabled until a star change runs setOrderInfo, even when the order already has a
        // rating.
        vAddRateComment.setEnabled(false);
        vStarBar.setRating(OrderManager.getInstance().getOrder().getRating());
        vStarBar.setOnRateChangeListener(new StarView.OnRateChangeListener() {
            @Override
            public void onRateChanged(StarView view) {
                OrderManager.getInstance().getOrder().setRating(view.getRating());
                setOrderInfo();
            }
        });

        // Hidden with GONE, so it takes no space when rating is not allowed.
        vRateLayout.setVisibility((OrderHelper.canRate(OrderManager.getInstance().getOrder()) ? View.VISIBLE : View.GONE));

        Metric.reportEvent(MetricEvents.ORDER_FAILED, OrderManager.getInstance().getOrder());
    }

    private void setOrderInfo() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getOrder();
        // Leaves this screen as soon as the order no longer counts as failed.
        if (!OrderHelper.isFailed(order)) {
            if (mListener != null) {
                mListener.viewNextFragment();
            }
            return;
        }

        // 0 stands for no stars, so commenting is enabled only once at least one star is given.
        boolean isOrderRated = (order.getRating() != 0);
        vAddRateComment.setEnabled(isOrderRated);
        nextButton.setText(isOrderRated ? R.string.post_rating : R.string.back);
    }

    private void postRating() {
        // 0 means no stars were given, so nothing is sent; the comment is the one written in the
        // rating comment step.
        if (vStarBar.getRating() != 0) {
            OrderManager.getInstance().rateOrder(vStarBar.getRating(), OrderManager.getInstance().getOrder().getRatingComment());
        }
    }
}
