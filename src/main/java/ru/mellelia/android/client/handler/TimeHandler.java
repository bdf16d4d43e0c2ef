/*
 * Drives a self-repeating clock tick: each UPDATE_CURRENT_TIME message re-posts itself after
 * DELAY_MILLIS (5000 ms) and gives the callback the current local time formatted as HH:mm, for
 * example 14:07.
 */
package ru.mellelia.android.client.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeHandler extends Handler {

    public static final int UPDATE_CURRENT_TIME = 1;
    public static final int DELAY_MILLIS = 5000;

    /**
     * Weak, so pending messages do not keep the callback reachable.
     */
    private WeakReference<Callback> reference;

    public interface Callback {
        void updateCurrentTime(String time);
    }

    public TimeHandler(Callback fragment) {
        reference = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message message) {
        if (message != null) {
            switch (message.what) {
                case TimeHandler.UPDATE_CURRENT_TIME:
                    Callback callback = reference.get();
                    if (callback != null) {
                        // Once the callback is gone nothing is re-posted, which ends the loop. The
                        // first message must be sent by the caller.
                        sendEmptyMessageDelayed(TimeHandler.UPDATE_CURRENT_TIME, TimeHandler.DELAY_MILLIS);
                        callback.updateCurrentTime(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
                    }
                    break;
            }
        }
    }

}
