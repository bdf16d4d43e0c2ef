/*
 * Contract for the client backend helper. It has accessors for the last loaded Config and
 * OrderOptions, which may be null before loading. Every other call is asynchronous: it takes a
 * Context and reports through an ApiCallback instead of returning a value.
 */
package ru.mellelia.android.client.api.helper;

import android.content.Context;

import ru.mellelia.android.client.api.beans.Config;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.beans.OrderOptions;
import ru.mellelia.android.client.api.callback.ApiCallback;

public interface ClientApiHelper {

    Config getConfig();
    
    OrderOptions getOptions();

    void loadConfig(Context context, ApiCallback callback);

    void register(Context context, String name, String phone, ApiCallback callback);

    void sendCode(Context context, String cid, String code, ApiCallback callback);

    void sendNewOrder(Context context, Order order, ApiCallback callback);

    void loadOrder(Context context, String oid, ApiCallback callback);

    void loadOrders(Context context, ApiCallback callback);

    void cancelOrder(Context context, String oid, ApiCallback callback);

    void loadOptions(Context context, ApiCallback callback);

    void sendOptions(Context context, OrderOptions options, ApiCallback callback);

    void rateDriver(Context context, String oid, int rating, String comment, ApiCallback callback);

    void addActivation(Context context, String code, ApiCallback callback);

    void dropActivation(Context context, String id, ApiCallback callback);
}
