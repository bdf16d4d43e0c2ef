package ru.mellelia.android.client;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.activity.MainActivity;
import ru.mellelia.android.client.ui.fragments.ActivationFragment;
import ru.mellelia.android.client.ui.fragments.AddressFragment;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;
import stubs.Stubs;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app as a user would: MainActivity launched in Robolectric against the stand-ins, with
 * the device's looper and services driven by {@link Host}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final long WAIT_MS = 8000;
    protected Stubs stubs;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStubs() {
        stubs = Stubs.start();
        stubs.reset();
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Host.shutdown();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The fragment shown in the main frame. */
    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Runs the device until the main frame shows a fragment of the given type. */
    protected <T extends Fragment> T await(final Class<T> type) {
        waitFor("screen " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(current()) && current().isResumed();
            }
        });
        return type.cast(current());
    }

    protected void waitFor(String what, Callable<Boolean> condition) {
        assertTrue("timed out waiting for " + what + "; screen:\n" + StartApp.screen(activity.getWindow().getDecorView()),
                Host.runUntil(WAIT_MS, condition));
    }

    /** Runs the device until a stand-in received the named request. */
    protected Stubs.Request awaitRequest(final String name) {
        waitFor("request " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stubs.last(name) != null;
            }
        });
        return stubs.last(name);
    }

    protected View view(int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), view != null);
        return view;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String text) {
        TextView field = (TextView) view(id);
        field.setText("");
        field.append(text);
        Host.run(50);
    }

    protected void click(int id) {
        assertTrue("cannot click " + activity.getResources().getResourceEntryName(id), view(id).performClick());
        Host.run(50);
    }

    /** Registers through the register screen (launching the app first if needed) and awaits the activation screen. */
    protected void register(String name, String phone) {
        if (activity == null) {
            launch();
        }
        await(RegisterFragment.class);
        type(R.id.user_name, name);
        type(R.id.user_phone, phone);
        click(R.id.button_next);
        await(ActivationFragment.class);
    }

    /** Registers and activates through the screens; the app then starts order creation. */
    protected void signIn(String name, String phone) {
        register(name, phone);
        type(R.id.activation_code, stubs.api.lastCode("7" + phone));
        click(R.id.button_next);
        await(AddressFragment.class);
    }

    /** Dispatches one touch event to the view, as a finger at (x, y). */
    protected void touch(View v, int action, long time, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** How many of the order manager's listeners (the screens that follow the order) are of the type. */
    protected int listeners(Class<?> type) throws ReflectiveOperationException {
        Field field = OrderManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        int count = 0;
        for (Object listener : (Iterable<?>) field.get(OrderManager.getInstance())) {
            count += type.isInstance(listener) ? 1 : 0;
        }
        return count;
    }

    protected String screen() {
        return StartApp.screen(activity.getWindow().getDecorView());
    }
}
