/*
 * Follows an active order after confirmation. While resumed it listens to OrderManager; each
 * loaded order is routed to completion, failure or cancel screens, or updates the status text,
 * cancel button and route map. The listener is removed in onPause and before any navigation, so a
 * screen change is triggered once. Cancelling asks for confirmation, calls cancelOrder, and shows
 * a blocking progress dialog that the next loaded order dismisses. Driver position updates move
 * the driver marker and reset the client target point.
 */
package ru.mellelia.android.client.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.ApiRequestFragment;
import ru.mellelia.android.client.ui.view.DriverMapView;

public class DriverWaitingFragment extends ApiRequestFragment
        implements OrderManager.OnEventListener {

    private DriverMapView mapView;
    private ProgressDialog mProgressDialog;
    private TextView orderDesc;
    private Button cancelButton;

    /**
     * Status seen last time, used to detect a change. The first status seen plays no sound.
     */
    private OrderStatus lastStatus;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_driver_waiting;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        mapView = (DriverMapView) view.findViewById(R.id.order_map);

        orderDesc = (TextView) view.findViewById(R.id.order_desc);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        // Stays disabled until updateView sets it from OrderHelper.isCanCanceled.
        cancelButton.setEnabled(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before cancelling; choosing the negative button only
                // closes the dialog.
                new AlertDialog.Builder(mContext)
                        .setMessage("Вы уверены, что хотите отменить заказ?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OrderManager.getInstance().cancelOrder();
                                viewCancelDialog();
                            }
                        })
                        .setNegativeButton("Отмена", null)
                        .create().show();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.viewNextFragment(Events.onDriverInfo);
                }
            }
        });

        // Evaluates the cached order at once, before the listener is registered in onResume.
        handleOrderStatus(OrderManager.getInstance().getOrder());
    }

    @Override
    public void onResume() {
        super.onResume();
        OrderManager.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OrderManager.getInstance().removeListener(this);
    }

    @Override
    public void onError(Throwable ex) {

    }

    private void viewCancelDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
        // Cannot be dismissed by the user; it is cancelled in onOrderLoaded.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mContext.getString(R.string.message_cancel_order));
        mProgressDialog.show();
    }

    private void handleOrderStatus(Order order) {
        OrderStatus status = order.getStatus();

        // no active order
        if (status == null) {
            // A null status means there is no active order, which takes the cancel route.
            nextStep(Events.onCancelOrder);

        } else {
            // play sound after update status
            if (lastStatus != null && status != lastStatus) {
                playNotification();
            }
            lastStatus = status;

            // order complete
            if (status == OrderStatus.COMPLETE) {
                nextStep(Events.onNextStep);

            } else if (OrderHelper.isFailed(order)) {
                nextStep(Events.onFailedOrder);

            } else {
                // order canceled
                if (OrderHelper.isCanceled(order) || !order.getStatus().after(OrderStatus.CONFIRM)) {
                    nextStep(Events.onCancelOrder);

                } else {
                    updateView(order, status);
                }
            }
        }
    }

    private void nextStep(Events event) {
        // The listener is removed first, so later loads cannot trigger a second navigation.
        OrderManager.getInstance().removeListener(this);

        if (mListener != null) {
            mListener.viewNextFragment(event);
        }
    }

    private void playNotification() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            r.play();

        } catch (Exception e) {
            // Failure to play the sound is only printed and does not stop status handling.
            e.printStackTrace();
        }
    }

    private void updateView(Order order, OrderStatus status) {
        orderDesc.setText(OrderHelper.getStatusDescription(mContext, order));
        cancelButton.setEnabled(OrderHelper.isCanCanceled(order));

        GeoPoint finish;
        // After TRANSPORTING the target is the destination, otherwise the pickup point. A zero
        // coordinate returns before the map is touched, while the text and cancel state are
        // already updated.
        if (status.after(OrderStatus.TRANSPORTING)) {
            if (order.getToLat() == 0 || order.getToLon() == 0) {
                return;
            }

            // hide cancel order button when order status more than transporting
            cancelButton.setVisibility(View.INVISIBLE);

            finish = new GeoPoint(order.getToLat(), order.getToLon());

        } else {
            if (order.getFromLat() == 0 || order.getFromLon() == 0) {
                return;
            }
            finish = new GeoPoint(order.getFromLat(), order.getFromLon());
        }
        // The route starts at the order's own lat/lon and ends at the target chosen above.
        mapView.setPoints(new GeoPoint(order.getLat(), order.getLon()), finish);
    }

    @Override
    public void onOrderAdded() {

    }

    @Override
    public void onOrderLoaded(Order order) {
        handleOrderStatus(order);
        // Null unless a cancel was requested; the dialog closes after the order has been handled.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    @Override
    public void onActivationsChanged() {

    }

    @Override
    public void onOrderPoints(OrderPoints data) {
        // A null update is ignored.
        if (data != null) {
            mapView.setDriverPoint(new GeoPoint(data.getLat(), data.getLon()));

            Order order = OrderManager.getInstance().getOrder();
            GeoPoint finish;
            // Chooses the target by the same status rule as updateView, but without the
            // zero-coordinate check.
            if (order.getStatus().after(OrderStatus.TRANSPORTING)) {
                finish = new GeoPoint(order.getToLat(), order.getToLon());
            } else {
                finish = new GeoPoint(order.getFromLat(), order.getFromLon());
            }
            mapView.setClientPoint(finish);
        }
    }
}
