/*
 * Drives the app's screen navigation as four EasyFlow state machines (registration, order
 * creation, active order and activations), where events move between states and entering a state
 * swaps the fragment through the OnInteractionHelper. Only one StatefulContext exists at a time:
 * startFlow replaces it and records the running flow, and initEvent fires events against it. Flows
 * hand over to each other from their final states, whose entry handlers call startFlow; for
 * example, registration ending in CREATE_ORDER starts order creation, and order creation ending in
 * FINISH starts the order flow. All entry handlers are posted to the main thread by
 * UiThreadExecutor.
 */
package ru.mellelia.android.client.handler;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;

import java.util.concurrent.Executor;

import ru.mellelia.android.client.api.beans.Command;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.beans.States;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.ActivationFragment;
import ru.mellelia.android.client.ui.fragments.ActivationsFragment;
import ru.mellelia.android.client.ui.fragments.AddActivationFragment;
import ru.mellelia.android.client.ui.fragments.AddressFragment;
import ru.mellelia.android.client.ui.fragments.CategoryFragment;
import ru.mellelia.android.client.ui.fragments.CommentFragment;
import ru.mellelia.android.client.ui.fragments.DriverInfoFragment;
import ru.mellelia.android.client.ui.fragments.DriverWaitingFragment;
import ru.mellelia.android.client.ui.fragments.GetAddressFragment;
import ru.mellelia.android.client.ui.fragments.OrderCompleteFragment;
import ru.mellelia.android.client.ui.fragments.OrderFailedFragment;
import ru.mellelia.android.client.ui.fragments.OrderFragment;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;
import ru.mellelia.android.client.ui.fragments.RequirementsFragment;
import ru.mellelia.android.client.ui.fragments.SearchCarFragment;
import ru.mellelia.android.client.ui.fragments.SelectActivationsFragment;
import ru.mellelia.android.client.ui.fragments.TimeFragment;
import ru.mellelia.android.client.ui.fragments.TimePickerFragment;
import ru.mellelia.android.client.ui.fragments.base.OnInteractionHelper;

import static au.com.ds.ef.FlowBuilder.from;
import static au.com.ds.ef.FlowBuilder.on;
import static ru.mellelia.android.client.beans.Events.*;
import static ru.mellelia.android.client.beans.States.*;

public class StateMachine {

    /**
     * Shared by all four flows, so every whenEnter handler runs as a message on the main looper
     * rather than inside the call that fired the event.
     */
    private final UiThreadExecutor executor;

    /**
     * Receives every fragment swap and every startLpService command issued by the entry handlers
     * below.
     */
    private OnInteractionHelper helper;
    private EasyFlow<StatefulContext> flowOrder;
    private EasyFlow<StatefulContext> flowCreateOrder;
    private EasyFlow<StatefulContext> flowRegistration;
    private EasyFlow<StatefulContext> flowActivation;
    /**
     * The single live context: each startFlow replaces it, so initEvent always targets the most
     * recently started flow. It is null until the first startFlow.
     */
    private StatefulContext flowContext;
    /**
     * The last flow whose start succeeded; null before the first startFlow.
     */
    private Flow currentFlow;

    /**
     * Selects which of the four prebuilt flows startFlow runs.
     */
    public enum Flow {
        REGISTRATION,
        CREATE_ORDER,
        ORDER,
        ACTIVATIONS
    }

    /**
     * Constructs StateMachine
     *
     * @param helper is implements OnInteractionHelper
     */
    public StateMachine(OnInteractionHelper helper) {
        this.helper = helper;
        this.executor = new UiThreadExecutor();

        // All four flows are built and their handlers registered here, but none is started. Until
        // startFlow creates a context, initEvent returns false.
        init();
    }

    private void init() {
        initFlowOfRegistration();
        initFlowOfCreateOrder();
        initFlowOfOrder();
        initFlowOfActivation();
    }

    private void initFlowOfRegistration() {
        // REGISTER leads to ACTIVATION on onNextStep. From ACTIVATION, onBack returns to REGISTER
        // and a second onNextStep finishes in CREATE_ORDER.
        flowRegistration = from(REGISTER).transit(
                on(onNextStep).to(ACTIVATION).transit(
                        on(onBack).to(REGISTER),
                        on(onNextStep).finish(CREATE_ORDER)
        )).executor(executor);

        flowRegistration.whenEnter(REGISTER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new RegisterFragment());
            }
        });
        flowRegistration.whenEnter(ACTIVATION, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new ActivationFragment());
            }
        });
        // CREATE_ORDER is both this flow's final state and the initial state of order creation, so
        // entering it here hands over by starting that flow with a new context.
        flowRegistration.whenEnter(CREATE_ORDER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                startFlow(Flow.CREATE_ORDER);
            }
        });
    }

    private void initFlowOfCreateOrder() {
        // Starts in CREATE_ORDER and funnels into CHECK_ORDER, from which each edit screen returns
        // to CHECK_ORDER on onBack or onNextStep. Only SEARCH_CAR moves on, to FINISH on
        // onNextStep, and onNeedRegister leaves for registration. FAILED_ORDER goes to
        // CREATE_ORDER on onNextStep, or back to CHECK_ORDER on onRepeatOrder.
        flowCreateOrder = from(CREATE_ORDER).transit(
                on(onGetUserData).to(ADDRESS_FROM_USER).transit(
                        on(onBack).to(CREATE_ORDER),
                        on(onNextStep).to(CHECK_ORDER)
                ),
                on(onNextStep).to(CHECK_ORDER).transit(
                        on(onNeedRegister).finish(REGISTER),
                        on(onNextStep).to(SEARCH_CAR).transit(
                                on(onCancelOrder).to(CREATE_ORDER),
                                on(onFailedOrder).to(FAILED_ORDER).transit(
                                        on(onNextStep).to(CREATE_ORDER),
                                        on(onRepeatOrder).to(CHECK_ORDER)
                                ),
                                on(onNextStep).finish(FINISH)
                        ),
                        on(onSelectActivations).to(SELECT_ACTIVATIONS).transit(
                                on(onBack).to(CHECK_ORDER),
                                on(onNextStep).to(SEARCH_CAR)
                        ),
                        on(onGetAddressTo).to(ADDRESS_TO).transit(
                                on(onBack).to(CHECK_ORDER),
                                on(onNextStep).to(CHECK_ORDER)
                        ),
                        on(onGetAddressFrom).to(ADDRESS_FROM_MAP).transit(
                                on(onBack).to(CHECK_ORDER),
                                on(onGetUserData).to(ADDRESS_FROM).transit(
                                        on(onBack).to(ADDRESS_FROM_MAP),
                                        on(onNextStep).to(CHECK_ORDER)
                                ),
                                on(onNextStep).to(CHECK_ORDER)
                        ),
                        on(onGetRequirements).to(REQUIREMENTS).transit(
                                on(onBack).to(CHECK_ORDER),
                                on(onNextStep).to(CHECK_ORDER)
                        ),
                        on(onGetCategory).to(CATEGORY).transit(
                                on(onBack).to(CHECK_ORDER),
                                on(onGetUserData).to(EDIT_REQUIREMENTS).transit(
                                        on(onBack).to(CATEGORY),
                                        on(onNextStep).to(CHECK_ORDER)
                                ),
                                on(onNextStep).to(CHECK_ORDER)
                        ),
                        on(onEditTime).to(TIME).transit(
                                on(onBack).to(CHECK_ORDER),
                                on(onGetUserData).to(TIME_PICKER).transit(
                                        on(onBack).to(TIME),
                                        on(onNextStep).to(CHECK_ORDER)
                                ),
                                on(onNextStep).to(CHECK_ORDER)
                        ),
                        on(onGetComment).to(COMMENT).transit(
                                on(onBack).to(CHECK_ORDER),
                                on(onNextStep).to(CHECK_ORDER)
                        )
                )
        ).executor(executor);

        // startFlow makes a fresh context, so the finished order-creation context is dropped.
        flowCreateOrder.whenEnter(REGISTER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                startFlow(Flow.REGISTRATION);
            }
        });
        // Picks the first real screen from the stored order instead of a fixed one. The choice is
        // wrapped in a Command and handed to startLpService rather than made directly.
        flowCreateOrder.whenEnter(CREATE_ORDER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                Command command = new Command() {
                    @Override
                    public void execute() {
                        Order order = OrderManager.getInstance().getOrder();
                        // An ended or UNKNOWN order is replaced by a new one. If its getFrom() is
                        // empty, the state stays CREATE_ORDER and AddressFragment is shown, so
                        // onGetUserData then opens ADDRESS_FROM_USER; otherwise it jumps to
                        // CHECK_ORDER.
                        if (OrderHelper.isEnding(order) || order.getStatus() == OrderStatus.UNKNOWN) {
                            if ("".equals(OrderManager.getInstance().createNewOrder().getFrom())) {
                                helper.replaceFragment(new AddressFragment());
                            } else {
                                // Moves the context straight to CHECK_ORDER, so following events
                                // such as onNextStep are matched from there; the matching fragment
                                // is shown explicitly right after.
                                context.setState(CHECK_ORDER);
                                helper.replaceFragment(new OrderFragment());
                            }
                        } else if (order.getStatus().after(OrderStatus.SENT)) {
                            context.setState(SEARCH_CAR);
                            helper.replaceFragment(new SearchCarFragment());
                        } else {
                            context.setState(CHECK_ORDER);
                            helper.replaceFragment(new OrderFragment());
                        }
                    }
                };
                helper.startLpService(command);
            }
        });
        flowCreateOrder.whenEnter(ADDRESS_FROM_MAP, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new AddressFragment());
            }
        });
        flowCreateOrder.whenEnter(ADDRESS_FROM_USER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new GetAddressFragment());
            }
        });
        // ADDRESS_FROM and ADDRESS_FROM_USER both show the default GetAddressFragment; only
        // ADDRESS_TO asks for the ADDRESS_TO type.
        flowCreateOrder.whenEnter(ADDRESS_FROM, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new GetAddressFragment());
            }
        });
        flowCreateOrder.whenEnter(ADDRESS_TO, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(GetAddressFragment.getInstance(GetAddressFragment.Type.ADDRESS_TO));
            }
        });
        flowCreateOrder.whenEnter(TIME, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new TimeFragment());
            }
        });
        flowCreateOrder.whenEnter(TIME_PICKER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new TimePickerFragment());
            }
        });
        flowCreateOrder.whenEnter(CATEGORY, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new CategoryFragment());
            }
        });
        flowCreateOrder.whenEnter(REQUIREMENTS, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new RequirementsFragment());
            }
        });
        // Shows the same RequirementsFragment as REQUIREMENTS; the two states differ only in where
        // onBack leads (CATEGORY versus CHECK_ORDER).
        flowCreateOrder.whenEnter(EDIT_REQUIREMENTS, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new RequirementsFragment());
            }
        });
        flowCreateOrder.whenEnter(CHECK_ORDER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new OrderFragment());
            }
        });
        flowCreateOrder.whenEnter(COMMENT, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(CommentFragment.getInstance(CommentFragment.Type.COMMENT));
            }
        });
        flowCreateOrder.whenEnter(SEARCH_CAR, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new SearchCarFragment());
            }
        });
        flowCreateOrder.whenEnter(FAILED_ORDER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new OrderFailedFragment());
            }
        });
        flowCreateOrder.whenEnter(SELECT_ACTIVATIONS, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new SelectActivationsFragment());
            }
        });
        // FINISH is reached only by onNextStep from SEARCH_CAR, so the order flow starts once a
        // car search moves on.
        flowCreateOrder.whenEnter(FINISH, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                startFlow(Flow.ORDER);
            }
        });
    }

    private void initFlowOfOrder() {
        // Starts in WAIT_DRIVER, and DRIVER_INFO returns on onBack or moves to FAILED_ORDER.
        // COMPLETE_ORDER and FAILED_ORDER each open a rating screen that comes back on onBack or
        // onNextStep. The flow ends in FINISH (via onNextStep from either of them, or
        // onCancelOrder straight from WAIT_DRIVER) or in REPEAT_ORDER.
        flowOrder = from(WAIT_DRIVER).transit(
                on(onFailedOrder).to(FAILED_ORDER).transit(
                        on(onCommentRate).to(COMMENT_FAILED_RATE).transit(
                                on(onBack).to(FAILED_ORDER),
                                on(onNextStep).to(FAILED_ORDER)
                        ),
                        on(onNextStep).finish(FINISH),
                        on(onRepeatOrder).finish(REPEAT_ORDER)
                ),
                on(onDriverInfo).to(DRIVER_INFO).transit(
                        on(onFailedOrder).to(FAILED_ORDER),
                        on(onBack).to(WAIT_DRIVER)
                ),
                on(onNextStep).to(COMPLETE_ORDER).transit(
                        on(onCommentRate).to(COMMENT_RATE).transit(
                                on(onBack).to(COMPLETE_ORDER),
                                on(onNextStep).to(COMPLETE_ORDER)
                        ),
                        on(onNextStep).finish(FINISH)
                ),
                on(onCancelOrder).finish(FINISH))
                .executor(executor);

        // As with ACTIVATIONS, the driver waiting screen is shown from a Command passed to
        // startLpService rather than directly.
        flowOrder.whenEnter(WAIT_DRIVER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                Command command = new Command() {
                    @Override
                    public void execute() {
                        helper.replaceFragment(new DriverWaitingFragment());
                    }
                };
                helper.startLpService(command);
            }
        });
        flowOrder.whenEnter(DRIVER_INFO, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new DriverInfoFragment());
            }
        });
        flowOrder.whenEnter(COMPLETE_ORDER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new OrderCompleteFragment());
            }
        });
        flowOrder.whenEnter(CANCEL_ORDER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(null);
            }
        });
        // Cancelling from WAIT_DRIVER, confirming a completed order, or moving on from a failure
        // all land here and reopen order creation.
        flowOrder.whenEnter(FINISH, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                startFlow(Flow.CREATE_ORDER);
            }
        });
        flowOrder.whenEnter(FAILED_ORDER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new OrderFailedFragment());
            }
        });
        // COMMENT_RATE and COMMENT_FAILED_RATE show the same RATING screen; they differ only in
        // returning to COMPLETE_ORDER or FAILED_ORDER.
        flowOrder.whenEnter(COMMENT_RATE, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(CommentFragment.getInstance(CommentFragment.Type.RATING));
            }
        });
        flowOrder.whenEnter(COMMENT_FAILED_RATE, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(CommentFragment.getInstance(CommentFragment.Type.RATING));
            }
        });
        flowOrder.whenEnter(REPEAT_ORDER, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                // Restarts order creation with the new context preset to CHECK_ORDER instead of
                // its initial CREATE_ORDER state, so events after a repeat are matched from the
                // order check.
                startFlow(Flow.CREATE_ORDER, States.CHECK_ORDER);
            }
        });
    }

    private void initFlowOfActivation() {
        // No other flow in this class leads here, so it has to be started through the public
        // startFlow. onBack from ACTIVATIONS finishes and returns to order creation, and
        // ADD_ACTIVATION comes back to ACTIVATIONS on either event.
        flowActivation = from(ACTIVATIONS).transit(
                on(onNextStep).to(ADD_ACTIVATION).transit(
                        on(onBack).to(ACTIVATIONS),
                        on(onNextStep).to(ACTIVATIONS)
                ),
                on(onBack).finish(FINISH)
        ).executor(executor);

        flowActivation.whenEnter(ACTIVATIONS, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                Command command = new Command() {
                    @Override
                    public void execute() {
                        helper.replaceFragment(new ActivationsFragment());
                    }
                };
                helper.startLpService(command);
            }
        });
        flowActivation.whenEnter(ADD_ACTIVATION, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                helper.replaceFragment(new AddActivationFragment());
            }
        });
        flowActivation.whenEnter(FINISH, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext context) throws Exception {
                startFlow(Flow.CREATE_ORDER);
            }
        });
    }

    /**
     * Creates a new context on every start, so the previous flow's context is abandoned and
     * receives no further events. A non-null state is written into the context before start, and
     * currentFlow changes only when one of the four cases ran.
     */
    private boolean startFlow(Flow flow, States state) {
        boolean started = true;
        flowContext = new StatefulContext();
        if (state != null) flowContext.setState(state);
        switch (flow) {
            case REGISTRATION:
                flowRegistration.start(true, flowContext);
                break;
            case CREATE_ORDER:
                flowCreateOrder.start(true, flowContext);
                break;
            case ORDER:
                flowOrder.start(true, flowContext);
                break;
            case ACTIVATIONS:
                flowActivation.start(true, flowContext);
                break;
            default:
                started = false;
        }

        if (started) {
            currentFlow = flow;
        }

        return started;
    }

    /**
     * Starts a flow
     *
     * @param flow flow to start
     * @return is a flow started
     */
    public boolean startFlow(Flow flow) {
        return startFlow(flow, null);
    }

    /**
     * Triggers an event in the current flow context
     *
     * @param event event to trigger
     * @return whether the event was triggered
     */
    public boolean initEvent(Events event) {
        // False before any flow has started; otherwise it is whatever safeTrigger reports for the
        // current context. Entry handlers are posted to the main looper, so the new fragment may
        // not be shown yet when this returns.
        return flowContext != null && flowContext.safeTrigger(event);
    }

    public Flow getCurrentFlow() {
        return currentFlow;
    }

    /**
     * Posts every runnable to a Handler on the main looper, so fragment replacements happen on the
     * UI thread whichever thread fires an event. Work is always queued, never run inline.
     */
    private class UiThreadExecutor implements Executor {

        private Handler handler;

        public UiThreadExecutor() {
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(@NonNull Runnable command) {
            handler.post(command);
        }
    }

}
