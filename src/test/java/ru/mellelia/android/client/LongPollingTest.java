package ru.mellelia.android.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.ActivationsFragment;
import ru.mellelia.android.client.ui.fragments.DriverWaitingFragment;
import ru.mellelia.android.client.ui.fragments.OrderFragment;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;
import ru.mellelia.android.client.ui.fragments.SearchCarFragment;
import ru.mellelia.android.client.ui.view.DriverMapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: long-polling events. */
public class LongPollingTest extends AppTest {


    @Test
    public void orderEventsLoadTheOrderAndMoveTheDriver() throws Exception {
        String oid = orderSent();
        // Moving the order to driving makes the app fetch the order card and switch to the
        // waiting-for-driver screen.
        stubs.dispatcher.move(oid, "driving");
        await(DriverWaitingFragment.class);
        assertEquals(oid, stubs.last("order_card").params.getString("id"));
        assertEquals(activity.getString(R.string.order_status_description_driving), text(R.id.order_desc));
        stubs.dispatcher.position(oid, 57.004, 41.003);
        // driverLat rounds to thousandths, so exact equality with 57.004 holds.
        waitFor("driver at 57.004", () -> driverLat() == 57.004);
        // unreadable points are reported to the service and the app goes on listening
        push(new JSONObject().put("type", "order_points").put("oid", oid).put("lat", "north").put("lon", 41.0));
        JSONObject report = awaitRequest("exception").params;
        // The report carries a fixed message and the exception text, which names the bad value
        // "north".
        assertEquals("Unable convert order points", report.getString("error_message"));
        assertTrue(report.getString("exception"), report.getString("exception").contains("north"));
        // A later valid position still moves the marker, which shows polling went on after the bad
        // event.
        stubs.dispatcher.position(oid, 57.002, 41.002);
        waitFor("driver at 57.002", () -> driverLat() == 57.002);
    }

    @Test
    public void aCursorTheServerCallsInvalidReloadsOrders() throws Exception {
        signIn("Анна", "9001112233");
        push(new JSONObject().put("type", "ping"));
        // A ping alone requests no order list.
        assertNull(stubs.last("current_orders"));
        waitFor("long-poll", () -> stubs.events.awaitListener(cid(), 0));
        stubs.events.restartClock();
        awaitRequest("current_orders");
    }

    /** Rule: a poll answered by an error page that is not JSON is retried after the pause, like any failure. */
    @Test
    public void anErrorPageIsRetried() throws Exception {
        signIn("Анна", "9001112233");
        waitFor("long-poll", () -> stubs.events.awaitListener(cid(), 0));
        // Only the next event request gets the 502 HTML page.
        stubs.failNext("event", 502, "<html><body>Bad Gateway</body></html>");
        push(new JSONObject().put("type", "ping"));
        // Counted after the push, so the wait needs one more poll than the one that failed.
        int polls = stubs.requests("event").size();
        waitFor("a poll after the error page and its pause", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the device's clock runs on faster
            return stubs.requests("event").size() > polls;
        });
    }

    @Test
    public void aConfigWithoutLpPostsTheNotification() {
        // With lp off in the config the app posts an error notification instead of polling.
        stubs.api.lp = false;
        signIn("Анна", "9001112233");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, not at least one.
        waitFor("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(activity.getString(R.string.error), all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getString(R.string.config_lp_error), all.get(0).extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertNotNull("the system refuses a notification without a small icon", all.get(0).getSmallIcon());
        // No event request was ever made.
        assertNull(stubs.last("event"));
    }

    /** Rule: each http_error code is shown as its text; a connection error stays silent; a broken client registers anew. */
    @Test
    public void httpErrorCodesShowTheirTextsOrLeadToRegistration() throws Exception {
        // Each pair maps a code to the string expected in the toast, with 0 meaning no toast at
        // all. BROKEN_MESSENGER, BROKEN_COMMENT and BROKEN_ID give the generic error; lower-case
        // "er_exists" does not match ER_EXISTS and gets send_error like the unknown NO_SUCH_CODE.
        Object[][] codes = {{"BROKEN_CLIENT_NAME", R.string.broken_client_name}, {"BROKEN_CLIENT_PHONE", R.string.broken_client_phone},
                {"BROKEN_FROM_TO", R.string.broken_from_to}, {"BROKEN_BOOKING_TIME", R.string.broken_booking_time},
                {"BROKEN_REQUIREMENTS", R.string.broken_requirements}, {"BROKEN_MESSENGER", R.string.error},
                {"BROKEN_COMMENT", R.string.error}, {"BROKEN_TARIFFS", R.string.broken_tariffs},
                {"BROKEN_CATEGORIES", R.string.broken_categories}, {"ORDER_EXISTS", R.string.order_exists},
                {"BROKEN_ID", R.string.error}, {"ORDER_NOT_FOUND", R.string.order_not_found},
                {"ER_TOO_LATE", R.string.error_too_late}, {"ER_BAD_REQUEST", R.string.error_bad_request},
                {"ER_BROKEN_CODE", R.string.error_broken_code}, {"ER_TRY_OTHER_SERVER", R.string.error_try_other_service},
                {"ER_DISABLED", R.string.error_disabled}, {"ER_INTERNAL", R.string.error_activation_internal},
                {"ER_EXISTS", R.string.error_activation_exist}, {"INTERNAL_ERROR", 0},
                {"er_exists", R.string.send_error}, {"NO_SUCH_CODE", R.string.send_error}, {"BROKEN_CLIENT", 0}};
        signIn("Анна", "9001112233");
        for (Object[] c : codes) {
            // A reset makes a missing toast read as null, not as the previous code's text.
            ShadowToast.reset();
            push(new JSONObject().put("type", "HTTP_ERROR").put("code", c[0]));
            // The code is the assertion message, so a failure names it.
            assertEquals((String) c[0], (Integer) c[1] == 0 ? null : activity.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
        }
        // BROKEN_CLIENT, last in the list, sends the app back to registration.
        await(RegisterFragment.class);
    }

    private double driverLat() {
        DriverMapView map = (DriverMapView) view(R.id.order_map);
        for (Overlay o : map.getOverlays()) {
            if (o instanceof ItemizedIconOverlay) {
                ItemizedIconOverlay<?> icons = (ItemizedIconOverlay<?>) o;
                for (int i = 0; i < icons.size(); i++) {
                    if (icons.getItem(i).getTitle().equals("driver")) {
                        IGeoPoint p = icons.getItem(i).getPoint();
                        // Rounding example: 57.00412 times 1000 rounds to 57004, which gives
                        // 57.004.
                        return Math.round(p.getLatitude() * 1000) / 1000.0;
                    }
                }
            }
        }
        // 0 while there is no driver marker, so the waits simply go on.
        return 0;
    }

    /** Sends the event once the app's long-poll is held (a first poll hears only what comes after it); returns once the app polls past it. */
    private void push(JSONObject event) {
        waitFor("long-poll", () -> stubs.events.awaitListener(cid(), 0));
        int time = stubs.events.push(cid(), event);
        // Each poll sends the time it has heard up to; reaching the pushed event's time means the
        // app has received it.
        waitFor("poll past " + event, () -> stubs.last("event").params.getInt("time") >= time);
    }

    private int cid() {
        return stubs.api.cid("79001112233");
    }

    /** Signs in, gets the fixed pickup code (an auto activation: the order starts at it) and posts the order. */
    private String orderSent() throws Exception {
        signIn("Анна", "9001112233");
        stubs.api.activate(cid(), "10-10");
        // The activation event makes the app reload its options, which then hold the one code.
        push(new JSONObject().put("type", "activation"));
        waitFor("options with the code", () -> OrderManager.getInstance().getOptions().getActivations().size() == 1);
        // Opening the code list and going back lands on the summary, already filled from the
        // code's pickup.
        activity.activationCodes();
        await(ActivationsFragment.class);
        activity.onBackPressed();
        await(OrderFragment.class);
        click(R.id.button_next);
        await(SearchCarFragment.class);
        awaitRequest("put_order");
        // The id the dispatcher gave the last put_order.
        return stubs.dispatcher.lastOrderId();
    }
}
