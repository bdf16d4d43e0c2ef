/*
 * Lets the user toggle order requirements in two ways: by tapping the current item of a wheel that
 * lists the available requirements, or by tapping the requirement icons. Changes go into a working
 * map, and each toggle refreshes the icons. loadOptions seeds that map from the order's
 * requirements, or from the defaults in the order options when the order has none. nextStep hands
 * the map to the order before the base class moves on.
 */
package ru.mellelia.android.client.ui.fragments;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderOptions;
import ru.mellelia.android.client.api.beans.Requirements;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;
import ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker.OrderOption;
import ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker.OrderOptionAdapter;
import ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker.OrderOptionWheel;
import ru.mellelia.android.wheel.WheelView;
import ru.mellelia.android.wheel.listeners.OnWheelClickedListener;

public class RequirementsFragment extends StepFragment
{

	private OrderOptionWheel wheelOptions;
	/**
	 * Working copy of the selection: a missing key counts as 0, and toggling stores 1 or 0.
	 */
	private HashMap<Requirements, Integer> requirementsList = new HashMap<Requirements, Integer>();

	private ImageView icNoSmoking;
	private ImageView icSmoking;
	private ImageView icHasConditioner;
	private ImageView icChildChair;
	private ImageView icAnimal;
	private ImageView icUniversal;
	private ImageView icWiFi;
	private ImageView icCard;
	private ImageView icCheck;
	private ImageView icNonCash;
    private ImageView icSpecialNumber;
    private ImageView icNoBrand;

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_requirements;
	}

	@Override
	protected void nextStep()
	{
		Order order = OrderManager.getInstance().getOrder();
		// The map reaches the order only here, just before the base step moves on.
		order.setRequirements(requirementsList);
		super.nextStep();
	}

	@Override
	protected void initView(View v)
	{

		wheelOptions = (OrderOptionWheel) v.findViewById(R.id.wheel_option);
		wheelOptions.setClickedListener(new OnWheelClickedListener() {
				@Override
				public void onItemClicked(WheelView wheel, int itemIndex) {
					// Only a tap on the wheel's current item toggles; this listener ignores taps
					// on other items.
					if (wheel.getCurrentItem() == itemIndex) {
						OrderOption item = ((OrderOptionAdapter)wheel.getViewAdapter()).getItem(itemIndex);
						// Each wheel item carries its Requirements value as the option, as built
						// in loadOptions.
						Requirements selRequirement = (Requirements)item.getOption();
						invertRequirementsOption(selRequirement);
					}

				}
		});


		icNoSmoking = (ImageView)v.findViewById(R.id.requirements_no_smoking);
		icSmoking = (ImageView)v.findViewById(R.id.requirements_smoking);
		icHasConditioner = (ImageView)v.findViewById(R.id.requirements_has_conditioner);
		icChildChair = (ImageView)v.findViewById(R.id.requirements_child);
		icAnimal = (ImageView)v.findViewById(R.id.requirements_animal);
		icUniversal = (ImageView)v.findViewById(R.id.requirements_universal);
		icWiFi = (ImageView)v.findViewById(R.id.requirements_wifi);
		icCard = (ImageView)v.findViewById(R.id.requirements_card);
		icCheck = (ImageView)v.findViewById(R.id.requirements_check);
		icNonCash = (ImageView)v.findViewById(R.id.requirements_non_cash);
        icSpecialNumber = (ImageView)v.findViewById(R.id.requirements_special_number);
        icNoBrand = (ImageView)v.findViewById(R.id.requirements_no_brand);

		// Both smoking icons toggle the same NO_SMOKING key, so a tap on either swaps which of the
		// two is shown.
		setOnClickListener(icNoSmoking, Requirements.NO_SMOKING);
		setOnClickListener(icSmoking, Requirements.NO_SMOKING);
		setOnClickListener(icHasConditioner, Requirements.HAS_CONDITIONER);
		setOnClickListener(icChildChair, Requirements.CHILD_CHAIR);
		setOnClickListener(icAnimal, Requirements.ANIMAL_TRANSPORT);
		setOnClickListener(icUniversal, Requirements.UNIVERSAL);
		setOnClickListener(icWiFi, Requirements.WIFI);
		setOnClickListener(icCard, Requirements.CARD);
		setOnClickListener(icCheck, Requirements.CHECK);
		setOnClickListener(icNonCash, Requirements.NON_CASH);
		setOnClickListener(icSpecialNumber,Requirements.SPECIAL_NUMBER);
        setOnClickListener(icNoBrand,Requirements.NO_BRAND);
		loadOptions();
	}

	private void invertRequirementsOption(Requirements selRequirement) {
		if (selRequirement != null) {
			// A missing key counts as 0, so the first toggle stores 1. Likewise 0 becomes 1, and
			// any other value becomes 0.
			int isSelected = 0;
			if (requirementsList.containsKey(selRequirement)) {
				isSelected = requirementsList.get(selRequirement);
			}

			requirementsList.put(selRequirement, isSelected == 0 ? 1 : 0);
			updateView();
		}
	}

	private void updateView() {
		setSmokingVisibility(icNoSmoking,icSmoking,Requirements.NO_SMOKING);
		setIconVisibility(icHasConditioner,Requirements.HAS_CONDITIONER);
		setIconVisibility(icChildChair, Requirements.CHILD_CHAIR);
		setIconVisibility(icAnimal, Requirements.ANIMAL_TRANSPORT);
		setIconVisibility(icUniversal, Requirements.UNIVERSAL);
		setIconVisibility(icWiFi, Requirements.WIFI);
		setIconVisibility(icCard,Requirements.CARD);
		setIconVisibility(icCheck,Requirements.CHECK);
		setIconVisibility(icNonCash,Requirements.NON_CASH);
		setIconVisibility(icSpecialNumber,Requirements.SPECIAL_NUMBER);
        setIconVisibility(icNoBrand,Requirements.NO_BRAND);
	}

	private void setOnClickListener(View v, final Requirements option) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invertRequirementsOption(option);
			}
		});
	}

	private void setIconVisibility(ImageView icon, Requirements requirement) {
		// An absent key hides the icon.
		int visibility = View.GONE;
		if (requirementsList.containsKey(requirement)) {
			visibility = requirementsList.get(requirement) == 0 ? View.GONE : View.VISIBLE;
		}
		icon.setVisibility(visibility);
	}

	/**
	 * Acts only when the key is present: a nonzero value shows the positive icon and hides the
	 * negative one, and 0 does the reverse. With the key absent, both icons keep their current
	 * visibility.
	 */
	private void setSmokingVisibility(ImageView positiveIcon, ImageView negativeIcon, Requirements requirement) {
		if (requirementsList.containsKey(requirement)) {
			int visibility = requirementsList.get(requirement) == 0 ? View.GONE : View.VISIBLE;
			positiveIcon.setVisibility(visibility);
			negativeIcon.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	private void loadOptions()
	{
		OrderOptions orderOptions = OrderManager.getInstance().getOptions();
		// Without options, the wheel gets no adapter and the selection stays as it was.
		if (orderOptions != null)
		{
			ArrayList<OrderOption> list = new ArrayList<OrderOption>();

			for (Requirements requirements : orderOptions.getAvailableRequirements())
			{
				// Every item gets the same fixed price note as its third value, whatever the
				// requirement.
				list.add(new OrderOption(requirements, requirements.getDescription(), "+200 рублей к тарифу"));
			}

			setAdapter(list);

			// Cleared before refilling, since the map is a field that can outlive a rebuilt view
			// and would otherwise keep old entries.
			requirementsList.clear();

			// Falls back to the default requirements when the order has none selected
			HashMap<Requirements, Integer> selected =  OrderManager.getInstance().getOrder().getRequirements();
			if (selected.size() == 0) {
				selected = orderOptions.getRequirements();
			}
			// Entries are copied one by one, so later toggles change requirementsList and not the
			// defaults map from the options.
			for (Requirements value : selected.keySet()){
				requirementsList.put(value, selected.get(value));
			}
			// The icons are refreshed once the selection is in place.
			updateView();
		}
	}

	private void setAdapter(ArrayList<OrderOption> list)
	{
		// Each wheel item is drawn with the item_wheel_order_option layout.
		wheelOptions.setAdapter(new OrderOptionAdapter(mContext, R.layout.item_wheel_order_option, list));
	}

}
