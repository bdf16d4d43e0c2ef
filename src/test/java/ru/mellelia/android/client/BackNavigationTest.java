/*
 * Drives the app with the device's back key through registration, the order summary and its
 * sub-screens, and checks the exit guard at the top. Each test launches MainActivity, waits for
 * screens with await and presses back through the private back helper, which sends a key down and
 * up pair and then runs the device briefly. The second test moves the main looper's clock forward
 * to probe the time window between two presses.
 */
package ru.mellelia.android.client;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.mellelia.android.client.ui.fragments.ActivationFragment;
import ru.mellelia.android.client.ui.fragments.CommentFragment;
import ru.mellelia.android.client.ui.fragments.OrderFragment;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;
import ru.mellelia.android.client.ui.fragments.TimeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: back steps through the flows; at the top a first back warns and a second within 5 s leaves. */
public class BackNavigationTest extends AppTest {

    @Test
    public void backStepsThroughTheFlows() throws Exception {
        launch();
        await(RegisterFragment.class);
        type(R.id.user_name, "Ева");
        type(R.id.user_phone, "9008887766");
        click(R.id.button_next);
        await(ActivationFragment.class);
        back();
        await(RegisterFragment.class);
        // Going back to registration keeps the phone typed earlier, now formatted: "9008887766"
        // shows as "+7 (900) 888-77-66".
        assertEquals("+7 (900) 888-77-66", text(R.id.user_phone));
        click(R.id.button_next);
        await(ActivationFragment.class);
        // A fixed pickup address (auto activation): order creation opens on the summary.
        assertEquals(null, stubs.api.activate(stubs.api.cid("79008887766"), "10-10"));
        type(R.id.activation_code, stubs.api.lastCode("79008887766"));
        click(R.id.button_next);
        await(OrderFragment.class);
        assertEquals("улица Ленина, 10", text(R.id.order_address_from));
        click(R.id.order_comment);
        await(CommentFragment.class);
        back();
        await(OrderFragment.class);
        click(R.id.order_time);
        await(TimeFragment.class);
        back();
        await(OrderFragment.class);
        // The count is taken before the press, so the next assertion checks exactly one new toast
        // whatever was shown earlier.
        int toasts = ShadowToast.shownToastCount();
        back();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.on_back_pressed), ShadowToast.getTextOfLatestToast());
        // The summary is the top of the order flow here: back neither pops it nor finishes the
        // activity.
        assertTrue(current() instanceof OrderFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void atTheTopASecondBackWithinFiveSecondsLeaves() {
        launch();
        await(RegisterFragment.class);
        back();
        assertEquals(activity.getString(R.string.on_back_pressed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // 5100 ms passes the 5 s window, so the next back counts as a first press again and warns
        // instead of leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        back();
        assertEquals("warned again after 5 s", 2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // 4000 ms stays inside the window opened by the second warning, so this back finishes the
        // activity with no third toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(activity.isFinishing());
    }

    /** Presses and releases the device's back key. */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Running the device 50 ms lets the toast or screen change posted by the back handling
        // happen before the caller asserts.
        Host.run(50);
    }
}
