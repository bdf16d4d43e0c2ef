/*
 * Lists the order's activation codes from OrderManager and lets the user delete removable ones by
 * swiping left. A swipe opens a confirmation dialog. Confirming removes the row locally, shows a
 * blocking progress dialog and asks OrderManager to drop the activation, while cancelling rebuilds
 * the list to bring the row back. The fragment listens to OrderManager for the life of its view,
 * and onActivationsChanged, the only callback here with a body, rebuilds the list and closes the
 * progress dialog.
 */
package ru.mellelia.android.client.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.ArrayList;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderActivation;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.beans.ActivationItem;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.adapter.ActivationAdapter;

public class ActivationsFragment extends StepFragment implements OrderManager.OnEventListener {

    private RecyclerView mList;
    /**
     * Replaced on every updateItemsList, so the swipe callbacks always read the adapter currently
     * attached to the list.
     */
    private ActivationAdapter adapter;
    /**
     * Holds a dialog only between removeActivation and the next onActivationsChanged.
     */
    private ProgressDialog dialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activations;
    }


    @Override
    protected void initView(View view) {
        // Listens to OrderManager, until onDestroyView, so onActivationsChanged can refresh the
        // list and close the progress dialog.
        OrderManager.getInstance().addListener(this);

        mList = (RecyclerView) view.findViewById(R.id.activations_list);
        mList.setLayoutManager(new LinearLayoutManager(mContext));

        // UP and DOWN are given as drag flags, but onMove returns false so no reorder is applied,
        // and left is the only swipe direction.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
            new AlertDialog.Builder(mContext)
                    .setTitle("Удаление")
                    .setMessage("Удалить данный код активации?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            removeActivation(viewHolder);
                        }
                    })
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Rebuilding the adapter redraws every row, which puts the swiped-away
                            // row back in place.
                            updateItemsList();
                        }
                    })
                    .create().show();
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

            // Rows whose activation is not removable get 0, so they cannot be swiped at all.
            return adapter.getItem(viewHolder.getAdapterPosition()).getActivation().isRemovable() ?
                    ItemTouchHelper.LEFT : 0;
        }
    });

        itemTouchHelper.attachToRecyclerView(mList);

        updateItemsList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        OrderManager.getInstance().removeListener(this);
    }

    private void removeActivation(RecyclerView.ViewHolder viewHolder) {

        dialog = new ProgressDialog(mContext);
        dialog.setIndeterminate(true);
        dialog.setMessage("Отправка запроса...");
        dialog.setCancelable(false);
        dialog.show();

        // The position is read and the activation fetched before removeItem, since removing the
        // row shifts the later positions.
        int adapterPosition = viewHolder.getAdapterPosition();
        OrderActivation activation = adapter.getItem(adapterPosition).getActivation();
        adapter.removeItem(adapterPosition);
        // The row is already gone from the list, and onActivationsChanged later rebuilds it from
        // OrderManager, so OrderManager's data decides what stays shown.
        OrderManager.getInstance().dropActivation(activation);
    }

    private void updateItemsList() {

        ArrayList<ActivationItem> mItems = new ArrayList<>();
        // Example: three activations in the options give three ActivationItems in the same order,
        // shown in List mode.
        for (OrderActivation orderActivation : OrderManager.getInstance().getOptions().getActivations() ) {
            mItems.add(new ActivationItem(orderActivation));
        }

        adapter = new ActivationAdapter(mContext, mItems, ActivationAdapter.Mode.List);

        mList.setAdapter(adapter);
    }

    @Override
    public void onError(Throwable ex) {

    }

    @Override
    public void onOrderAdded() {

    }

    @Override
    public void onOrderLoaded(Order order) {

    }

    @Override
    public void onOrderPoints(OrderPoints orderPoints) {

    }

    @Override
    public void onActivationsChanged() {

        updateItemsList();

        // The null check means changes that did not start from a delete here leave dialogs alone,
        // and clearing the field lets the next delete create a fresh one.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }
}
