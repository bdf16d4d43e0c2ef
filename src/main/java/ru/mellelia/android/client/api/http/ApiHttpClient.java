/*
 * Declares the HTTP operations the API layer needs: injecting a cookie store, sending a GET, and
 * posting a JSON string, each reporting through a response handler.
 */
package ru.mellelia.android.client.api.http;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.CookieStore;

public interface ApiHttpClient {
    public static final int STATUS_CODE_JSON_ERROR = 200;

    void setCookieStore(CookieStore cookieStore);

    RequestHandle get(String url, ResponseHandlerInterface responseHandler);

    RequestHandle postJson(String url, String jsonString, ResponseHandlerInterface responseHandler);
}
