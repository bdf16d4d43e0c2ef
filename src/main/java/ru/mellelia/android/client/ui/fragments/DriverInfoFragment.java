/*
 * Shows the assigned driver's name, car, plate and rating from the current order. It lets the user
 * call the driver service, and its next button returns with onBack.
 */
package ru.mellelia.android.client.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.api.log.DriverLogger;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.CircleView;
import ru.mellelia.android.client.ui.view.StarView;

public class DriverInfoFragment extends StepFragment {

    private TextView driverName;
    private TextView driverCarModel;
    private TextView driverCarColor;
    private TextView driverCarNumber;
    private StarView driverRating;
    private CircleView driverCarColorCircle;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_driver_info;
    }

    @Override
    protected void initView(View view) {
        // The views are looked up before setDriverInfo fills them at the end of initView.
        driverName = (TextView) view.findViewById(R.id.driver_name);
        driverCarColor = (TextView) view.findViewById(R.id.driver_car_color);
        driverCarModel = (TextView) view.findViewById(R.id.driver_car_model);
        driverCarNumber = (TextView) view.findViewById(R.id.driver_car_number);
        driverRating = (StarView) view.findViewById(R.id.driver_rating);
        driverCarColorCircle = (CircleView) view.findViewById(R.id.driver_color_circle);

        Button callService = (Button) view.findViewById(R.id.button_call);
        callService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callService();
            }
        });

        // Replaces the next button's listener so that it returns with onBack.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.viewNextFragment(Events.onBack);
                }
            }
        });

        setDriverInfo();
    }

    private void callService() {
        Order order = OrderManager.getInstance().getOrder();
        // A call is offered only when OrderHelper allows a service call for this order.
        if (OrderHelper.isCanServiceCall(order)) {
            // ACTION_CALL dials straight away and needs the call permission. A missing permission
            // or no matching activity ends in the catch and a long toast.
            try {
                // The number comes from the order's driver service phone, with the tel: scheme.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + order.getDriverServicePhone())));
            } catch (Exception ex) {
                Toast.makeText(mContext, mContext.getString(R.string.call_service_error_description), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setDriverInfo() {
        Order order = OrderManager.getInstance().getOrder();
        driverName.setText(order.getDriverName());
        driverCarModel.setText(order.getDriverCar());
        driverCarNumber.setText(order.getDriverCarNumber());

        // If setting the rating fails, it is logged and the other driver details still show.
        try {
            driverRating.setRating(order.getRating());
        } catch (Exception ex) {
            DriverLogger.getInstance().error(TAG, "Error parse driver rating");
        }

        driverCarColor.setText("Зеленый");
        driverCarColorCircle.setColor(0);
    }
}
