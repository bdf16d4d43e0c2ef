/*
 * Shows the waiting screen while an order searches for a car, with a running animation, a status
 * text and, while the order waits for its booking, a countdown to the booking time. On resume it
 * subscribes to OrderManager events and starts a runnable that refreshes the countdown every 5
 * seconds; on pause it unsubscribes and drops every pending post on its handler. Every order
 * update, from initView, onOrderLoaded or onError, goes through handleOrderStatus, which either
 * asks for a reload, sends the host to another step by event, or refreshes the button and status.
 * Here the next button cancels the order after a confirmation, behind a progress dialog that
 * onOrderLoaded or onError closes.
 */
package ru.mellelia.android.client.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.ApiRequestFragment;

public class SearchCarFragment extends ApiRequestFragment implements OrderManager.OnEventListener {

    private TextView statusDescription;
    private TextView timer;
    private LinearLayout timerLayout;
    private Order mOrder;
    private ProgressDialog mProgressDialog;

    private Handler handler = new Handler();

    /**
     * Reposts itself every MILLISECOND_ORDER_TIME_UPDATE ms even while mOrder is null, so the loop
     * stops only through removeCallbacksAndMessages in onPause, and onResume must post it again.
     */
    private Runnable orderTimeUpdater = new Runnable() {
        @Override
        public void run() {
            if (mOrder != null) {
                timer.setText(getTimerText(mOrder));
            }
            handler.postDelayed(this, MILLISECOND_ORDER_TIME_UPDATE);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_car;
    }

    @Override
    protected void nextStep() {
        // On "Да" the button is disabled before cancelOrder so no second cancel can be sent while
        // the request runs; handleOrderStatus enables it again only if the order stays
        // cancellable.
        new AlertDialog.Builder(mContext)
                .setMessage("Вы уверены, что хотите отменить заказ?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nextButton.setEnabled(false);
                        OrderManager.getInstance().cancelOrder();
                        viewCancelDialog();
                    }
                })
                .setNegativeButton("Отмена", null)
                .create()
                .show();
    }

    private void viewCancelDialog() {
        // Kept in mProgressDialog so onOrderLoaded and onError can close it; with
        // setCancelable(false) the back key does not dismiss it, so those callbacks are how it
        // goes away.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mContext.getString(R.string.message_cancel_order));
        mProgressDialog.show();
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        ImageView progressView = (ImageView) view.findViewById(R.id.progress);
        // The layout's progress image must hold an AnimationDrawable, or this cast throws; start()
        // runs its frames.
        AnimationDrawable frameAnimation = (AnimationDrawable) progressView.getDrawable();
        frameAnimation.start();
        statusDescription = (TextView) view.findViewById(R.id.order_status_desc);
        timer = (TextView) view.findViewById(R.id.timer);
        timerLayout = (LinearLayout) view.findViewById(R.id.timer_layout);
        // If OrderManager has no order yet, handleOrderStatus calls loadOrders and the result
        // comes back through onOrderLoaded once onResume has registered this listener.
        handleOrderStatus(OrderManager.getInstance().getOrder());
    }

    @Override
    public void onResume() {
        super.onResume();
        OrderManager.getInstance().addListener(this);
        handler.post(orderTimeUpdater);
    }

    @Override
    public void onPause() {
        super.onPause();
        OrderManager.getInstance().removeListener(this);
        // Passing null clears every pending post on this handler, which is what ends the
        // orderTimeUpdater loop.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The checks run in order: null reloads, failed goes to onFailedOrder, ending to
     * onCancelOrder, a status after CONFIRM to onNextStep, and only a remaining order stays on
     * this screen. Failed and ending are tested first, so a failed order whose status is past
     * CONFIRM still goes to the failed step.
     */
    private void handleOrderStatus(Order order) {
        mOrder = order;
        if (mOrder == null) {
            OrderManager.getInstance().loadOrders();
        } else if (OrderHelper.isFailed(mOrder)) {
            nextStep(Events.onFailedOrder);
        } else if (OrderHelper.isEnding(mOrder)) {
            nextStep(Events.onCancelOrder);
        } else if (mOrder.getStatus().after(OrderStatus.CONFIRM)) {
            nextStep(Events.onNextStep);
        } else {
            nextButton.setEnabled(OrderHelper.isCanCanceled(mOrder));
            setStatusDescription();
        }
    }

    /**
     * Unsubscribes before the host swaps fragments so further OrderManager events no longer reach
     * this screen; with no mListener it only unsubscribes.
     */
    private void nextStep(Events event) {
        OrderManager.getInstance().removeListener(this);
        if (mListener != null) {
            mListener.viewNextFragment(event);
        }
    }

    private void setStatusDescription() {
        statusDescription.setText(OrderHelper.getStatusDescription(mContext, mOrder));
        // The countdown row is shown only in REQUEST_WAITING; the updater keeps writing the timer
        // text in other states, but the row stays hidden.
        if (mOrder.getStatus() == OrderStatus.REQUEST_WAITING) {
            timerLayout.setVisibility(View.VISIBLE);
        } else {
            timerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(Throwable ex) {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        // After a failed request the screen is rebuilt from the last order OrderManager holds,
        // which may re-enable the cancel button.
        handleOrderStatus(OrderManager.getInstance().getOrder());
    }

    @Override
    public void onOrderLoaded(Order order) {
        handleOrderStatus(order);
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    @Override
    public void onOrderAdded() {

    }

    @Override
    public void onOrderPoints(OrderPoints orderPoints) {

    }

    @Override
    public void onActivationsChanged() {

    }

    /**
     * A day is 86,400,000 ms, which still fits in an int.
     */
    private static final int MILLISECOND_IN_MINUTE = 60000;
    private static final int MILLISECOND_IN_HOUR = 60 * MILLISECOND_IN_MINUTE;
    private static final int MILLISECOND_IN_DAY = 24 * MILLISECOND_IN_HOUR;
    private static final int MILLISECOND_ORDER_TIME_UPDATE = 5000;

    private String getTimerText(Order order) {
        // Remaining ms to the booking time are split by truncating division. Example: 93,930,000
        // ms gives days 1, hours (93,930,000 − 86,400,000) / 3,600,000 = 2, minutes (7,530,000 −
        // 7,200,000) / 60,000 = 5, so "1д. 02ч. 05м.". A booking time in the past gives negative
        // parts.
        long time = OrderHelper.getBookingTime(order).getTime() - new Date().getTime();
        long days = time / MILLISECOND_IN_DAY;
        int hours = (int) ((time - days * MILLISECOND_IN_DAY) / MILLISECOND_IN_HOUR);
        int minits = (int) ((time - days * MILLISECOND_IN_DAY - hours * MILLISECOND_IN_HOUR) / MILLISECOND_IN_MINUTE);
        // The day part appears only when days is non-zero, so 45 minutes left reads "00ч. 45м.".
        return days != 0 ? String.format("%dд. %02dч. %02dм.", days, hours, minits) : String.format("%02dч. %02dм.", hours, minits);
    }

}
