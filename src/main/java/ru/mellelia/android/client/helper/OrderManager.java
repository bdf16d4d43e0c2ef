/*
 * Singleton that keeps one current order, loads and posts it through the API helper, and passes
 * every result to the registered listeners. Long-polling events from LongPoolingReceiver trigger
 * order reloads, point updates and options refreshes. An inner Handler schedules periodic reloads
 * and retries calls that failed with server errors, for up to three hours. Listener registration
 * ties the manager to the receiver: addListener subscribes it, and removing the last listener
 * unsubscribes it, cancels all pending messages and may release a finished order.
 */
package ru.mellelia.android.client.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import ru.mellelia.android.client.api.beans.Address;
import ru.mellelia.android.client.api.beans.Config;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderActivation;
import ru.mellelia.android.client.api.beans.OrderOptions;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.exceptions.ApiHttpException;
import ru.mellelia.android.client.api.exceptions.IllegalAppVersionException;
import ru.mellelia.android.client.api.helper.ApiHelper;
import ru.mellelia.android.client.api.helper.ClientApiHelper;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.api.log.DriverLogger;
import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.api.receivers.LongPoolingReceiver;
import ru.mellelia.android.client.metrica.Metric;
import ru.mellelia.android.client.metrica.MetricEvents;

public class OrderManager implements LongPoolingReceiver.OnLongPoolingEventListener {
    private static final String TAG = OrderManager.class.getSimpleName();
    public static volatile OrderManager instance;
    /**
     * Interval for reloading an order that can still be cancelled, also used after HTTP errors and
     * empty long-poll events: 30 s.
     */
    private static final int UPDATE_DELAY = 30000;
    /**
     * Delay before retrying a call that failed with a 5xx status: 5 min.
     */
    private static final int SERVER_ERROR_DELAY = 300000;
    /**
     * Retries stop once the first 5xx of a run is 3 h old. At 5 min apart, that allows about 36
     * retries.
     */
    private static final int MAX_SERVER_ERROR_DELAY = 10800000;
    /**
     * A first reload is scheduled 10 s after a new order is accepted.
     */
    private static final int NEW_ORDER_UPDATE_DELAY = 10000;
    /**
     * Copy-on-write, so a listener can add or remove listeners during a notify loop without
     * breaking the iteration.
     */
    private CopyOnWriteArrayList<OnEventListener> listeners =
            new CopyOnWriteArrayList<OnEventListener>();
    private ClientApiHelper apiHelper;
    private OrderHandler mHandler;
    /**
     * Set to null when loadOrders starts and when a finished or only-sent order is released.
     * getOrder rebuilds a fresh order when it is null.
     */
    private Order mOrder = new Order();
    private Context mContext;
    /**
     * Set by setTransportingTime from the status of each loaded order, and cleared by
     * createNewOrder.
     */
    private Date timeFilling, timeFinishing;
    /**
     * Start of the current run of 5xx errors. 0 means no run is active, and the successful
     * callbacks that reset it set it back to 0.
     */
    private long serverErrorTime = 0;
    /* Время загрузки последнего заказа. Определяет актуальность
    * запроса на загрузку заказа.
    * */
    private long lastLoadOrderRequest = 0;


    private OrderManager(Context context) {
        mContext = context;
        apiHelper = ApiHelper.getInstance();
        mHandler = new OrderHandler(this);
    }

    /**
     * The context given here is kept for every later preference and API call.
     */
    public static OrderManager createInstance(Context context) {
        if (instance == null) {
            synchronized (OrderManager.class) {
                instance = new OrderManager(context);
            }
        }
        return instance;
    }

    public static OrderManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Need create instance before");
        }
        return instance;
    }

    public Date getTimeFilling() {
        return timeFilling;
    }

    public Date getTimeFinishing() {
        return timeFinishing;
    }

    @NonNull
    public synchronized Order getOrder() {
        if (mOrder == null) {
            createNewOrder();
        }
        return mOrder;
    }

    /**
     * Fills the new order in a fixed sequence. Identity comes from preferences and the booking
     * time defaults to "+15". Next comes the first fixed-from auto activation that yields an
     * address. Last, category and requirements are taken from the last posted order, or else from
     * the options' requirements and first tariff.
     */
    public synchronized Order createNewOrder() {
        mOrder = new Order();
        mOrder.setCid(PreferenceManager.INSTANCE.getString(mContext, "cid"));
        mOrder.setName(PreferenceManager.INSTANCE.getString(mContext, "name"));
        mOrder.setPhone(PreferenceManager.INSTANCE.getString(mContext, "phone"));
        // Default value
        mOrder.setBookingTime("+15");

        OrderOptions options = getOptions();
        if (options != null) {
            // Default activations
            for (OrderActivation activation : options.getAutoActivations()) {
                if (activation.getType().equals(OrderActivation.TYPE_FIXED_FROM)) {
                    Address from = Address.getFromActivation(activation);
                    if (from != null) {
                        mOrder.setFrom(from);
                        break;
                    }
                }
            }
        }

        // Restore last order params
        Order order = restoreLastOrder();
        if (order != null) {
            mOrder.setCategory(order.getCategory());
            mOrder.setRequirements(order.getRequirements());
            // Only relative booking times, those starting with "+", carry over; an absolute time
            // from the last order leaves the "+15" default in place.
            if (order.getBookingTime().startsWith("+")) {
                mOrder.setBookingTime(order.getBookingTime());
            }
        } else if (options != null) {
            mOrder.setRequirements(options.getRequirements());
            if (options.getTariffs().size() > 0) {
                mOrder.setCategory(options.getTariffs().get(0).getValue());
            }
        }
        timeFilling = null;
        timeFinishing = null;
        return mOrder;
    }


    public OrderOptions getOptions() {
        return apiHelper.getOptions();
    }


    /**
     * Reads the JSON that postOrder saved under "last_order". A read or parse failure gives null,
     * and so does a missing value.
     */
    private Order restoreLastOrder() {
        Order result = null;
        try {
            String jsonOrder = PreferenceManager.INSTANCE.getString(mContext, "last_order");
            result = new Gson().fromJson(jsonOrder, Order.class);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void onHttpError(Throwable error) {
        // Each HTTP error from long polling schedules a reload in 30 s. A ConnectException,
        // meaning no connection, is not passed on to listeners.
        mHandler.sendDelayed(OrderHandler.MSG_UPDATE_ORDER, UPDATE_DELAY);
        if (!(error instanceof ConnectException)) {
            notifyOnApiRequestError(error);
        }
    }

    @Override
    public void onOrderChange(String oid) {
        if (!isOrderIdEmpty(oid)) {
            // The scheduled reload is dropped because loadOrder fetches the changed order right
            // away.
            mHandler.removeMessages(OrderHandler.MSG_UPDATE_ORDER);
            loadOrder(oid);
        }
    }

    @Override
    public void onOrderPoints(OrderPoints orderPoints) {
        // Points are passed on only for the held order, or when no order is held. Unreadable
        // points come as null (LongPoolingReceiver) and are passed on as null.
        if (orderPoints == null || mOrder == null || mOrder.getOrderId().equals(orderPoints.getOid())) {
            notifyOnOrderPoints(orderPoints);
        }
    }

    @Override
    public void onEmptyEvent() {
        // sendDelayed replaces any pending reload, so a run of empty events keeps moving the
        // reload 30 s ahead.
        mHandler.sendDelayed(OrderHandler.MSG_UPDATE_ORDER, UPDATE_DELAY);
    }

    @Override
    public void onInvalidTimestamp() {
        // On an invalid timestamp the full order list is fetched again to resynchronise.
        loadOrders();
    }

    @Override
    public void onActivationChanged() {
        // Reloads the options. On failure, the 5xx retry path reposts MSG_UPDATE_OPTIONS, which
        // comes back here.
        apiHelper.loadOptions(mContext, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                serverErrorTime = 0;
                notifyOnActivationsChanged();
            }

            @Override
            public void onFailure(int statusCode, Throwable ex, String message) {
                receiveApiError(statusCode, ex, message, OrderHandler.MSG_UPDATE_OPTIONS, null);
            }
        });
    }

    @Override
    public void onActivationError(Throwable error) {
        notifyOnApiRequestError(error);
    }

    private synchronized void notifyOnActivationsChanged() {
        for (OnEventListener listener : listeners) {
            listener.onActivationsChanged();
        }
    }

    public synchronized void loadOrders() {
        // The order is cleared first, so that if no active order is found in the list,
        // notifyOnOrderLoaded builds a new one.
        mOrder = null;
        apiHelper.loadOrders(mContext, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.has("status") && response.getString("status")
                            .equalsIgnoreCase("ok") && response.has("list")) {

                        Type listType = new TypeToken<List<Order>>() {
                        }.getType();
                        ArrayList<Order> orders = new Gson()
                                .fromJson(response.getJSONArray("list").toString(), listType);

                        if (orders != null) {
                            // The first order in the list that is not ending becomes current, and
                            // finished orders are skipped.
                            for (Order order : orders) {
                                if (OrderHelper.isEnding(order)) {
                                    continue;
                                }
                                mOrder = order;
                                break;
                            }
                        }
                    }

                    // With no active order, an app version below the configured minimum ends here
                    // with an error instead of an order-loaded notification.
                    if (mOrder == null || OrderHelper.isEnding(mOrder)) {
                        try {
                            checkAppVersion();
                        } catch (IllegalAppVersionException ex) {
                            notifyOnApiRequestError(ex);
                            return;
                        }
                    }
                    notifyOnOrderLoaded();
                } catch (Exception ex) {
                    notifyOnApiRequestError(ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable ex, String message) {
                DriverLogger.getInstance().error(TAG, ex, message);
                notifyOnApiRequestError(new ApiHttpException(message, ex));
            }
        });
    }

    private synchronized void notifyOnOrderPoints(OrderPoints orderPoints) {
        DriverLogger.getInstance().debug(TAG, "notifyOnOrderPoints()");
        for (OnEventListener listener : listeners) {
            listener.onOrderPoints(orderPoints);
        }
    }

    private boolean isOrderIdEmpty(String oid) {
        return oid == null || "".equals(oid);
    }

    /**
     * Each call stamps lastLoadOrderRequest, and the callback captures that stamp when it is
     * created. A response is applied only if its stamp is not older than the latest one. Example:
     * request A at t=1000 and request B at t=1500. If A answers after B was sent, 1000 >= 1500 is
     * false and A's response is ignored.
     */
    public synchronized void loadOrder(final String oid) {
        if (isOrderIdEmpty(oid)) {
            DriverLogger.getInstance().debug(TAG, "loadOrder() :: oid is null");
        } else {
            this.lastLoadOrderRequest = new Date().getTime();
            apiHelper.loadOrder(mContext, oid, new ApiCallback() {
                long requestTime = lastLoadOrderRequest;
                @Override
                public void onSuccess(JSONObject response) {
                    // A success ends the run of server errors.
                    serverErrorTime = 0;
                    if (requestTime >= lastLoadOrderRequest) {
                        try {
                            mOrder = new Gson().fromJson(response.toString(), Order.class);
                            if (mOrder == null || OrderHelper.isEnding(mOrder)) {
                                try {
                                    checkAppVersion();
                                } catch (IllegalAppVersionException ex) {
                                    notifyOnApiRequestError(ex);
                                    return;
                                }
                            }
                            notifyOnOrderLoaded();
                        } catch (JsonSyntaxException ex) {
                            DriverLogger.getInstance().error(TAG, ex);
                            notifyOnApiRequestError(ex);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable ex, String message) {
                    // A failure passes the oid on, so a 5xx retry reloads this same order even if
                    // the current order has changed since.
                    receiveApiError(statusCode, ex, message, OrderHandler.MSG_UPDATE_ORDER, oid);
                }
            });
        }
    }

    /**
     * Compares the configured min_version with "1.0" as strings, lexicographically. For example,
     * "1.1" or "2.0" throws, while "1.0" or "0.9" passes. A missing config or version passes.
     */
    private void checkAppVersion() throws IllegalAppVersionException {
        Config c = apiHelper.getConfig();
        if (c != null && c.min_version != null && c.min_version.compareTo("1.0") > 0) {
            throw new IllegalAppVersionException();
        }
    }

    /**
     * Runs in this order: fill a missing order, log its status, notify listeners, then update the
     * stage times. Last comes the scheduling. An ending order cancels every pending message, a
     * cancellable order gets a reload in 30 s, and any other order schedules nothing new.
     */
    private synchronized void notifyOnOrderLoaded() {
        DriverLogger.getInstance().debug(TAG, "notifyOnOrderLoaded()");
        if (mOrder == null) {
            createNewOrder();
        }
        DriverLogger.getInstance().info("STATUS", mOrder.getStatus().toString());
        for (OnEventListener listener : listeners) {
            listener.onOrderLoaded(mOrder);
        }
        setTransportingTime();
        if (OrderHelper.isEnding(mOrder)) {
            mHandler.removeCallbacksAndMessages(null);
        } else if (OrderHelper.isCanCanceled(mOrder)) {
            mHandler.sendDelayed(OrderHandler.MSG_UPDATE_ORDER, UPDATE_DELAY);
        }

        // The id of a finished order is saved under "oid", and receiveOnRemoveListener clears it
        // later.
        if (mOrder != null && mOrder.getOrderId() != null && OrderHelper.isEnding(mOrder)) {
            PreferenceManager.INSTANCE.putString(mContext, "oid", mOrder.getOrderId());
        }
    }

    /**
     * A 5xx status starts or continues a run of server errors. Each one is retried in 5 min by
     * posting `what` with obj, until the run is 3 h old. Any other status, or an expired run,
     * resets the run and reports an ApiHttpException to listeners.
     */
    private void receiveApiError(int statusCode, Throwable ex, String errMessage, int what, Object obj) {
        if (statusCode >= 500) {
            long currTime = new Date().getTime();
            if (serverErrorTime == 0) {
                serverErrorTime = new Date().getTime();
            }
            // Retry while server errors last no longer than the maximum delay
            if (currTime - serverErrorTime < MAX_SERVER_ERROR_DELAY) {
                // A full Message is used instead of sendDelayed so that obj can carry the oid to
                // the handler. This way it does not remove an already pending message of the same
                // kind.
                Message message = new Message();
                message.what = what;
                message.obj = obj;
                mHandler.sendMessageDelayed(message, SERVER_ERROR_DELAY);
                return;
            }
        }
        serverErrorTime = 0;
        notifyOnApiRequestError(new ApiHttpException(errMessage, ex));
    }

    /**
     * Statuses not after TRANSPORTING, as decided by OrderStatus.after, clear both times. The
     * branches are exclusive, so the first call past TRANSPORTING stamps only timeFilling.
     * timeFinishing is stamped on a later call whose status is after COMPLETE.
     */
    private void setTransportingTime() {
        if (mOrder != null && mOrder.getStatus() != null) {
            if (!mOrder.getStatus().after(OrderStatus.TRANSPORTING)) {
                timeFilling = null;
                timeFinishing = null;
            } else if (timeFilling == null && mOrder.getStatus().after(OrderStatus.TRANSPORTING)) {
                timeFilling = new Date();
            } else if (timeFinishing == null && mOrder.getStatus().after(OrderStatus.COMPLETE)) {
                timeFinishing = new Date();
            }
        }
    }

    private synchronized void notifyOnApiRequestError(Throwable ex) {
        for (OnEventListener listener : listeners) {
            listener.onError(ex);
        }
    }

    /**
     * With no order, the notification builds a new one and reports it. Otherwise the current order
     * is fetched again by its id.
     */
    public synchronized void updateOrder() {
        if (mOrder == null) {
            notifyOnOrderLoaded();
        } else {
            loadOrder(mOrder.getOrderId());
        }
    }

    /**
     * Replaces the current order with the last posted one, which may be null if none was saved or
     * it could not be read.
     */
    public synchronized Order restoreOrder() {
        Order result = null;
        try {
            mOrder = restoreLastOrder();
            result = mOrder;
        } catch (Exception e) {
        }
        return result;
    }

    public synchronized void postOrder() throws NullPointerException {
        if (mOrder == null) {
            throw new NullPointerException("Order is null");
        }
        try {
            checkAppVersion();
        } catch (IllegalAppVersionException ex) {
            notifyOnApiRequestError(ex);
            return;
        }
        // The order is saved before sending, so the next createNewOrder restores its category,
        // requirements and relative time even if sending fails.
        PreferenceManager.INSTANCE.putString(mContext, "last_order", new Gson().toJson(mOrder));
        Metric.reportEvent(MetricEvents.ORDER_SENT, mOrder);

        apiHelper.sendNewOrder(mContext, mOrder, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The status is set locally to SENT. A SENT order is released when the last
                // listener is removed.
                mOrder.setStatus(OrderStatus.SENT);
                notifyOnOrderAdded();
            }

            @Override
            public void onFailure(int statusCode, Throwable ex, String message) {
                notifyOnApiRequestError(new ApiHttpException(message, ex));
            }
        });
    }

    private synchronized void notifyOnOrderAdded() {
        DriverLogger.getInstance().debug(TAG, "notifyOnOrderAdded()");
        for (OnEventListener listener : listeners) {
            listener.onOrderAdded();
        }
        // A reload in 10 s fetches the server's view of the newly added order.
        mHandler.sendDelayed(OrderHandler.MSG_UPDATE_ORDER, NEW_ORDER_UPDATE_DELAY);
        getOptions();
    }

    /**
     * The version check runs first. Rating is sent only for an order with an id whose status
     * OrderHelper.canRate accepts. Failures are only logged, with no retry and no listener error.
     */
    public synchronized void rateOrder(int rating, String comment) {
        try {
            checkAppVersion();
        } catch (IllegalAppVersionException ex) {
            notifyOnApiRequestError(ex);
            return;
        }

        if (mOrder == null || mOrder.getOrderId() == null) {
            DriverLogger.getInstance().debug(TAG, "rateOrder() :: Order is null");
        } else if (!OrderHelper.canRate(mOrder)) {
            DriverLogger.getInstance().debug(TAG, "rateOrder() :: Rate order with this status are not allowed");
        } else {
            DriverLogger.getInstance().debug(TAG, "rateOrder()");
            apiHelper.rateDriver(mContext, mOrder.getOrderId(), rating, comment, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    DriverLogger.getInstance().debug(TAG, "Rate order :: " + response);
                }

                @Override
                public void onFailure(int statusCode, Throwable ex, String message) {
                    DriverLogger.getInstance().error(TAG, ex);
                }
            });
        }
    }

    public synchronized void cancelOrder() {
        try {
            checkAppVersion();
        } catch (IllegalAppVersionException ex) {
            notifyOnApiRequestError(ex);
            return;
        }

        if (mOrder == null || mOrder.getOrderId() == null) {
            DriverLogger.getInstance().debug(TAG, "cancelOrder() :: Order is null");
        } else {

            // Any scheduled cancel retry is removed before sending. A 5xx failure reposts
            // MSG_CANCEL_ORDER, and the handler then calls cancelOrder for whichever order is
            // current at that time.
            mHandler.removeMessages(OrderHandler.MSG_CANCEL_ORDER);
            Metric.reportEvent(MetricEvents.ORDER_CANCEL, mOrder);

            apiHelper.cancelOrder(mContext, mOrder.getOrderId(), new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    serverErrorTime = 0;
                }

                @Override
                public void onFailure(int statusCode, Throwable ex, String message) {
                    receiveApiError(statusCode, ex, message, OrderHandler.MSG_CANCEL_ORDER, null);
                }
            });
        }
    }

    /**
     * A failed drop is not repeated: the 5xx path posts MSG_UPDATE_OPTIONS, which reloads the
     * options instead.
     */
    public synchronized void dropActivation(OrderActivation activation) {
        apiHelper.dropActivation(mContext, activation.getId(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                serverErrorTime = 0;
            }

            @Override
            public void onFailure(int statusCode, Throwable ex, String message) {
                receiveApiError(statusCode, ex, message, OrderHandler.MSG_UPDATE_OPTIONS, null);
            }
        });
    }


    public synchronized void addListener(OnEventListener listener) {
        DriverLogger.getInstance().debug(TAG, "addListener() :: " + listener);
        // A listener that is already registered is not added twice, but the manager registers
        // itself with the receiver on every call.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        LongPoolingReceiver.getInstance(mContext).addListener(this);
    }

    public synchronized void removeListener(OnEventListener listener) {
        DriverLogger.getInstance().debug(TAG, "removeListener() :: " + listener);
        listeners.remove(listener);
        receiveOnRemoveListener();
    }

    /**
     * When the last listener goes, all scheduled reloads and retries are cancelled and long
     * polling stops feeding the manager. A finished order's saved "oid" is cleared, and a finished
     * or only-sent order is released so the next getOrder builds a fresh one.
     */
    private void receiveOnRemoveListener() {
        if (listeners.size() == 0) {
            mHandler.removeCallbacksAndMessages(null);
            LongPoolingReceiver.getInstance(mContext).removeListener(this);
            if (mOrder != null && OrderHelper.isEnding(mOrder)) {
                PreferenceManager.INSTANCE.clear(mContext, "oid");
            }
            if (OrderHelper.isEnding(mOrder) || (mOrder != null
                    && mOrder.getStatus() != null
                    && mOrder.getStatus().equals(OrderStatus.SENT))) {
                mOrder = null;
            }
        }
    }

    public interface OnEventListener {
        void onOrderLoaded(Order order);

        void onOrderAdded();

        void onError(Throwable ex);

        void onOrderPoints(OrderPoints points);

        void onActivationsChanged();
    }

    /**
     * Created in the manager's constructor with the no-argument Handler constructor, so messages
     * are handled on the looper of the thread that first calls createInstance. The weak reference
     * means queued delayed messages do not keep the manager alive, and messages that arrive after
     * it is collected are dropped.
     */
    private static class OrderHandler extends Handler {
        public static final int MSG_UPDATE_ORDER = 1;
        public static final int MSG_CANCEL_ORDER = 2;
        public static final int MSG_UPDATE_OPTIONS = 3;
        private WeakReference<OrderManager> reference;

        public OrderHandler(OrderManager orderManager) {
            super();
            reference = new WeakReference<OrderManager>(orderManager);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderManager orderManager = reference.get();
            if (orderManager != null) {
                switch (msg.what) {
                    case MSG_UPDATE_ORDER:
                        // An oid arrives only from retries of loadOrder. Otherwise the current
                        // order's id is reloaded if present, and the full list is fetched if not.
                        String oid = (String) msg.obj;
                        if (oid != null) {
                            orderManager.loadOrder(oid);
                        } else {
                            Order order = orderManager.getOrder();
                            if (!orderManager.isOrderIdEmpty(order.getOrderId())) {
                                orderManager.loadOrder(order.getOrderId());
                            } else {
                                orderManager.loadOrders();
                            }
                        }
                        break;
                    case MSG_CANCEL_ORDER:
                        orderManager.cancelOrder();
                        break;
                    case MSG_UPDATE_OPTIONS:
                        orderManager.onActivationChanged();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }

        /**
         * Keeps at most one pending message of each kind from this method: a new request replaces
         * the older one instead of adding a second.
         */
        public void sendDelayed(int what, int delay) {
            removeMessages(what);
            sendEmptyMessageDelayed(what, delay);
        }
    }
}
