/*
 * Implements ApiHttpClient on the loopj async client and copies the WebView cookies for a URL's
 * host into the client's store before each GET or JSON POST. The constructor sets
 * browser-compatible cookie handling and the user agent from Cfg. Requests are tagged with the
 * stored context, so callers can cancel them by that context.
 */
package ru.mellelia.android.client.api.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HTTP;

import ru.mellelia.android.client.api.Cfg;

public class AsyncHttpManager extends AsyncHttpClient implements ApiHttpClient {

    private Context context;

    public AsyncHttpManager(Context context) {
        this.context = context;

        getHttpClient().getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);

        setUserAgent(Cfg.getUserAgent());

        CookieSyncManager.createInstance(context);

        // A single-thread executor runs this instance's requests one at a time in submission
        // order, so a long-running request delays the ones queued behind it.
        setThreadPool(Executors.newSingleThreadExecutor());
    }

    @Override
    public void setCookieStore(CookieStore cookieStore) {
        super.setCookieStore(cookieStore);
    }

    @Override
    public RequestHandle get(String url, ResponseHandlerInterface responseHandler) {
        // Cookies are refreshed before every request so that a session set in the WebView applies
        // to it.
        updateCookieStore(url);
        return super.get(context, url, responseHandler);
    }

    /**
     * Replaces, not merges, the client's cookies for the URL's host with the WebView cookies for
     * it; other hosts' cookies stay for the requests still queued to them. Assumes the underlying
     * client is a DefaultHttpClient.
     */
    private void updateCookieStore(final String url) {
        ArrayList<BasicClientCookie> clientCookie = CookieManager.getInstance().getBasicClientCookie(url);
        CookieStore cookieStore = ((DefaultHttpClient) getHttpClient()).getCookieStore();
        String domain = CookieManager.getInstance().getCookieDomain(url);
        // Held so that a request running meanwhile never reads the store half rebuilt.
        synchronized (cookieStore) {
            // Copied before clear so that cookies of other hosts can be added back.
            List<Cookie> kept = new ArrayList<>(cookieStore.getCookies());
            cookieStore.clear();

            for (Cookie cookie : kept) {
                // Domains are compared as exact strings, so a cookie whose domain differs only by
                // a leading dot counts as another host and is kept.
                if (!TextUtils.equals(cookie.getDomain(), domain)) {
                    cookieStore.addCookie(cookie);
                }
            }
            for (BasicClientCookie cookie : clientCookie) {
                cookieStore.addCookie(cookie);
            }
        }
    }


    @Override
    public RequestHandle postJson(String url, String jsonString, ResponseHandlerInterface responseHandler) {
        updateCookieStore(url);

        RequestHandle requestHandle;
        try {
            // The body is sent as UTF-8 with a JSON content type, and no extra headers are passed.
            StringEntity entity = new StringEntity(jsonString, HTTP.UTF_8);
            entity.setContentType(RequestParams.APPLICATION_JSON);
            requestHandle = post(context, url, entity, null, responseHandler);
        } catch (UnsupportedCharsetException e) {
            // The failure goes to the handler at once on the caller's thread, with status 200 and
            // an empty body, and a null handle is returned, so callers must accept a null.
            responseHandler.sendFailureMessage(STATUS_CODE_JSON_ERROR, new Header[0], new byte[0], e);
            requestHandle = null;
        }

        return requestHandle;
    }

}
