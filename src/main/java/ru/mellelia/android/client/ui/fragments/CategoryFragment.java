/*
 * Shows a wheel of the categories offered in OrderManager's options and, on start, selects the
 * category already stored in the current order. Both the next step and the add-requirements button
 * write the wheel's selection into the shared order before navigating; the button goes to user
 * data instead of the normal next step.
 */
package ru.mellelia.android.client.ui.fragments;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Category;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderOptions;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker.OrderOption;
import ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker.OrderOptionAdapter;
import ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker.OrderOptionWheel;

public class CategoryFragment extends StepFragment {

    private OrderOptionWheel wheelOptions;
    /**
     * Wheel entries, built once per view creation; their indexes match the wheel positions.
     */
    private ArrayList<OrderOption> items;

    @Override
    public void onStart() {
        super.onStart();
        Category category = Category.create(OrderManager.getInstance().getOrder().getCategory());
        // Depends on OrderOption equality. If the stored category is not offered, indexOf returns
        // -1 and the wheel keeps its default position.
        int index = items.indexOf(new OrderOption(category));
        if (index >= 0) {
            wheelOptions.setCurrentItem(index);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_category;
    }

    @Override
    protected void nextStep() {
        setCategory();
        super.nextStep();
    }

    @Override
    protected void initView(View view) {
        Button addRequirements = (Button) view.findViewById(R.id.add_requirements);
        addRequirements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is stored before leaving, so it is not lost when the normal next
                // step is bypassed.
                setCategory();
                mListener.viewNextFragment(Events.onGetUserData);
            }
        });

        // items must be filled before the adapter is built, because the adapter is given this
        // list.
        loadCategory();

        wheelOptions = (OrderOptionWheel) view.findViewById(R.id.wheel_category);
        wheelOptions.setAdapter(new OrderOptionAdapter(mContext, R.layout.item_wheel_order_option, items));
    }

    private void loadCategory() {
        items = new ArrayList<>();
        OrderOptions options = OrderManager.getInstance().getOptions();
        // Missing options leave the list empty; null categories are skipped.
        if (options != null) {
            for (Category category : options.getAvailableCategory()) {
                if (category != null) {
                    items.add(new OrderOption(category));
                }
            }
        }
    }

    private void setCategory() {
        Order order = OrderManager.getInstance().getOrder();
        // The wheel's current option is cast to Category, and only its value is stored in the
        // order.
        order.setCategory(((Category) wheelOptions.getOption()).getValue());
    }
}
