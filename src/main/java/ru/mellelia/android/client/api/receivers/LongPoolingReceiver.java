/*
 * Parses JSON batches from the event server and dispatches each event to the registered listeners.
 * onReceive first walks the events array, choosing by each message's type field which alertOn
 * method to call, then compares the time and min_time fields and reports an invalid timestamp when
 * min_time is later. Error codes in http_error and activation-error events are turned into a
 * localized message and a typed exception before dispatch. One shared instance holds the listener
 * list and the Context used for string resources and exception posting; callbacks run on whatever
 * thread calls onReceive.
 */
package ru.mellelia.android.client.api.receivers;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;

import java.net.ConnectException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mellelia.android.client.api.R;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.api.exceptions.ActivationException;
import ru.mellelia.android.client.api.exceptions.ApiAccessDeniedException;
import ru.mellelia.android.client.api.exceptions.BrokenOrderException;
import ru.mellelia.android.client.api.exceptions.OrderNotFoundException;
import ru.mellelia.android.client.api.log.DriverLogger;

/**
 * Receives messages from the events server and dispatches them to registered listeners
 *
 * @see OnLongPoolingEventListener
 */
public class LongPoolingReceiver {

    /**
     * Error codes the server sends in a message's code field; getErrorMessageFromCode and getError
     * map them to messages and exception types.
     */
    public static final String ER_BROKEN_CLIENT = "BROKEN_CLIENT";
    public static final String ER_BROKEN_CLIENT_NAME = "BROKEN_CLIENT_NAME";
    public static final String ER_BROKEN_CLIENT_PHONE = "BROKEN_CLIENT_PHONE";
    public static final String ER_BROKEN_FROM_TO = "BROKEN_FROM_TO";
    public static final String ER_BROKEN_BOOKING_TIME = "BROKEN_BOOKING_TIME";
    public static final String ER_BROKEN_REQUIREMENTS = "BROKEN_REQUIREMENTS";
    public static final String ER_BROKEN_MESSENGER = "BROKEN_MESSENGER";
    public static final String ER_BROKEN_COMMENT = "BROKEN_COMMENT";
    public static final String ER_BROKEN_TARIFFS = "BROKEN_TARIFFS";
    public static final String ER_BROKEN_CATEGORIES = "BROKEN_CATEGORIES";
    public static final String ER_ORDER_EXISTS = "ORDER_EXISTS";
    public static final String ER_BROKEN_ID = "BROKEN_ID";
    public static final String ER_ORDER_NOT_FOUND = "ORDER_NOT_FOUND";
    public static final String ER_TOO_LATE = "ER_TOO_LATE";
    public static final String ER_BAD_REQUEST = "ER_BAD_REQUEST";
    public static final String ER_BROKEN_CODE = "ER_BROKEN_CODE";
    public static final String ER_TRY_OTHER_SERVER = "ER_TRY_OTHER_SERVER";
    public static final String ER_DISABLED = "ER_DISABLED";
    public static final String ER_INTERNAL = "ER_INTERNAL";
    public static final String ER_EXISTS = "ER_EXISTS";
    public static final String ER_INTERNAL_ERROR = "INTERNAL_ERROR";

    /**
     * Values of a message's type field, matched ignoring case.
     */
    private static final String EVENT_ORDER_CHANGE = "order_change";
    private static final String EVENT_HTTP_ERROR = "http_error";
    private static final String EVENT_ORDER_POINTS = "order_points";
    private static final String EVENT_ACTIVATION = "activation";
    private static final String EVENT_ACTIVATION_ERROR = "activation-error";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TIME = "time";
    private static final String KEY_MIN_TIME = "min_time";
    private static final String KEY_EVENTS = "events";
    private static final String TAG = LongPoolingReceiver.class.getSimpleName();
    private static volatile LongPoolingReceiver instance;
    /**
     * Context from the first getInstance call, used for string resources and for posting
     * exceptions.
     */
    private final Context context;
    /**
     * Copied on each change, so a listener may add or remove listeners from its callback, and
     * another thread may do so while events are dispatched.
     */
    private CopyOnWriteArrayList<OnLongPoolingEventListener> listeners;

    private LongPoolingReceiver(Context context) {
        this.listeners = new CopyOnWriteArrayList<>();
        this.context = context;
    }

    /**
     * Double-checked creation on the volatile field; the context argument is used only by the call
     * that creates the instance and is ignored afterwards.
     */
    public static LongPoolingReceiver getInstance(Context context) {
        if (instance == null) {
            synchronized (LongPoolingReceiver.class) {
                if (instance == null) {
                    instance = new LongPoolingReceiver(context);
                }
            }
        }
        return instance;
    }

    public void addListener(OnLongPoolingEventListener listener) {
        // addIfAbsent keeps a listener from being registered twice, so it gets each event once.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(OnLongPoolingEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Events are dispatched before the timestamp check, so listeners see a batch's events before
     * any onInvalidTimestamp for it.
     */
    public void onReceive(JSONObject json) {
        handleEvents(json);
        handleTime(json);
    }

    private void handleTime(JSONObject json) {
        try {
            // getInt throws JSONException when either key is missing or not numeric; it is caught
            // below and no alert is sent. Example: time 100 with min_time 120 alerts, time 120
            // with min_time 100 does not.
            long time = json.getInt(KEY_TIME);
            long min_time = json.getInt(KEY_MIN_TIME);


            if (min_time > time) {
                alertOnInvalidTimestamp();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each event is an array whose element at index 1 is the message object; shorter arrays are
     * skipped. A JSONException anywhere ends the loop, so later events in the batch are not
     * dispatched.
     */
    private void handleEvents(JSONObject json) {
        if (json.has(KEY_EVENTS)) {
            try {
                JSONArray events = json.getJSONArray(KEY_EVENTS);
                for (int i = 0; i < events.length(); i++) {
                    JSONArray currEvent = events.getJSONArray(i);
                    if (currEvent.length() >= 2) {
                        JSONObject message = currEvent.getJSONObject(1);

                        if (!message.has(KEY_TYPE)) {
                            // Returning here also skips every later event in the same batch, while
                            // the time check in onReceive still runs.
                            alertOnEmptyEvent();
                            return;
                        }

                        String type = message.getString(KEY_TYPE);
                        if (type.equalsIgnoreCase(EVENT_HTTP_ERROR)) {
                            String code = message.getString("code");
                            alertOnHttpError(code);
                        } else if (type.equalsIgnoreCase(EVENT_ORDER_CHANGE)) {
                            String oid = message.getString("oid");
                            alertOnOrderChange(oid);
                        } else if (type.equalsIgnoreCase(EVENT_ORDER_POINTS)) {
                            // If Gson fails, the exception is posted and listeners still get
                            // onOrderPoints with null, so they must accept a null argument.
                            OrderPoints orderPoints = null;
                            try {
                                orderPoints = new Gson().fromJson(message.toString(), OrderPoints.class);
                            } catch (Exception ex) {
                                // The trailing arguments reach postException as one key/value
                                // pair, error_message with its text.
                                DriverLogger.getInstance().postException(context, ex, "error_message", "Unable convert order points");
                            }
                            alertOnOrderPoints(orderPoints);
                        } else if (type.equalsIgnoreCase(EVENT_ACTIVATION)) {
                            alertOnActivation();
                        } else if (type.equalsIgnoreCase(EVENT_ACTIVATION_ERROR)) {
                            String code = message.getString("code");
                            alertOnActivationError(code);
                        } else {
                            // Unknown types are only logged and the loop goes on to the next
                            // event.
                            DriverLogger.getInstance().info(TAG, "Unknown message type: " + type);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other dispatchers, each listener call here is wrapped, so an exception from one
     * listener is logged and the rest are still called.
     */
    private void alertOnEmptyEvent() {
        for (OnLongPoolingEventListener listener : listeners) {
            DriverLogger.getInstance().debug(TAG, "alertOnEmptyEvent");
            try {
                listener.onEmptyEvent();
            } catch (Exception ex) {
                DriverLogger.getInstance().error(TAG, ex);
            }
        }
    }

    private void alertOnOrderPoints(OrderPoints orderPoints) {
        for (OnLongPoolingEventListener listener : listeners) {
            if (listener != null) {
                listener.onOrderPoints(orderPoints);
            }
        }
    }

    private void alertOnOrderChange(String oid) {
        for (OnLongPoolingEventListener listener : listeners) {
            if (listener != null) {
                listener.onOrderChange(oid);
            }
        }
    }

    private void alertOnHttpError(String code) {
        for (OnLongPoolingEventListener listener : listeners) {
            if (listener != null) {
                // getError runs once per listener, so each listener gets its own exception object.
                listener.onHttpError(getError(code));
            }
        }
    }

    private void alertOnInvalidTimestamp() {
        for (OnLongPoolingEventListener listener : listeners) {
            if (listener != null) {
                listener.onInvalidTimestamp();
            }
        }
    }

    private void alertOnActivation() {
        for (OnLongPoolingEventListener listener : listeners) {
            if (listener != null) {
                listener.onActivationChanged();
            }
        }
    }

    private void alertOnActivationError(String code) {
        for (OnLongPoolingEventListener listener : listeners) {
            if (listener != null) {
                listener.onActivationError(getError(code));
            }
        }
    }

    /**
     * Maps a code to a localized string; several codes share the generic error string, and any
     * code not listed here, INTERNAL_ERROR included, gets send_error.
     */
    private String getErrorMessageFromCode(String code) {
        Resources res = this.context.getResources();
        if (code.equals(ER_BROKEN_CLIENT)) {
            return res.getString(R.string.error);
        } else if (code.equals(ER_BROKEN_CLIENT_NAME)) {
            return res.getString(R.string.broken_client_name);
        } else if (code.equals(ER_BROKEN_CLIENT_PHONE)) {
            return res.getString(R.string.broken_client_phone);
        } else if (code.equals(ER_BROKEN_FROM_TO)) {
            return res.getString(R.string.broken_from_to);
        } else if (code.equals(ER_BROKEN_BOOKING_TIME)) {
            return res.getString(R.string.broken_booking_time);
        } else if (code.equals(ER_BROKEN_REQUIREMENTS)) {
            return res.getString(R.string.broken_requirements);
        } else if (code.equals(ER_BROKEN_MESSENGER)) {
            return res.getString(R.string.error);
        } else if (code.equals(ER_BROKEN_TARIFFS)) {
            return res.getString(R.string.broken_tariffs);
        } else if (code.equals(ER_BROKEN_CATEGORIES)) {
            return res.getString(R.string.broken_categories);
        } else if (code.equals(ER_ORDER_EXISTS)) {
            return res.getString(R.string.order_exists);
        } else if (code.equals(ER_BROKEN_ID)) {
            return res.getString(R.string.error);
        } else if (code.equals(ER_BROKEN_COMMENT)) {
            return res.getString(R.string.error);
        } else if (code.equals(ER_ORDER_NOT_FOUND)) {
            return res.getString(R.string.order_not_found);
        } else if (code.equals(ER_TOO_LATE)) {
            return res.getString(R.string.error_too_late);
        } else if (code.equals(ER_BAD_REQUEST)) {
            return res.getString(R.string.error_bad_request);
        } else if (code.equals(ER_BROKEN_CODE)) {
            return res.getString(R.string.error_broken_code);
        } else if (code.equals(ER_TRY_OTHER_SERVER)) {
            return res.getString(R.string.error_try_other_service);
        } else if (code.equals(ER_DISABLED)) {
            return res.getString(R.string.error_disabled);
        } else if (code.equals(ER_INTERNAL)) {
            return res.getString(R.string.error_activation_internal);
        } else if (code.equals(ER_EXISTS)) {
            return res.getString(R.string.error_activation_exist);
        } else {
            return res.getString(R.string.send_error);
        }
    }

    /**
     * Picks the exception type for a code and gives it the message from getErrorMessageFromCode.
     * Example: ORDER_EXISTS gives an OrderNotFoundException, INTERNAL_ERROR a ConnectException,
     * and an unlisted code a plain Exception.
     */
    private Throwable getError(String code) {
        String message = getErrorMessageFromCode(code);
        if (code.equals(ER_BROKEN_CLIENT)) {
            return new ApiAccessDeniedException(message);

        } else if (code.equals(ER_BROKEN_CLIENT_NAME)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_BROKEN_CLIENT_PHONE)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_BROKEN_FROM_TO)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_BROKEN_BOOKING_TIME)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_BROKEN_REQUIREMENTS)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_BROKEN_MESSENGER)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_BROKEN_TARIFFS)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_BROKEN_CATEGORIES)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_BROKEN_COMMENT)) {
            return new BrokenOrderException(message);

        } else if (code.equals(ER_ORDER_EXISTS)) {
            return new OrderNotFoundException(message);

        } else if (code.equals(ER_BROKEN_ID)) {
            return new OrderNotFoundException(message);

        } else if (code.equals(ER_ORDER_NOT_FOUND)) {
            return new OrderNotFoundException(message);

        } else if (code.equals(ER_INTERNAL_ERROR)) {
            return new ConnectException(message);

        } else if ((String.format("%s %s %s %s %s %s %s", ER_TOO_LATE, ER_BAD_REQUEST, ER_BROKEN_CODE, ER_TRY_OTHER_SERVER, ER_DISABLED, ER_INTERNAL, ER_EXISTS)).contains(code)) {
            return new ActivationException(message);

        } else {
            return new Exception(message);
        }
    }

    /**
     * Callbacks for each event kind; each is called on the thread running onReceive, once per
     * registered listener per event.
     */
    public interface OnLongPoolingEventListener {
        public void onHttpError(Throwable exception);

        public void onEmptyEvent();

        public void onOrderChange(String oid);

        public void onInvalidTimestamp();

        public void onOrderPoints(OrderPoints orderPoints);

        public void onActivationChanged();

        public void onActivationError(Throwable exception);
    }
}
