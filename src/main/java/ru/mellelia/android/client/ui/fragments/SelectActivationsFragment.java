/*
 * Lets the user tick optional, non-auto activations in a list and then sends the order. initView
 * builds the list from OrderManager's non-auto activations and subscribes to order events;
 * nextStep puts the ticked items after the auto activations, stores the result on the order and
 * posts it behind a progress dialog the back key does not dismiss. onOrderAdded switches the
 * dialog text to waiting for the service, onOrderLoaded closes it and moves the host to the next
 * fragment, and onError only closes it.
 */
package ru.mellelia.android.client.ui.fragments;

import android.app.ProgressDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderActivation;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.api.log.DriverLogger;
import ru.mellelia.android.client.beans.ActivationItem;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.adapter.ActivationAdapter;

public class SelectActivationsFragment extends StepFragment
        implements OrderManager.OnEventListener {

    private ProgressDialog dialog;
    private RecyclerView vActivationList;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_activations;
    }

    @Override
    protected void nextStep() {
        dialog = new ProgressDialog(mContext);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(mContext.getString(R.string.message_sent_order));
        dialog.show();

        OrderManager orderManager = OrderManager.getInstance();
        // Auto activations always go on the order; ticked items are added after them, and the
        // combined list replaces the order's activations before postOrder.
        ArrayList<OrderActivation> activations = orderManager.getOptions().getAutoActivations();
        // The cast holds because initView always sets an ActivationAdapter on this list.
        for (ActivationItem item : ((ActivationAdapter) vActivationList.getAdapter()).getActivations()) {
            if (item.isSelected()) {
                activations.add(item.getActivation());
            }
        }
        orderManager.getOrder().setActivations(activations);
        orderManager.postOrder();
    }

    @Override
    protected void initView(View view) {
        ArrayList<ActivationItem> items = new ArrayList<ActivationItem>();
        for (OrderActivation activation : OrderManager.getInstance().getOptions().getNoAutoActivations()) {
            items.add(new ActivationItem(activation));
        }
        vActivationList = (RecyclerView) view.findViewById(R.id.activations_list);
        vActivationList.setLayoutManager(new LinearLayoutManager(mContext));
        vActivationList.setAdapter(new ActivationAdapter(mContext, items, ActivationAdapter.Mode.Select));
        // Registered here and removed in onOrderLoaded or onDestroyView. onError leaves it
        // registered, so a later nextStep still gets its answer.
        OrderManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing here keeps events from reaching a fragment whose view and dialog are gone.
        OrderManager.getInstance().removeListener(this);
    }

    @Override
    public void onError(Throwable ex) {
        DriverLogger.getInstance().info(TAG, "onError()");
        // The dialog is null until nextStep has run, so events arriving earlier are ignored here.
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void onOrderLoaded(Order order) {
        DriverLogger.getInstance().info(TAG, "onOrderLoaded()");
        // Unsubscribes before navigating so a later order load cannot call viewNextFragment a
        // second time.
        OrderManager.getInstance().removeListener(this);
        if (dialog != null) {
            dialog.cancel();
        }
        if (mListener != null) {
            mListener.viewNextFragment();
        }
    }

    @Override
    public void onOrderAdded() {
        DriverLogger.getInstance().info(TAG, "onOrderAdded()");
        if (dialog != null) {
            // Changes only the text; the dialog stays until onOrderLoaded or onError closes it.
            dialog.setMessage(mContext.getString(R.string.wait_service_response));
        }
    }

    @Override
    public void onOrderPoints(OrderPoints orderPoints) {

    }

    @Override
    public void onActivationsChanged() {

    }

}
