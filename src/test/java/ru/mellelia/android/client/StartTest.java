package ru.mellelia.android.client;

import org.junit.Test;

import ru.mellelia.android.client.ui.fragments.AddressFragment;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        launch();
        assertEquals(activity.getString(R.string.get_data), text(R.id.connect));
        await(AddressFragment.class);
        assertNotNull(stubs.last("current_orders"));
        assertNotNull(stubs.last("event"));
    }
}
