package ru.mellelia.android.client.api.log;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.mellelia.android.client.api.BuildConfig;
import ru.mellelia.android.client.api.Cfg;
import ru.mellelia.android.client.api.http.AsyncHttpManager;

/**
 * Driver logger - logs messages to logcat and posts exceptions to the server
 */
public class DriverLogger {

    /**
     * Volatile so that the double-checked read in getInstance() never sees a partly built logger.
     */
    private static volatile DriverLogger instance;

    /**
     * Hash codes of exceptions already posted. Entries are never removed, so each key is posted at
     * most once for the life of the instance.
     */
    private ArrayList<Integer> postedExceptions = new ArrayList<>();

    /**
     * Build logger object
     */
    private DriverLogger() {
        // The start banner goes through SLF4J, not straight to logcat.
        Logger loggerDriver = getLogger("DriverLogger");
        loggerDriver.info("Version: {}", "1.0");
        loggerDriver.info("==========================================");
    }

    /**
     * Factory method
     *
     * @return instance logger
     */
    public static DriverLogger getInstance() {

        // The second null check inside the lock keeps two threads that both saw null from each
        // building a logger.
        if (instance == null) {
            synchronized (DriverLogger.class) {
                if (instance == null) {
                    instance = new DriverLogger();
                }

            }
        }
        return instance;
    }

    /**
     * Logs an info message to logcat
     *
     * @param tag     log tag
     * @param message logged message
     */
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Logs a debug message to logcat
     *
     * @param tag     log tag
     * @param message logged message
     */
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Logs an error message to logcat
     *
     * @param tag     log tag
     * @param message logged message
     */
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs only the class simple name and message, with no stack trace, e.g. "IOException:
     * timeout".
     */
    public void error(String tag, Throwable ex) {
        String message = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        Log.e(tag, message);
    }

    /**
     * The description replaces the exception's own message in the logged text.
     */
    public void error(String tag, Throwable ex, String description) {
        String message = ex.getClass().getSimpleName() + ": " + description;
        Log.e(tag, message);
    }

    /**
     * Posts the exception to "<scheme>://<host>/exception" once per distinct key. Extra params are
     * read as key/value pairs.
     */
    public void postException(final Context context, final Exception exception, String... params) {


        final String urlString = makeAbsoluteURL();
        // With no URL, nothing is posted and nothing is recorded, so a later call can still post
        // the same exception.
        if (urlString == null || "".equals(urlString))
            return;


        StackTraceElement[] stack = exception.getStackTrace();

        // An exception with an empty stack trace is skipped, because the key and the url field
        // need the top frame.
        if (stack.length == 0) return;

        // Class and method of the top frame, e.g. "com.example.Foo:bar".
        final String url = String.format("%s:%s", stack[0].getClassName(), stack[0].getMethodName());
        String line = String.valueOf(stack[0].getLineNumber());

        // each distinct exception is posted only once
        int hashCode = String.format("%s:%s:%s", url, line, exception).hashCode();

        // The key is recorded before the request is sent, so a post that later fails is not
        // retried.
        if (postedExceptions.contains(hashCode)) return;
        postedExceptions.add(hashCode);

        final RequestParams requestParams = new RequestParams();
        requestParams.put("url", url);
        requestParams.put("line", line);
        requestParams.put("stack", Log.getStackTraceString(exception));
        // Pattern "yyyy-MM-dd HH:mm:ss Z" ends with the numeric zone offset, e.g. +0300.
        requestParams.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", new Locale("RU_ru")).format(new Date()));
        requestParams.put("exception", exception.toString());
        // The message field is omitted when the exception has no message.
        if (exception.getMessage() != null)
            requestParams.put("message", exception.getMessage());

        // extra params are key/value pairs
        for (int i = 0; i < params.length; i = i + 2) {
            // With an odd count the last unpaired key is dropped, e.g. ("a","1","b") sends only
            // a=1.
            if (i + 1 > params.length - 1)
                break;
            requestParams.put(params[i], params[i + 1]);
        }

        Uri uri = Uri.parse(urlString);
        uri = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getHost()).appendPath("exception").build();

        if (uri == null) return;

        AsyncHttpClient client = new AsyncHttpManager(context);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");

        // The post is asynchronous. A failure is only logged to logcat, and success is ignored.
        client.post(context, uri.toString(), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

                DriverLogger.this.error("DriverLogger", String.format("Error post exception:\nBody: %s\nError: %s", responseBody, error));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

            }
        });
    }

    /**
     * Returns the configured base URL; a relative one is put under the built-in base URL's scheme,
     * host and port. If the URI cannot be parsed, the stack trace is printed and the URL comes back
     * unchanged.
     */
    private String makeAbsoluteURL() {
        String url = Cfg.getBaseUrl();
        try {
            URI uri = new URI(url);
            if (!uri.isAbsolute()) {
                URI baseUri = new URI(BuildConfig.BASE_URL);
                StringBuilder absoluteURLBuilder = new StringBuilder();
                absoluteURLBuilder.append(baseUri.getScheme())
                        .append("://")
                        .append(baseUri.getHost());
                int port = baseUri.getPort();
                // -1 means no explicit port, so none is appended.
                if (port != -1) {
                    absoluteURLBuilder = absoluteURLBuilder.append(":").append(port);
                }
                absoluteURLBuilder.append(url);
                url = absoluteURLBuilder.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return url;
    }

    private Logger getLogger(String tag) {
        return LoggerFactory.getLogger(tag);
    }

}
