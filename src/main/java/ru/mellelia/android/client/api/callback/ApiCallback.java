/*
 * Receives an API request's outcome: parsed JSON on success, or failure details.
 */
package ru.mellelia.android.client.api.callback;

import org.json.JSONObject;

public interface ApiCallback {

    void onSuccess(JSONObject response);

    void onFailure(int statusCode, Throwable throwable, String errorResponse);

}
