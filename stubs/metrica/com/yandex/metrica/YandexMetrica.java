package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Yandex AppMetrica analytics library.
 * It keeps and logs what it is given and sends nothing anywhere.
 */
public final class YandexMetrica {

    private static final String TAG = "YandexMetrica";
    private static final List<String> reported = Collections.synchronizedList(new ArrayList<String>());
    private static String apiKey;

    private YandexMetrica() {
    }

    public static void activate(Context context, String key) {
        apiKey = key;
        Log.d(TAG, "activate " + key);
    }

    public static void reportEvent(String event) {
        reportEvent(event, null);
    }

    public static void reportEvent(String event, Map<String, Object> attributes) {
        String line = attributes == null ? event : event + " " + attributes;
        reported.add(line);
        Log.d(TAG, line);
    }

    public static void onResumeActivity(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public static void onPauseActivity(Activity activity) {
        Log.d(TAG, "pause " + activity.getClass().getSimpleName());
    }

    /** What the app reported so far, for a person or a test to read. */
    public static List<String> getReported() {
        return new ArrayList<String>(reported);
    }
}
