/*
 * Holds global API settings: a debug flag, a base URL that starts from the build constant and can
 * be replaced through setBaseUrl, and a lazily built user agent string.
 */
package ru.mellelia.android.client.api;

import android.os.Build;

/**
 * Cfg
 * Конфигурация
 */
public class Cfg {
    public static final boolean DEBUG_MODE = BuildConfig.DEBUG_MODE;
    private static String baseUrl = BuildConfig.BASE_URL;
    private static String userAgentString = null;

    /**
     * Возвращает строку User Agent в виде Cabservice/1.0/20358d8 (Android 4.4.2; Nexus 5 Build/KOT49H)
     * @return User Agent строка
     */
    public static String getUserAgent() {
        // Formatted once on the first call and cached, so every later call returns the same
        // string.
        if (userAgentString == null)
            userAgentString = String.format("Cabservice/%s/%s (Android %s; %s Build/%s)",
                    BuildConfig.VERSION_NAME, BuildConfig.GIT_COMMIT, Build.VERSION.RELEASE, Build.MODEL, Build.ID);
        return userAgentString;
    }

    public static String getBaseUrl() {
        return Cfg.baseUrl;
    }

    public static void setBaseUrl(String newBaseUrl) {
        Cfg.baseUrl = newBaseUrl;
    }
}
