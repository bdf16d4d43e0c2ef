/*
 * Forwards status broadcasts from the app service to the one listener given at construction. Only
 * intents whose action is ACTION_LP_STATUS reach the listener, carrying the int extra stored under
 * KEY_LP_STATUS.
 */
package ru.mellelia.android.client.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppServiceReceiver extends BroadcastReceiver {

    public static final String ACTION_LP_STATUS = "ru.mellelia.driver.action.longPoolingStatus";
    public static final String KEY_LP_STATUS = "status";

    private AppServiceReceiverListener listener;

    public AppServiceReceiver(AppServiceReceiverListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays -1 when the intent has no status extra; the listener is still called with that
        // value.
        int status = -1;
        if (intent != null) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_LP_STATUS)) {
                    if (intent.hasExtra(KEY_LP_STATUS)) {
                        status = intent.getIntExtra(KEY_LP_STATUS, -1);
                    }
                    listener.onLongPoolingPostStatus(status);
                }
            }
        }

    }

    public interface AppServiceReceiverListener {

        void onLongPoolingPostStatus(int status);
    }
}
