/*
 * Hosts the main screen: a StateMachine swaps fragments into the frame, a sliding panel shows
 * AboutFragment, and connectView reports connection progress. On create it starts registration if
 * no "cid" is stored, or loads orders. OrderManager then delivers the order to onOrderLoaded,
 * which picks the flow. startLpService opens the long-polling connection before running a command
 * and retries on failure. The destroyed and stopped flags, the retry field and the handler govern
 * whether those async callbacks may act.
 */
package ru.mellelia.android.client.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import ru.mellelia.android.client.ClientApp;
import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Command;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.exceptions.ApiAccessDeniedException;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.api.http.LongPoolingManager;
import ru.mellelia.android.client.api.log.DriverLogger;
import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.handler.StateMachine;
import ru.mellelia.android.client.handler.StateMachine.Flow;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.metrica.Metric;
import ru.mellelia.android.client.ui.fragments.AboutFragment;
import ru.mellelia.android.client.ui.fragments.base.OnInteractionHelper;
import ru.mellelia.android.client.ui.view.slidingpanels.SlidingUpPanelLayout;

public class MainActivity extends FragmentActivity implements OnInteractionHelper, OrderManager.OnEventListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	private StateMachine stateMachine;
	private SlidingUpPanelLayout slidingUpPanel;
	private ImageButton sliderButton;
	private TextView connectView;
	private FrameLayout fragmentFrame;
	/**
	 * Set by a back press the state machine did not consume and cleared 5000 ms later. A second
	 * such press inside that window leaves the activity.
	 */
	private boolean backPressedOnce;
	private boolean destroyed;
	private boolean stopped;
	// The reconnect waiting to run: onStop takes it off the handler and onStart posts it again.
	private Runnable retry;
	/**
	 * Reconnect retries are posted only here, so onStop can drop them all with one
	 * removeCallbacksAndMessages call.
	 */
	private Handler handler = new Handler();

	@Override
	public void onBackPressed() {
		// on backPressed state machine flow
		if (!stateMachine.initEvent(Events.onBack)) {
			if (backPressedOnce) {
				super.onBackPressed();
				ClientApp.getInstance().stopLP();
			} else {
				Toast.makeText(this, getString(R.string.on_back_pressed), Toast.LENGTH_SHORT).show();
				backPressedOnce = true;
				// This uses a separate Handler, so clearing the field handler in onStop does not
				// cancel the reset of backPressedOnce.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						backPressedOnce = false;
					}
				}, 5000);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sliderButton = (ImageButton) findViewById(R.id.slide_button);
		connectView = (TextView) findViewById(R.id.connect);
		fragmentFrame = (FrameLayout) findViewById(R.id.frame);
		// initialize sliding about panel
		final AboutFragment aboutFragment = new AboutFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.about_fragment, aboutFragment)
				.commit();
		slidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_panel);
		slidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {

			}

			@Override
			public void onPanelOpened(View panel) {
				sliderButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_slider_up));
				aboutFragment.updateButtonVisibility();
			}

			@Override
			public void onPanelClosed(View panel) {
				sliderButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_slider_down));
			}
		});
		// The panel starts closed, so the slider button's icon and the panel's state begin in
		// step.
		slidingUpPanel.closePanel();


		//initialize and start state machine
		stateMachine = new StateMachine(this);
		startStateMachine();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		ClientApp.getInstance().stopLP();
	}

	@Override
	protected void onPause() {
		Metric.onPauseActivity(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Metric.onResumeActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared before the retry is posted again, so a connection failure reported from now on
		// posts its own retry at once.
		stopped = false;
		if (retry != null) {
			handler.postDelayed(retry, 5000);
		}
		// Registered in onStart and removed in onStop, so order events reach this screen only
		// while it is visible.
		OrderManager.getInstance().addListener(this);
		Order order = OrderManager.getInstance().getOrder();
		// Only an order already past REQUEST is refreshed on return; a fresh or requesting order
		// is left as it is.
		if (order.getStatus().after(OrderStatus.REQUEST)) {
			OrderManager.getInstance().updateOrder();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
		// Cancels pending reconnect retries posted by startLpService so they do not run while the
		// activity is stopped; onStart posts the last one again.
		handler.removeCallbacksAndMessages(null);
		OrderManager.getInstance().removeListener(this);
	}

	/**
	 * Initialize data manager and start state machine
	 */
	private void startStateMachine() {
		// An empty "cid" preference means the device has no registration yet. Otherwise the loaded
		// order comes back through onOrderLoaded.
		if ("".equals(PreferenceManager.INSTANCE.getString(this, "cid"))) {
			updateRegistration();
		} else {
			connectView.setText(R.string.get_data);
			OrderManager.getInstance().loadOrders();
		}
	}

	/**
	 * Also reached from onError when the API denies access.
	 */
	public void updateRegistration() {
		slidingUpPanel.closePanel();
		stateMachine.startFlow(StateMachine.Flow.REGISTRATION);
	}

	@Override
	public void viewNextFragment() {
		DriverLogger.getInstance().info(TAG, "viewNextFragment()");
		stateMachine.initEvent(Events.onNextStep);
	}

	@Override
	public void viewNextFragment(Events event) {
		DriverLogger.getInstance().info(TAG, "viewNextFragment(event) :: " + event.name());
		stateMachine.initEvent(event);
	}

	@Override
	public void replaceFragment(Fragment fragment) {
		// A null fragment is only logged, and the screen stays as it is.
		if (fragment == null) {
			DriverLogger.getInstance().error(TAG, "Fragment is null");
		} else {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.frame, fragment);
			// Allowing state loss lets a screen change that comes while the activity is stopped,
			// such as a connection answered then, take effect instead of throwing.
			fragmentTransaction.commitAllowingStateLoss();
			// Hides the connection status once a screen is shown; startLpService reverses this
			// while connecting.
			connectView.setVisibility(View.GONE);
			fragmentFrame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void startLpService(final Command command) {
		// When long polling is already listening the command runs at once, with no connecting
		// screen.
		if (LongPoolingManager.getInstance(this).isListening()) {
			if (command != null) {
				command.execute();
			}
		} else {
			fragmentFrame.setVisibility(View.GONE);
			connectView.setVisibility(View.VISIBLE);
			connectView.setText(R.string.connecting);
			final WeakReference<Activity> reference = new WeakReference<Activity>(this);
			ClientApp.getInstance().startApiService(new ApiCallback() {

				@Override
				public void onSuccess(JSONObject response) {
					// The weak reference skips the work once the activity has been collected, and the
					// flag once it has been destroyed.
					if (command != null && reference.get() != null && !destroyed) {
						command.execute();
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable throwable, String errorResponse) {
					if (reference.get() != null && !destroyed) {
						connectView.setText(R.string.reconnect);
						// Retries every 5000 ms until it succeeds; onStop removes the pending
						// retry and onStart posts it again, and none is posted once the activity is
						// destroyed.
						retry = new Runnable() {
							@Override
							public void run() {
								// Cleared first, so onStart does not post a retry that has already
								// run. A failure of the new attempt stores a fresh one.
								retry = null;
								startLpService(command);
							}
						};
						// While stopped the retry is only stored, and onStart posts it.
						if (!stopped) {
							handler.postDelayed(retry, 5000);
						}
					}
				}
			});
		}
	}

	@Override
	public void onError(Throwable error) {
		// A denied request sends the user back to registration, and any other error is shown as a
		// toast.
		if (error instanceof ApiAccessDeniedException) {
			updateRegistration();
		} else {
			viewErrorMessage(error);
		}
	}

	@Override
	public void onOrderLoaded(Order order) {
		onOrderChange(order);
	}

	@Override
	public void onOrderAdded() {
		// do nothing
	}

	@Override
	public void onOrderPoints(OrderPoints orderPoints) {
		// do nothing
	}

	@Override
	public void onActivationsChanged() {
		// do nothing
	}

	/**
	 * Switches flow only when the order calls for it. In CREATE_ORDER an order past CONFIRM that
	 * is not ending moves to ORDER, and in ORDER a cancelled order returns to CREATE_ORDER. From
	 * any other flow, such as REGISTRATION, an order past CONFIRM goes to ORDER and anything else,
	 * including null, goes to CREATE_ORDER.
	 */
	private void onOrderChange(Order order) {
		Flow currentFlow = stateMachine.getCurrentFlow();
		Flow newFlow = currentFlow;
		if (currentFlow == Flow.CREATE_ORDER) {
			if (order != null && order.getStatus().after(OrderStatus.CONFIRM) && !OrderHelper.isEnding(order)) {
				newFlow = Flow.ORDER;
			}
		} else if (currentFlow == Flow.ORDER) {
			if (OrderHelper.isCanceled(order)) {
				newFlow = Flow.CREATE_ORDER;
			}
		} else if (order != null && order.getStatus().after(OrderStatus.CONFIRM)) {
			newFlow = Flow.ORDER;
		} else {
			newFlow = Flow.CREATE_ORDER;
		}
		// Starting a flow only on a change keeps repeated order loads from restarting the current
		// screen.
		if (newFlow != currentFlow) {
			stateMachine.startFlow(newFlow);
		}
	}

	public void activationCodes() {
		slidingUpPanel.closePanel();
		stateMachine.startFlow(Flow.ACTIVATIONS);
	}

	/**
	 * An error with no message is passed on through its cause, so a wrapped
	 * ApiAccessDeniedException still leads to registration. For example, an error with an empty
	 * message and no cause shows the send_api_data_error string.
	 */
	private void viewErrorMessage(Throwable throwable) {
		String message = throwable.getMessage();
		if (message == null || "".equals(message)) {
			if (throwable.getCause() != null) {
				onError(throwable.getCause());
				return;
			}
			message = getString(R.string.send_api_data_error);
		}
		Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
	}
}
