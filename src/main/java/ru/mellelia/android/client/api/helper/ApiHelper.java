/*
 * Process-wide singleton that talks to the client backend. Each public request first makes sure a
 * Config has been fetched, then builds a JSON body and sends it through the shared ApiHttpClient
 * to an endpoint path taken from that config. Results reach the caller through a wrapper that
 * drops them once the caller's Context has been collected. Failures are parsed so that an auth
 * error clears cookies and the cached config. Tracked requests switch a shared WAIT/REQUEST state
 * and notify every registered listener, then switch it back before reporting. createInstance must
 * run before getInstance.
 */
package ru.mellelia.android.client.api.helper;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mellelia.android.client.api.Cfg;
import ru.mellelia.android.client.api.beans.Command;
import ru.mellelia.android.client.api.beans.Config;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderOptions;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.exceptions.ApiAccessDeniedException;
import ru.mellelia.android.client.api.exceptions.IllegalConfigException;
import ru.mellelia.android.client.api.http.ApiHttpClient;
import ru.mellelia.android.client.api.http.handler.JsonHttpResponseHandler;
import ru.mellelia.android.client.api.log.DriverLogger;

public class ApiHelper implements ClientApiHelper {

    private static final String TAG = ApiHelper.class.getSimpleName();

    /**
     * Set once by createInstance under the class lock. It is volatile so that the unlocked first
     * check in the double-checked read sees a fully built object.
     */
    private static volatile ClientApiHelper instance;

    /**
     * WAIT when no tracked request is pending, REQUEST after onApiRequest. It is static, so
     * listeners added before any instance exists still read it. Writes and listener notifications
     * happen under the class lock.
     */
    private static volatile State mState = State.WAIT;

    /**
     * Copy-on-write, so the notify loops can iterate while other threads add or remove listeners
     * without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<ApiHelperListener> listeners = new CopyOnWriteArrayList<>();

    private ApiHttpClient mHttpClient;

    /**
     * Holds only the scheme and host of the configured base URL; endpoint paths from the config
     * are appended to it. Any port or path in Cfg.getBaseUrl() is not part of these URLs.
     */
    private String baseUrl;
    /**
     * Built by plain concatenation, so the base URL must end with a slash for the config path to
     * join correctly.
     */
    private String configUrl;
    private static final String CONFIG_URL = "client/config";

    private static final String ERROR_AUTH = "auth";

    /**
     * Null until loadConfig succeeds. It is set back to null after a successful sendCode, after an
     * auth failure, and when an order finds no lp section, and each of these makes the next
     * request fetch it again.
     */
    private Config config;

    /**
     * Filled only by a successful loadOptions and null before that.
     */
    private OrderOptions options;

    /**
     * The state is reset to WAIT here as well, although it is static and may already have
     * listeners.
     */
    private ApiHelper(ApiHttpClient httpClient) {
        final Uri uri = Uri.parse(Cfg.getBaseUrl());
        baseUrl = uri.getScheme() + "://" + uri.getHost();
        configUrl = Cfg.getBaseUrl() + CONFIG_URL;
        mState = State.WAIT;
        mHttpClient = httpClient;
    }

    /**
     * Adds the listener at most once, then replays the current state to it: onApiRequestCancel for
     * WAIT, onApiRequest for REQUEST. This way a newly attached listener starts in step with the
     * helper. The replay holds the class lock, so it cannot interleave with a state change and its
     * notifications.
     */
    public static void addListener(ApiHelperListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        synchronized (ApiHelper.class) {
            if (mState == State.WAIT) {
                listener.onApiRequestCancel();
            } else {
                listener.onApiRequest();
            }
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public static void removeListener(ApiHelperListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Only the first call's httpClient is used. Later calls return the existing instance and
     * ignore their argument.
     */
    public static ClientApiHelper createInstance(ApiHttpClient httpClient) {
        if (instance == null) {
            synchronized (ApiHelper.class) {
                if (instance == null) {
                    instance = new ApiHelper(httpClient);
                }
            }
        }
        return instance;
    }

    /**
     * Throws RuntimeException if createInstance has not run yet.
     */
    public static ClientApiHelper getInstance() {
        if (instance == null) {
            throw new RuntimeException("Need create instance before");
        } else {
            return instance;
        }
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public OrderOptions getOptions() {
        return options;
    }

    /**
     * Fetches the config with a GET and parses it with Gson into the config field. When the config
     * carries a cid, the call chains into loadOptions, so the caller hears of success only after
     * the options have loaded too. Without a cid, the raw response goes straight to the caller.
     * The request state returns to WAIT before parsing starts.
     */
    @Override
    public void loadConfig(Context context, ApiCallback callback) {
        DriverLogger.getInstance().info(TAG, "Load config");
        onApiRequest();
        ApiCallback apiCallback = getApiCallback(context, callback);
        mHttpClient.get(configUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DriverLogger.getInstance().debug(TAG, "Response: " + response);
                onApiRequestCancel();
                try {
                    config = new Gson().fromJson(response.toString(), Config.class);
                    // In the chained case loadOptions gets the already wrapped callback, so the
                    // result is guarded twice by the same context.
                    if (config.cid != null) {
                        loadOptions(context, apiCallback);
                    } else {
                        apiCallback.onSuccess(response);
                    }
                } catch (JsonSyntaxException e) {
                    // A Gson parse error is reported with the status code of the otherwise
                    // successful response and no message.
                    apiCallback.onFailure(statusCode, e, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable throwable) {
                DriverLogger.getInstance().error(TAG, throwable);
                onApiRequestCancel();
                ApiHelper.this.onFailure(statusCode, parseResponse(data), throwable, callback);
            }
        });
    }

    /**
     * Shares its pattern with the request methods below. If no config is loaded yet, the call
     * defers itself as a Command and re-enters once loadConfig succeeds. Otherwise it builds the
     * body and posts it to the path the config names. Here that is name and phone to the register
     * path.
     */
    @Override
    public void register(final Context context, final String name, final String phone, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    register(context, name, phone, callback);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("name", name);
                object.put("phone", phone);
            } catch (JSONException e) {
                // Local JSON errors are reported with no message, and no request is sent.
                callback.onFailure(ApiHttpClient.STATUS_CODE_JSON_ERROR, e, null);
                return;
            }
            DriverLogger.getInstance().info(TAG, String.format("Register %s:%s", name, phone));
            // postJson switches the request state and wraps the callback with the context guard.
            postJson(context, baseUrl + config.url.register, object, callback);
        }
    }

    /**
     * Posts code and cid with a fresh cookie store set on the HTTP client, so the cookies this
     * response sets are captured in that store alone. On success they are copied into the WebView
     * CookieManager and config is dropped. That forces the next request to fetch the config again.
     */
    @Override
    public void sendCode(final Context context, final String cid, final String code, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    sendCode(context, cid, code, callback);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("code", code);
                object.put("cid", cid);
            } catch (JSONException e) {
                callback.onFailure(ApiHttpClient.STATUS_CODE_JSON_ERROR, e, null);
                return;
            }
            DriverLogger.getInstance().info(TAG, "Send code");

            onApiRequest();
            ApiCallback apiCallback = getApiCallback(context, callback);
            // A new store per call, so cookies kept from an earlier sendCode are not copied again.
            final BasicCookieStore store = new BasicCookieStore();
            mHttpClient.setCookieStore(store);
            mHttpClient.postJson(baseUrl + config.url.code, object.toString(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DriverLogger.getInstance().debug(TAG, "Response: " + response);
                    onApiRequestCancel();
                    saveCookie(store);
                    // Clearing the config here means the next request reloads it.
                    config = null;
                    apiCallback.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable throwable) {
                    DriverLogger.getInstance().error(TAG, throwable);
                    onApiRequestCancel();
                    ApiHelper.this.onFailure(statusCode, parseResponse(data), throwable, apiCallback);
                }
            });
        }
    }

    /**
     * Needs an lp section in the config. Without one, the config is cleared and the failure is
     * reported at once with status 200 and an IllegalConfigException, and no request is sent. A
     * config reloaded through the deferred Command that still lacks lp reaches this same failure,
     * so the call does not loop.
     */
    @Override
    public void sendNewOrder(final Context context, final Order order, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    sendNewOrder(context, order, callback);
                }
            });
        } else {
            if (config.lp == null) {
                config = null;
                String message = "LP-section not present";
                callback.onFailure(200, new IllegalConfigException(message), message);
            } else {
                JSONObject object = new JSONObject();
                try {
                    object.put("client", new JSONObject().put("name", order.getName())
                            .put("phone", order.getPhone()).put("comment", order.getComment()));
                    object.put("booking_time", order.getBookingTime());
                    object.put("messenger", new JSONObject().put("category", order.getCategory()));
                    // Gson output is parsed back so requirements nest as a JSON object and
                    // activations as a JSON array, not as strings. A null value serializes as null
                    // and fails that parse, which ends the call through the JSONException branch.
                    object.put("requirement", new JSONObject(new Gson().toJson(order.getRequirements())));
                    object.put("from", new JSONObject().put("address", order.getFrom())
                            .put("lon", order.getFromLon()).put("lat", order.getFromLat()));
                    object.put("activations", new JSONArray(new Gson().toJson(order.getActivations())));
                    // The to block is left out only for an empty string. A null destination still
                    // gets a to block.
                    if (!"".equals(order.getTo())) {
                        object.put("to", new JSONObject().put("address", order.getTo())
                                .put("lon", order.getToLon()).put("lat", order.getToLat()));
                    }
                } catch (JSONException e) {
                    callback.onFailure(ApiHttpClient.STATUS_CODE_JSON_ERROR, e, null);
                    return;
                }
                DriverLogger.getInstance().info(TAG, "Send order: " + object);
                postJson(context, String.format("%s%s", baseUrl, config.url.put_order), object, callback);
            }
        }
    }

    /**
     * Posts the order id to the order_card path.
     */
    @Override
    public void loadOrder(final Context context, final String oid, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    loadOrder(context, oid, callback);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("id", oid);
            } catch (JSONException e) {
                callback.onFailure(ApiHttpClient.STATUS_CODE_JSON_ERROR, e, null);
                return;
            }
            DriverLogger.getInstance().info(TAG, "Load order: " + oid);
            postJson(context, String.format("%s%s", baseUrl, config.url.order_card), object, callback);
        }
    }

    /**
     * A GET with no body to the current_orders path. It switches the request state the same way
     * postJson does.
     */
    @Override
    public void loadOrders(final Context context, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    loadOrders(context, callback);
                }
            });
        } else {
            DriverLogger.getInstance().info(TAG, "Load orders");
            onApiRequest();
            ApiCallback apiCallback = getApiCallback(context, callback);
            mHttpClient.get(baseUrl + config.url.current_orders, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DriverLogger.getInstance().debug(TAG, "Response: " + response);
                    onApiRequestCancel();
                    apiCallback.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable throwable) {
                    DriverLogger.getInstance().error(TAG, throwable);
                    onApiRequestCancel();
                    ApiHelper.this.onFailure(statusCode, parseResponse(data), throwable, apiCallback);
                }
            });
        }
    }

    /**
     * Posts the order id to the cancel_order path.
     */
    @Override
    public void cancelOrder(final Context context, final String oid, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    cancelOrder(context, oid, callback);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("id", oid);
            } catch (JSONException e) {
                callback.onFailure(ApiHttpClient.STATUS_CODE_JSON_ERROR, e, null);
                return;
            }
            DriverLogger.getInstance().info(TAG, "Cancel order: " + oid);
            postJson(context, baseUrl + config.url.cancel_order, object, callback);
        }
    }

    /**
     * A GET of the options path. On success the response is parsed into the options field before
     * the caller is notified. This method does not change the WAIT/REQUEST state itself.
     */
    @Override
    public void loadOptions(final Context context, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    loadOptions(context, callback);
                }
            });
        } else {
            final ApiCallback apiCallback = getApiCallback(context, callback);
            DriverLogger.getInstance().info(TAG, "Load options");
            mHttpClient.get(baseUrl + config.url.options, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    DriverLogger.getInstance().info(TAG, "Response: " + response);
                    options = OrderOptions.getOptionsFromJson(response);
                    apiCallback.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable throwable) {
                    DriverLogger.getInstance().error(TAG, throwable);
                    ApiHelper.this.onFailure(statusCode, parseResponse(data), throwable, apiCallback);
                }
            });
        }
    }

    /**
     * The parameter shadows the options field, so that field is neither read nor updated here. The
     * cid comes from the loaded config.
     */
    @Override
    public void sendOptions(final Context context, final OrderOptions options, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    sendOptions(context, options, callback);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("cid", config.cid);
                object.put("name", options.getName());
                // Requirements go as a JSON string value here, not as the nested object that
                // sendNewOrder uses. Tariffs are parsed into a real array.
                object.put("requirements", new Gson().toJson(options.getRequirements()));
                object.put("tariffs", new JSONArray(new Gson().toJson(options.getTariffs())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DriverLogger.getInstance().info(TAG, "Send options: " + object);
            postJson(context, baseUrl + config.url.put_options, object, callback);
        }
    }

    /**
     * Posts to the close_order path.
     */
    @Override
    public void rateDriver(final Context context, final String oid, final int rating, final String comment, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    rateDriver(context, oid, rating, comment, callback);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("id", oid);
                object.put("comment", comment);
                // Only ratings from 1 to 5 are sent. For example, 0 or 6 sends just the id and
                // comment.
                if (rating > 0 && rating <= 5) {
                    object.put("rating", rating);
                }
            } catch (JSONException e) {
                callback.onFailure(ApiHttpClient.STATUS_CODE_JSON_ERROR, e, null);
                return;
            }
            DriverLogger.getInstance().info(TAG, "Rate order: " + oid);
            postJson(context, baseUrl + config.url.close_order, object, callback);
        }
    }

    /**
     * Posts the config's cid with the code to the activate path.
     */
    @Override
    public void addActivation(final Context context, final String code, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    addActivation(context, code, callback);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("cid", config.cid);
                object.put("code", code);
            } catch (JSONException e) {
                callback.onFailure(ApiHttpClient.STATUS_CODE_JSON_ERROR, e, null);
                return;
            }
            DriverLogger.getInstance().info(TAG, "Add activation: " + code);
            postJson(context, baseUrl + config.url.activate, object, callback);
        }
    }

    /**
     * Posts the config's cid with the id to the drop_activation path.
     */
    @Override
    public void dropActivation(final Context context, final String id, final ApiCallback callback) {
        if (config == null) {
            loadConfig(context, callback, new Command() {
                @Override
                public void execute() {
                    dropActivation(context, id, callback);
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("cid", config.cid);
                object.put("id", id);
            } catch (JSONException e) {
                callback.onFailure(ApiHttpClient.STATUS_CODE_JSON_ERROR, e, null);
                return;
            }
            DriverLogger.getInstance().info(TAG, "Drop activation: " + id);
            postJson(context, baseUrl + config.url.drop_activation, object, callback);
        }
    }

    // Wraps the callback so results are dropped once the context has been collected.
    private ApiCallback getApiCallback(final Context context, final ApiCallback callback) {
        // Only a weak reference is kept, so a pending request does not keep the context reachable.
        // A result that arrives after collection is dropped silently, with neither success nor
        // failure.
        final WeakReference<Context> reference = new WeakReference<>(context);
        return new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (reference.get() != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable ex, String message) {
                if (reference.get() != null) {
                    callback.onFailure(statusCode, ex, message);
                }
            }
        };
    }

    /**
     * The shared POST path for most requests. It marks the state as REQUEST, wraps the callback,
     * and sends the body as a JSON string. On either outcome it sets the state back to WAIT before
     * reporting. Failures go through the error-body parser, so server messages and auth errors are
     * handled.
     */
    private void postJson(Context context, String url, JSONObject object, ApiCallback callback) {
        onApiRequest();
        final ApiCallback apiCallback = getApiCallback(context, callback);
        mHttpClient.postJson(url, object.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DriverLogger.getInstance().info(TAG, "Response: " + response);
                onApiRequestCancel();
                apiCallback.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable throwable) {
                DriverLogger.getInstance().error(TAG, throwable);
                onApiRequestCancel();
                ApiHelper.this.onFailure(statusCode, parseResponse(data), throwable, apiCallback);
            }
        });
    }

    // Runs the command once a config with an LP section is available, loading it first if needed.
    private void loadConfig(final Context context, final ApiCallback callback, final Command command) {
        // Also reloads when a config exists but lacks an lp section. The command runs from the
        // success callback of the public loadConfig, which for a config with a cid fires only
        // after options have loaded. Failures go to the caller's callback directly.
        if (config == null || config.lp == null) {
            loadConfig(context, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    command.execute();
                }

                @Override
                public void onFailure(int statusCode, Throwable ex, String message) {
                    callback.onFailure(statusCode, ex, message);
                }
            });
        } else {
            command.execute();
        }
    }

    /**
     * Sorts the parsed error body. A null or plain-string body reports the original throwable with
     * no message. In a JSON object, a where field equal to auth (ignoring case) swaps in
     * ApiAccessDeniedException, clears WebView cookies and drops the config. Any other where value
     * gives no message. The message field is read only when where is absent. So
     * {"where":"AUTH","message":"x"} reports access denied with a null message. A non-object JSON
     * body fails the cast and falls back like the null case.
     */
    private void onFailure(int statusCode, Object errorResponse, Throwable throwable, ApiCallback callback) {
        if (errorResponse == null || errorResponse instanceof String) {
            callback.onFailure(statusCode, throwable, null);
        } else {
            DriverLogger.getInstance().debug(TAG, errorResponse.toString());
            try {
                JSONObject object = (JSONObject) errorResponse;
                String message = null;
                if (object.has("where")) {
                    if (object.getString("where").equalsIgnoreCase(ERROR_AUTH)) {
                        CookieManager.getInstance().removeAllCookie();
                        throwable = new ApiAccessDeniedException(ERROR_AUTH);
                        removeAllCookie();
                        config = null;
                    }
                } else if (object.has("message")) {
                    message = object.getString("message");
                }
                callback.onFailure(statusCode, throwable, message);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure(statusCode, throwable, null);
            }
        }
    }

    /**
     * Copies each captured cookie into the WebView CookieManager under its domain as name=value
     * only, so path and expiry attributes are not carried over. CookieSyncManager.getInstance
     * throws IllegalStateException unless CookieSyncManager.createInstance has run earlier.
     */
    private void saveCookie(BasicCookieStore store) {
        DriverLogger.getInstance().info(TAG, "Save cookie");
        for (Cookie cookie : store.getCookies()) {
            CookieManager.getInstance().setCookie(cookie.getDomain(), String.format("%s=%s", cookie.getName(), cookie.getValue()));
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Clears every WebView cookie, not only those for the API host.
     */
    private void removeAllCookie() {
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * The state write and the notifications happen under one lock, so addListener replays either
     * the state before this call or the state after it. Listeners run on the calling thread while
     * the lock is held.
     */
    private void onApiRequest() {
        synchronized (ApiHelper.class) {
            mState = State.REQUEST;
            for (ApiHelperListener listener : listeners) {
                listener.onApiRequest();
            }
        }
    }

    /**
     * Called from response handlers, so listeners run on whatever thread delivers the response.
     */
    private void onApiRequestCancel() {
        synchronized (ApiHelper.class) {
            mState = State.WAIT;
            for (ApiHelperListener listener : listeners) {
                listener.onApiRequestCancel();
            }
        }
    }

    private enum State {
        WAIT, REQUEST
    }

    /**
     * onApiRequest fires when a tracked request starts. onApiRequestCancel fires when it finishes,
     * whether it succeeded or failed. Either one is also replayed once when the listener is added.
     */
    public interface ApiHelperListener {
        void onApiRequest();
        void onApiRequestCancel();
    }
}
