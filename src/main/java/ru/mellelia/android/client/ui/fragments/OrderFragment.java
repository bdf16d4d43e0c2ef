/*
 * Shows a summary of the order held by the OrderManager singleton: addresses, time, category,
 * comment and requirement icons. Tapping a field opens its edit step through mListener. The
 * fragment subscribes to OrderManager events when its view is built. nextStep either routes to
 * activation selection or posts the order behind a blocking progress dialog, and the event
 * callbacks update or close that dialog until onOrderLoaded unsubscribes and advances. While
 * resumed, a TimeHandler drives updateCurrentTime so the time text is rebuilt from the current
 * order.
 */
package ru.mellelia.android.client.ui.fragments;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Category;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.api.beans.Requirements;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.api.log.DriverLogger;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.handler.TimeHandler;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;

/**
 * Serves as the click listener for the summary fields, as the OrderManager event listener for the
 * posting flow, and as the TimeHandler callback for the time refresh.
 */
public class OrderFragment extends StepFragment
		implements View.OnClickListener, OrderManager.OnEventListener, TimeHandler.Callback
{
	private RelativeLayout requirementsList;
	private TextView addressFrom;
	private TextView addressTo;
	private TextView time;
	private TextView category;
	private TextView comment;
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
    /**
     * Created only when the order is actually posted, so onError, onOrderLoaded and onOrderAdded
     * check it for null before use.
     */
    private ProgressDialog dialog;
	/**
	 * Built with this fragment as its callback, so its time updates arrive in updateCurrentTime.
	 */
	private TimeHandler timeHandler = new TimeHandler(this);

	@Override
	public void onResume() {
		super.onResume();
		// Starts the time refresh each time the fragment becomes visible; onPause stops it.
		timeHandler.sendEmptyMessage(TimeHandler.UPDATE_CURRENT_TIME);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A null token drops every pending message and callback on this handler, so no time update
		// reaches the fragment while it is paused.
		timeHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_order;
	}


	@Override
	protected void nextStep()
	{
		postOrder();
	}

	@Override
	protected void initView(View v)
	{
		addressFrom = (TextView) v.findViewById(R.id.order_address_from);
		addressTo = (TextView) v.findViewById(R.id.order_address_to);
		time = (TextView) v.findViewById(R.id.order_time);
		category = (TextView) v.findViewById(R.id.order_category);
		comment = (TextView) v.findViewById(R.id.order_comment);
		addressFrom.setOnClickListener(this);
		addressTo.setOnClickListener(this);
		time.setOnClickListener(this);
		category.setOnClickListener(this);
		comment.setOnClickListener(this);
		requirementsList = (RelativeLayout) v.findViewById(R.id.order_requirements_list);
		requirementsList.setOnClickListener(this);

		icNoSmoking = (ImageView)v.findViewById(R.id.requirements_no_smoking);
		icSmoking= (ImageView)v.findViewById(R.id.requirements_smoking);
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

		// count is the sum of the stored requirement values, not a count of visible icons. For
		// example, NO_SMOKING=1 and WIFI=1 give 2, so the icon row shows and the add prompt is
		// hidden. A map holding only zero or absent values gives 0 and shows the add prompt
		// instead.
		int count = setRequirementsVisibility();
		boolean hasRequirement = count != 0;
		v.findViewById(R.id.add_requirements).setVisibility(hasRequirement ? View.GONE: View.VISIBLE);
        v.findViewById(R.id.requirements).setVisibility(hasRequirement ? View.VISIBLE: View.GONE);
		// The fields are filled from the order as it stands now, before the fragment subscribes to
		// OrderManager.
		setOrderParams();
		// This listener is removed in onOrderLoaded, or in onDestroyView when the screen is left.
		OrderManager.getInstance().addListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		OrderManager.getInstance().removeListener(this);
	}

	private int setRequirementsVisibility() {
		int count = 0;
		// The two smoking icons share one key, so they are handled together and add the NO_SMOKING
		// value to the total.
		count += setSmokingVisibility(icNoSmoking,icSmoking,Requirements.NO_SMOKING);
		count += setIconVisibility(icHasConditioner,Requirements.HAS_CONDITIONER);
		count += setIconVisibility(icChildChair, Requirements.CHILD_CHAIR);
		count += setIconVisibility(icAnimal, Requirements.ANIMAL_TRANSPORT);
		count += setIconVisibility(icUniversal, Requirements.UNIVERSAL);
		count += setIconVisibility(icWiFi, Requirements.WIFI);
		count += setIconVisibility(icCard,Requirements.CARD);
		count += setIconVisibility(icCheck,Requirements.CHECK);
		count += setIconVisibility(icNonCash,Requirements.NON_CASH);
		count += setIconVisibility(icSpecialNumber,Requirements.SPECIAL_NUMBER);
        count += setIconVisibility(icNoBrand,Requirements.NO_BRAND);

		return count;
	}

	private void setOrderParams() {
		Order order = OrderManager.getInstance().getOrder();
		addressFrom.setText(getSimpleAddress(order.getFrom()));

		updateTime(order);

		// The order's category value goes through Category.create, and the result is inserted into
		// the order_category format string.
		category.setText(String.format(getString(R.string.order_category), Category.create(order.getCategory())));
		// A null or empty comment leaves the layout's own text in place.
		if ((order.getComment() != null) && (!"".equals(order.getComment()))) {
			comment.setText(order.getComment());
		}

		// An empty destination shows a prompt with a red border to mark it as still to be chosen.
		// A null destination takes the else branch, where getSimpleAddress turns it into an empty
		// string.
		if ("".equals(order.getTo())) {
			addressTo.setText(getResources().getString(R.string.choice_address_to));
			addressTo.setBackground(getResources().getDrawable(R.drawable.text_red_border));
		} else {
			addressTo.setText(getSimpleAddress(order.getTo()));
		}
	}

	/**
	 * With the key present, a value of 0 hides the positive icon and shows the negative one, 1
	 * does the reverse, and any other value shows both. With the key absent, neither icon is
	 * touched. Returns the stored value, or 0 when absent, for the total in
	 * setRequirementsVisibility.
	 */
	private int setSmokingVisibility(ImageView positiveIcon, ImageView negativeIcon, Requirements requirement) {
		int requirementValue = 0;
		Order order = OrderManager.getInstance().getOrder();
		HashMap<Requirements, Integer> requirement_list = order.getRequirements();
		if (requirement_list.containsKey(requirement)) {
			requirementValue = requirement_list.get(requirement);
			positiveIcon.setVisibility(requirementValue == 0 ? View.GONE : View.VISIBLE);
			negativeIcon.setVisibility(requirementValue == 1 ? View.GONE : View.VISIBLE);
		}
		return requirementValue;
	}

	/**
	 * An absent key or a value of 0 hides the icon, and any other value shows it. The value, 0
	 * when absent, is returned to be added to the total.
	 */
	private int setIconVisibility(ImageView icon, Requirements requirement) {
		int requirementValue = 0;
		Order order = OrderManager.getInstance().getOrder();
		HashMap<Requirements, Integer> requirement_list = order.getRequirements();
		if (requirement_list.containsKey(requirement)) {
			requirementValue = requirement_list.get(requirement);
		}
		icon.setVisibility(requirementValue == 0 ? View.GONE : View.VISIBLE);
		return requirementValue;
	}

	// Keeps only the last two comma-separated parts of the address
	private String getSimpleAddress(String from) {
		// A null address yields an empty string rather than failing in split.
		if (from == null) {
			return "";
		}
		String data[] = from.split(",");
		// For "City, Street, 7" the last two parts are trimmed and joined as "Street, 7". An
		// address without a comma is returned unchanged and untrimmed.
		if (data.length >= 2) {
			return String.format("%s, %s", data[data.length - 2].trim(), data[data.length - 1].trim());
		}
		return from;

	}

	private void updateTime(Order order) {
		// The text comes from OrderHelper.getTimeDescription for the given order, so it can be
		// rebuilt from scratch on each time update.
		time.setText(OrderHelper.getTimeDescription(mContext, order));
	}

	private void postOrder() {
		OrderManager orderManager = OrderManager.getInstance();
		// Auto activations from the options are copied onto the order before either branch, so the
		// activation step starts from them too.
		orderManager.getOrder().setActivations(orderManager.getOptions().getAutoActivations());

		// When any activation needs the user's choice, posting is left to that step and nothing is
		// sent here.
		if (OrderManager.getInstance().getOptions().getNoAutoActivations().size() > 0) {
			mListener.viewNextFragment(Events.onSelectActivations);
		}
		else {
			// The user can't cancel the dialog, so the screen stays blocked until onError or
			// onOrderLoaded closes it; onOrderAdded changes its message in between.
			dialog = new ProgressDialog(mContext);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setMessage(mContext.getString(R.string.message_sent_order));
			dialog.show();
			orderManager.postOrder();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each summary field opens its own edit step; views not listed here do nothing.
		if (v == addressTo) {
			mListener.viewNextFragment(Events.onGetAddressTo);
		}
		else if (v == addressFrom) {
			mListener.viewNextFragment(Events.onGetAddressFrom);
		}
		else if (v == comment) {
			mListener.viewNextFragment(Events.onGetComment);
		}
		else if (v == category) {
			mListener.viewNextFragment(Events.onGetCategory);
		}
		else if (v == requirementsList) {
			mListener.viewNextFragment(Events.onGetRequirements);
		}
		else if (v == time) {
			mListener.viewNextFragment(Events.onEditTime);
		}
	}

	@Override
	public void onError(Throwable t) {
		DriverLogger.getInstance().info(TAG, "onError()");
		// Only the dialog is closed. The listener stays registered, so posting again through
		// nextStep still gets its callbacks.
		if (dialog != null) {
			dialog.cancel();
		}
	}

	@Override
	public void onOrderLoaded(Order order) {
		DriverLogger.getInstance().info(TAG, "onOrderLoaded()");
		// Unsubscribes before moving on, so later OrderManager events no longer reach this
		// fragment.
		OrderManager.getInstance().removeListener(this);

		if (dialog != null) {
			dialog.cancel();
		}

		// The step advances only when a listener is attached; the dialog is closed either way.
		if (mListener != null) {
			mListener.viewNextFragment();
		}
	}

	@Override
	public void onOrderAdded() {
		DriverLogger.getInstance().info(TAG, "onOrderAdded()");
		if (dialog != null) {
			// Switches the dialog text once the order has been added, while waiting for
			// onOrderLoaded.
			dialog.setMessage(mContext.getString(R.string.wait_service_response));
		}
	}

	@Override
	public void onOrderPoints(OrderPoints orderPoints) {
	}

	@Override
	public void updateCurrentTime(String newTime) {
		// The passed time string is not used; the description is recomputed from the current
		// order.
		updateTime(OrderManager.getInstance().getOrder());
	}

	@Override
	public void onActivationsChanged() {

	}
}
