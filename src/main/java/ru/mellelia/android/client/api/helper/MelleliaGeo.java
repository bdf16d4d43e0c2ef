/*
 * Static helpers for a geocoding service: reverse lookup from a Location, street search by text,
 * house listing for an id, and an extra lookup by address text. Each one builds a small JSON body,
 * logs it and posts it through a new AsyncHttpManager created for that call. Results go straight
 * to the caller's callback, with no context guard, no shared state and no config lookup.
 */
package ru.mellelia.android.client.api.helper;

import android.content.Context;
import android.location.Location;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.http.AsyncHttpManager;
import ru.mellelia.android.client.api.http.handler.JsonHttpResponseHandler;
import ru.mellelia.android.client.api.log.DriverLogger;

public class MelleliaGeo {
    private static final String TAG = MelleliaGeo.class.getSimpleName();

    private static final String GEO_BACK_URL = "back";
    private static final String GEO_STREET_URL = "geostreet";
    private static final String GEO_HOUSES_URL = "houses";
    private static final String GEO_EXTRA_URL = "extra";

    /**
     * Sent as limit by back and street to cap the number of results.
     */
    private static final int GEO_ADDRESS_LIMIT = 10;

    /**
     * Sends full-precision coordinates, unlike street. A null location throws NullPointerException
     * before any request is made.
     */
    public static void back(Context context, Location location, ApiCallback callback) {
        String url = String.format("%s%s", "https://geo.cabs.example/seek/", GEO_BACK_URL);
        JSONObject object = new JSONObject();
        try {
            object.put("lon", location.getLongitude());
            object.put("lat", location.getLatitude());
            object.put("lang", "ru");
            object.put("limit", GEO_ADDRESS_LIMIT);
        } catch (JSONException e) {
            DriverLogger.getInstance().error(TAG, e);
        }
        DriverLogger.getInstance().info(TAG, "Request address: " + object);
        postJson(context, url, object, callback);
    }

    /**
     * Coordinates are optional. They are rounded to two decimals as English-locale strings, so the
     * decimal separator is a point on any device. For example, longitude 37.6173 is sent as
     * "37.62". With a null location only text and limit are sent.
     */
    public static void street(Context context, Location location, String street, ApiCallback callback) {
        String url = String.format("%s%s", "https://geo.cabs.example/seek/", GEO_STREET_URL);
        JSONObject object = new JSONObject();
        try {
            if (location != null) {
                object.put("lon", String.format(Locale.ENGLISH, "%.2f", location.getLongitude()));
                object.put("lat", String.format(Locale.ENGLISH, "%.2f", location.getLatitude()));
            }
            object.put("text", street);
            object.put("limit", GEO_ADDRESS_LIMIT);
        } catch (JSONException e) {
            DriverLogger.getInstance().error(TAG, e);
        }
        DriverLogger.getInstance().info(TAG, "Complete address: " + object);
        postJson(context, url, object, callback);
    }

    /**
     * Posts only the id and returns the service's house list for it.
     */
    public static void houses(Context context, String id, ApiCallback callback) {
        String url = String.format("%s%s", "https://geo.cabs.example/seek/", GEO_HOUSES_URL);
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
        } catch (JSONException e) {
            DriverLogger.getInstance().error(TAG, e);
        }
        DriverLogger.getInstance().info(TAG, "Get houses: " + object);
        postJson(context, url, object, callback);
    }

    /**
     * Sends the address text and language without coordinates or a limit.
     */
    public static void extra(Context context, String address, ApiCallback callback) {
        String url = String.format("%s%s", "https://geo.cabs.example/seek/", GEO_EXTRA_URL);
        JSONObject object = new JSONObject();
        try {
            object.put("text", address);
            object.put("lang", "ru");
        } catch (JSONException e) {
            DriverLogger.getInstance().error(TAG, e);
        }
        DriverLogger.getInstance().info(TAG, "Extra: " + object);
        postJson(context, url, object, callback);
    }

    /**
     * On failure the message defaults to an empty string rather than null. It is filled only from
     * a message field of a JSON object body. Auth errors get no special handling here.
     */
    private static void postJson(Context context, String url, JSONObject object, ApiCallback callback) {
        new AsyncHttpManager(context).postJson(url, object.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                DriverLogger.getInstance().info(TAG, "Response: " + response);
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable throwable) {
                DriverLogger.getInstance().error(TAG, throwable);
                Object errorResponse = parseResponse(data);
                String message = "";
                if (errorResponse instanceof JSONObject) {
                    JSONObject object = (JSONObject) errorResponse;
                    if (object.has("message")) {
                        try {
                            message = object.getString("message");
                        } catch (JSONException e) {
                            DriverLogger.getInstance().error(TAG, e);
                        }
                    }
                }
                callback.onFailure(statusCode, throwable, message);
            }
        });
    }
}
