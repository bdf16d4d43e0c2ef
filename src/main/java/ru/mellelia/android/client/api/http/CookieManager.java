/*
 * Reads the WebView cookies for a URL's host and turns them into Apache client cookies, so that
 * the HTTP client sends the same session. One instance is built lazily and shared through
 * double-checked locking on a volatile field; it holds no other state.
 */
package ru.mellelia.android.client.api.http;

import android.net.Uri;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Класс-обертка для синхронизации cookies AsyncHttpCLient & WebView
 */
public class CookieManager {

    private static volatile CookieManager instance;

    public static CookieManager getInstance() {

        if (instance == null) {
            synchronized (CookieManager.class) {
                if (instance == null) {
                    instance = new CookieManager();
                }
            }
        }

        return instance;
    }

    private CookieManager() {
    }

    /**
     * Список куков с которыми http client обращается к серверу
     *
     * @return Список куков
     */
    public ArrayList<BasicClientCookie> getBasicClientCookie(final String webURL) {
        // Splits the cookie string on ";" and then on "=". Only pieces with exactly one "=" and
        // text on both sides are kept, so "a=" and a value that contains "=" are both dropped.
        ArrayList<BasicClientCookie> result = new ArrayList<>();

        String cookies = getCookie(webURL);

        if (cookies == null || cookies.equals("")) {
            return result;
        }

        String[] cookie_values;

        String[] parts = cookies.split(";");
        for (String part : parts) {
            cookie_values = part.split("=");
            if (cookie_values.length == 2) {
                BasicClientCookie cookie = new BasicClientCookie(cookie_values[0], cookie_values[1]);
                // The domain is set to the bare host, which is the string AsyncHttpManager
                // compares against when it replaces a host's cookies.
                cookie.setDomain(getCookieDomain(webURL));
                result.add(cookie);
            }
        }

        return result;
    }

    /**
     * Домен, для которого требуется узнать cookie
     *
     * @param webURL ввод URL
     * @return Хост в URL форме
     */
    public String getCookieDomain(final String webURL) {
        // Uri.getHost returns null when the string has no host part.
        return Uri.parse(webURL).getHost();
    }

    private String getCookie(final String webURL) {
        String url = getCookieDomain(webURL);
        // When no host can be parsed, the raw string goes to the WebView cookie lookup instead.
        if (url == null) {
            url = webURL;
        }

        return android.webkit.CookieManager.getInstance().getCookie(url);
    }
}
