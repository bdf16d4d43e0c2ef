package ru.mellelia.android.client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import ru.mellelia.android.client.api.helper.ApiHelper;
import ru.mellelia.android.client.api.http.LongPoolingManager;
import ru.mellelia.android.client.api.log.DriverLogger;
import ru.mellelia.android.client.api.receivers.LongPoolingReceiver;
import ru.mellelia.android.client.api.services.AppService;
import ru.mellelia.android.client.helper.LocationHelper;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.utils.Dialogs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of an Android device that Robolectric leaves to its caller: the main looper runs in
 * step with the wall clock (the app waits on servers), the shown screens are drawn, and the
 * services the app starts or stops are created, started and destroyed as the system would.
 */
public final class Host {

    private static final long STEP_MS = 10;
    private static ServiceController<AppService> service;
    private static Canvas frame;

    private Host() {
    }

    /** Runs the device for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the device until the condition holds; false when it still fails after the time given. */
    public static boolean runUntil(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                step();
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void step() {
        deliverServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        drawFrames();
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Draws the shown screens, as a display would: views that animate while drawn (the map) move on. */
    private static void drawFrames() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (frame == null) {
                frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
            }
            activity.getWindow().getDecorView().draw(frame);
        }
    }

    private static void deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(AppService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while (shadow.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    /**
     * Ends the app's process: the service, the long-polling loop and the app's static state
     * (singletons and shown dialogs), so that the next start begins anew as on a device.
     */
    public static void shutdown() {
        frame = null;
        if (service != null) {
            service.destroy();
            service = null;
        }
        try {
            Field listening = LongPoolingManager.class.getDeclaredField("listening");
            listening.setAccessible(true);
            listening.set(null, false);
            for (Class<?> type : new Class<?>[]{LongPoolingManager.class, ApiHelper.class, OrderManager.class,
                    LongPoolingReceiver.class, DriverLogger.class, LocationHelper.class}) {
                clear(type, "instance");
            }
            clear(Dialogs.class, "gpsEnabledDialog");
            clear(Dialogs.class, "badConnectionDialog");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
