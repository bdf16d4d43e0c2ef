package ru.mellelia.android.client;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.mellelia.android.client.ui.activity.MainActivity;
import ru.mellelia.android.client.ui.fragments.AddressFragment;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
}
