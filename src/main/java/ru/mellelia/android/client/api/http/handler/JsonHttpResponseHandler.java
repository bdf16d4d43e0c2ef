package ru.mellelia.android.client.api.http.handler;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Response handler for JSON object answers. Unlike loopj's own JSON handler, the raw failure
 * callback stays overridable, and parseResponse throws no checked exception, so a failure
 * callback can read the error body itself.
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {
    private static final String TAG = "JsonHttpResponseHandler";

    /**
     * Called with the answer when it is a JSON object. Any other successful answer goes to
     * onFailure with a JSONException and the raw body.
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.w(TAG, "onSuccess(int, Header[], JSONObject) was not overridden");
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Object response = parseResponse(responseBody);
        if (response instanceof JSONObject) {
            onSuccess(statusCode, headers, (JSONObject) response);
        } else {
            String type = response == null ? "empty" : response.getClass().getSimpleName();
            onFailure(statusCode, headers, responseBody, new JSONException("Unexpected response: " + type));
        }
    }

    /**
     * Called on a transport or HTTP error, and on a success answer that is not a JSON object.
     * responseBody may be null or empty; parseResponse reads it.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Log.w(TAG, "onFailure(int, Header[], byte[], Throwable) was not overridden", error);
    }

    /**
     * Reads a body as JSON: a JSONObject or JSONArray, the text itself when it is not JSON, or
     * null when the body is missing or blank.
     */
    protected Object parseResponse(byte[] responseBody) {
        if (responseBody == null) {
            return null;
        }
        String text;
        try {
            text = new String(responseBody, getCharset());
        } catch (UnsupportedEncodingException e) {
            text = new String(responseBody);
        }
        if (text.startsWith(UTF8_BOM)) {
            text = text.substring(1);
        }
        text = text.trim();
        if (text.length() == 0) {
            return null;
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            try {
                return new JSONTokener(text).nextValue();
            } catch (JSONException e) {
                Log.w(TAG, "Response is not valid JSON", e);
            }
        }
        return text;
    }
}
