package ru.mellelia.android.client;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import ru.mellelia.android.client.ui.activity.MainActivity;
import ru.mellelia.android.client.ui.fragments.AddressFragment;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: start and connect. */
public class StartTest extends AppTest {

    @Test
    public void withoutCidTheRegistrationScreenShows() {
        launch();
        await(RegisterFragment.class);
    }

    @Test
    public void withCidOrdersLoadThenOrderCreationStarts() {
        signIn("Анна", "9001112233");
        controller.pause().stop().destroy();
        stubs.failNext("config", 503, null);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(activity.getString(R.string.get_data), text(R.id.connect));
        controller.start().postCreate(null).resume().visible();
        waitFor("reconnect", () -> text(R.id.connect).equals(activity.getString(R.string.reconnect)));
        long failed = System.currentTimeMillis();
        await(AddressFragment.class);
        assertTrue("retried after 5 s", System.currentTimeMillis() - failed >= 4900);
        assertNotNull(stubs.last("current_orders"));
        assertNotNull(stubs.last("event"));
    }

    /** Job 1, issue 14 find 7: a retry answered once the activity is destroyed neither retries again nor shows a screen. */
    @Test
    public void retryAnsweredAfterDestroyIsDropped() {
        signIn("Анна", "9001112233");
        waitFor("long-poll", () -> stubs.last("event") != null);
        controller.pause().stop().destroy();
        for (boolean fail : new boolean[]{true, false}) {
            // the long-poll service stops, also one that a config answer started after the destroy
            ClientApp.getInstance().stopLP();
            Host.run(50);
            stubs.failNext("config", 503, null);
            launch();
            waitFor("reconnect", () -> text(R.id.connect).equals(activity.getString(R.string.reconnect)));
            if (fail) {
                stubs.failNext("config", 503, null);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            waitFor("the retry", () -> text(R.id.connect).equals(activity.getString(R.string.connecting)));
            controller.pause().stop().destroy();
            int configs = stubs.requests("config").size();
            Host.run(300); // its answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Host.run(300);
            assertEquals(configs, stubs.requests("config").size());
        }
        launch();
        await(AddressFragment.class);
    }

    /** Job 1, issue 14 find 7: a connection failing in the background is retried only on return; one answered in the background opens its screen. */
    @Test
    public void reconnectWaitsForTheReturnFromTheBackground() {
        signIn("Анна", "9001112233");
        waitFor("long-poll", () -> stubs.last("event") != null);
        controller.pause().stop().destroy();
        Host.run(50); // the long-poll service stops
        stubs.failNext("config", 503, null);
        int configs = stubs.requests("config").size();
        launch();
        waitFor("the first attempt", () -> stubs.requests("config").size() > configs);
        controller.pause().stop(); // it fails in the background
        Host.run(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.run(300);
        assertEquals("no retry in the background", configs + 1, stubs.requests("config").size());
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000)); // the retry is sent
        controller.pause().stop(); // and answered in the background
        waitFor("the retry", () -> stubs.requests("config").size() > configs + 1);
        Host.run(300);
        controller.start().resume();
        await(AddressFragment.class);
    }
}
