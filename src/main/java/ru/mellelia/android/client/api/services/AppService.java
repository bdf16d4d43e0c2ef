/*
 * Android service that starts or stops a long-polling connection when it receives a start intent
 * with ACTION_START_LP or ACTION_STOP_LP, and hands itself to bound clients through
 * AppServiceBinder. The connection manager is kept in longPooling, which is null whenever no
 * connection is held. startLP sets it, and stopLP or a failed connect clears it. Destroying the
 * service also stops the connection.
 */
package ru.mellelia.android.client.api.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ru.mellelia.android.client.api.R;
import ru.mellelia.android.client.api.http.LongPoolingManager;
import ru.mellelia.android.client.api.log.DriverLogger;

public class AppService extends Service {
    /**
     * Fixed notification id, so a repeated connection failure replaces the earlier notice instead
     * of adding another.
     */
    private static final int CONFIG_LP_ERROR = 1;

    private static final String TAG = AppService.class.getSimpleName();

    public static final String ACTION_START_LP = "ru.mellelia.android.client.action.START_LP";
    public static final String ACTION_STOP_LP = "ru.mellelia.android.client.action.STOP_LP";

    private LongPoolingManager longPooling;

    private IBinder binder = new AppServiceBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();

        DriverLogger.getInstance().info(TAG, "AppService.onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DriverLogger.getInstance().info(TAG, "AppService.onStartCommand()");

        // A sticky restart can deliver a null intent. Intents with no action, or with any other
        // action, do nothing.
        if (intent != null) {
            String intentAction = intent.getAction();
            if (intentAction != null) {
                if (intentAction.equals(ACTION_START_LP)) {
                    startLP();
                } else if (intentAction.equals(ACTION_STOP_LP)) {
                    stopLP();
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopLP();

        DriverLogger.getInstance().info(TAG, "AppService.onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        DriverLogger.getInstance().info(TAG, "AppService.onBind()");
        return binder;
    }

    private void startLP() {
        // While the field is held, repeated start requests reuse the same manager and only call
        // connect again.
        if (longPooling == null) {
            longPooling = LongPoolingManager.getInstance(AppService.this);
        }

        try {
            longPooling.connect();
        } catch (Exception ex) {
            DriverLogger.getInstance().error(TAG, ex.getMessage());
            // Clearing the field makes the next start request fetch the manager again, and lets
            // stopLP skip disconnect on a link that never opened.
            longPooling = null;
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(CONFIG_LP_ERROR,
                    new NotificationCompat.Builder(AppService.this)
                            .setSmallIcon(getApplicationInfo().icon)
                            .setContentTitle(getString(R.string.error))
                            .setContentInfo(getString(R.string.config_lp_error))
                            .build());
        }
    }

    private void stopLP() {
        if (longPooling != null) {
            longPooling.disconnect();
            longPooling = null;
        }
    }
}
