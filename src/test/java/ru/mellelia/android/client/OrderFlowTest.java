/*
 * Plays an order from the summary screen to its end: posting, the car search, failure and repeat,
 * a driver from assignment to the ride, completion with rating, and error codes. summary signs in,
 * simulates a network location fix at 57.0, 41.0 so the pickup screen fills with улица Ленина, 1,
 * and confirms it. post then sends the order and returns the dispatcher's id, and move changes
 * that order's status with extra key and value fields. Further helpers read map markers, tap stars
 * on the rating bar and count notification sounds among the media players gathered once hearSounds
 * installs its create listener.
 */
package ru.mellelia.android.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.mellelia.android.client.api.beans.OrderStatus;
import ru.mellelia.android.client.api.helper.OrderHelper;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.AddressFragment;
import ru.mellelia.android.client.ui.fragments.CategoryFragment;
import ru.mellelia.android.client.ui.fragments.CommentFragment;
import ru.mellelia.android.client.ui.fragments.DriverInfoFragment;
import ru.mellelia.android.client.ui.fragments.DriverWaitingFragment;
import ru.mellelia.android.client.ui.fragments.GetAddressFragment;
import ru.mellelia.android.client.ui.fragments.OrderCompleteFragment;
import ru.mellelia.android.client.ui.fragments.OrderFailedFragment;
import ru.mellelia.android.client.ui.fragments.OrderFragment;
import ru.mellelia.android.client.ui.fragments.RequirementsFragment;
import ru.mellelia.android.client.ui.fragments.SearchCarFragment;
import ru.mellelia.android.client.ui.fragments.TimeFragment;
import ru.mellelia.android.client.ui.view.DriverMapView;
import ru.mellelia.android.client.ui.view.StarBar;
import ru.mellelia.android.client.ui.view.itemlists.AddressItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-14: the order's life after it is filled in, with the drivers' side played by the stand-in's dispatcher. */
public class OrderFlowTest extends AppTest {
    /**
     * Shadows of every MediaPlayer created after hearSounds runs; sounds() scans them.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Job 10: every field shows, each tap opens its step, next posts the order. */
    @Test
    public void summaryShowsEveryFieldOpensItsStepAndPostsTheOrder() throws Exception {
        summary();
        assertEquals("улица Ленина, 1", text(R.id.order_address_from));
        // No destination is chosen yet, so its placeholder text shows.
        assertEquals(s(R.string.choice_address_to), text(R.id.order_address_to));
        // The booking time defaults to today, followed by a clock time after the comma.
        assertTrue(text(R.id.order_time).startsWith(s(R.string.today) + ", "));
        assertEquals("Категория: Стандарт", text(R.id.order_category));
        // The arrays are paired by index: each field opens the step at the same position, and back
        // returns to the summary.
        int[] fields = {R.id.order_address_from, R.id.order_time, R.id.order_category, R.id.order_requirements_list};
        Class<?>[] steps = {AddressFragment.class, TimeFragment.class, CategoryFragment.class, RequirementsFragment.class};
        for (int i = 0; i < fields.length; i++) {
            click(fields[i]);
            await(steps[i].asSubclass(Fragment.class));
            activity.onBackPressed();
            await(OrderFragment.class);
        }
        // After four round trips only one summary remains among the order manager's listeners.
        assertEquals(1, listeners(OrderFragment.class)); // issue 14 find 15: the screens left are no longer listening
        // A comment of only spaces counts as none, so the placeholder shows again.
        comment("   ");
        assertEquals("Добавить комментарий", text(R.id.order_comment));
        comment("Подъезд 2");
        assertEquals("Подъезд 2", text(R.id.order_comment));
        click(R.id.order_address_to);
        await(GetAddressFragment.class);
        // Typing a street lists suggestions; picking the street and then its house returns to the
        // summary.
        type(R.id.address, "Мира");
        pick("Энск, проспект Мира");
        pick("Энск, проспект Мира, 8");
        await(OrderFragment.class);
        // The summary drops the city, while put_order below sends the full address with it.
        assertEquals("проспект Мира, 8", text(R.id.order_address_to));

        post();
        JSONObject p = stubs.last("put_order").params;
        assertEquals("Анна", p.getJSONObject("client").getString("name"));
        assertEquals("Подъезд 2", p.getJSONObject("client").getString("comment"));
        assertEquals("Энск, улица Ленина, 1", p.getJSONObject("from").getString("address"));
        assertEquals("Энск, проспект Мира, 8", p.getJSONObject("to").getString("address"));
        assertEquals(57.003, p.getJSONObject("to").getDouble("lat"), 1e-5);
        assertEquals("standard", p.getJSONObject("messenger").getString("category"));
        // The default booking time goes out as the relative value "+15".
        assertEquals("+15", p.getString("booking_time"));
        assertEquals(s(R.string.order_status_description_request), text(R.id.order_status_desc));
    }

    /** Job 10, issue 5 item 4: the refresh after posting, with no long-polling event, loads the order list. */
    @Test
    public void refreshAfterPostingWithoutEventLoadsTheOrderList() throws Exception {
        summary();
        int lists = stubs.requests("current_orders").size();
        // Scripted answers: put_order returns id 7, and the next order list holds order 7 in
        // request_waiting, with no event pushed.
        stubs.failNext("put_order", 200, "{\"status\":\"ok\",\"id\":\"7\"}");
        stubs.failNext("current_orders", 200, "{\"status\":\"ok\",\"list\":[{\"id\":\"7\",\"status\":\"request_waiting\","
                + "\"can_cancelled\":1,\"booking_time\":\"+15\"}]}");
        click(R.id.button_next);
        // Waiting for SENT makes sure put_order was answered before the clock is moved.
        waitFor("answer to put_order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OrderManager.getInstance().getOrder().getStatus() == OrderStatus.SENT;
            }
        });
        // Ten seconds of device time let the app's timed refresh fire without any event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(SearchCarFragment.class);
        // Exactly one more order list request was made.
        assertEquals(lists + 1, stubs.requests("current_orders").size());
        assertEquals("7", OrderManager.getInstance().getOrder().getOrderId());
        assertEquals(s(R.string.order_status_description_request_waiting), text(R.id.order_status_desc));
    }

    /** Job 11: status and timer follow the events; a declined confirm keeps the order, cancel ends it. */
    @Test
    public void searchFollowsStatusAndTimerThenCancelReturnsToOrderCreation() throws Exception {
        summary();
        String oid = post();
        // The timer stays hidden while the order is only requested.
        assertEquals(View.GONE, view(R.id.timer_layout).getVisibility());
        move(oid, "request_waiting");
        waitText(R.id.order_status_desc, s(R.string.order_status_description_request_waiting));
        assertEquals(View.VISIBLE, view(R.id.timer_layout).getVisibility());
        // The booking is 15 minutes ahead; seconds already gone can make it show 14, so either
        // value passes.
        assertTrue(text(R.id.timer), text(R.id.timer).matches("00ч\\. 1[45]м\\."));
        move(oid, "nocars_near");
        waitText(R.id.order_status_desc, s(R.string.order_status_nocars_near));
        assertEquals(View.GONE, view(R.id.timer_layout).getVisibility());

        click(R.id.button_next);
        // Declining the confirm sends no cancel_order.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(stubs.last("cancel_order"));
        click(R.id.button_next);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(oid, awaitRequest("cancel_order").params.getString("id"));
        // After cancel the app returns to the pickup address screen.
        await(AddressFragment.class);
    }

    /** Job 11 and 14, issue 5 item 2: a failed search shows the failed screen; both error texts, line by line; repeat. */
    @Test
    public void failedSearchShowsFailedScreenWithEveryErrorAndRepeats() throws Exception {
        summary();
        comment("Подъезд 2");
        String oid = post();
        // order_card answers with the failed order and two error tags; "geocoding" maps to a
        // string resource, and a tag the app does not know is shown as its own text.
        JSONObject failed = stubs.dispatcher.order(oid).put("status", "error").put("can_cancelled", 0)
                .put("tags", new JSONArray().put("error:geocoding").put("error:Нет машин"));
        stubs.failNext("order_card", 200, failed.toString());
        move(oid, "error", "tag", "geocoding");
        await(OrderFailedFragment.class);
        // Each error comes on its own line, preceded by a newline.
        assertEquals("\n" + s(R.string.error_geocoding) + "\nНет машин",
                OrderHelper.getStatusDescription(activity, OrderManager.getInstance().getOrder()));
        // A failed search shows no rating.
        assertEquals(View.GONE, view(R.id.raiting).getVisibility());

        click(R.id.button_repeat);
        await(OrderFragment.class);
        // Repeat keeps the pickup and the comment of the failed order.
        assertEquals("улица Ленина, 1", text(R.id.order_address_from));
        assertEquals("Подъезд 2", text(R.id.order_comment));
        String next = post();
        // The repeated order gets a new id.
        assertFalse(oid.equals(next));
        assertEquals("Подъезд 2", stubs.last("put_order").params.getJSONObject("client").getString("comment"));
    }

    /** Job 12: markers from order_points, status texts, a sound on each change, the driver's card and call. */
    @Test
    public void driverOnTheWayWaitingAndRidingWithMapSoundAndDriverInfo() throws Exception {
        summary();
        String oid = post();
        // Extra fields go in key and value pairs.
        move(oid, "assigned", "driver", "Иван Петров", "car", "Skoda Octavia", "color", "белый", "number", "А123ВС 77",
                "phone", "+79001112233");
        await(DriverWaitingFragment.class);
        waitText(R.id.order_desc, s(R.string.order_status_description_confirm));
        // Installed before the next status change so that change's sound player is collected.
        hearSounds();
        move(oid, "driving");
        waitText(R.id.order_desc, s(R.string.order_status_description_driving));
        stubs.dispatcher.position(oid, 57.004, 41.003);
        final DriverMapView map = (DriverMapView) view(R.id.order_map);
        waitFor("driver marker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                IGeoPoint driver = marker(map, "driver");
                return driver != null && Math.abs(driver.getLatitude() - 57.004) < 1e-5;
            }
        });
        IGeoPoint client = marker(map, "client");
        // The client marker sits at the order's pickup coordinates.
        assertEquals(OrderManager.getInstance().getOrder().getFromLat(), client.getLatitude(), 1e-5);
        assertEquals(OrderManager.getInstance().getOrder().getFromLon(), client.getLongitude(), 1e-5);
        int sounds = sounds();
        // At least one sound has played since hearSounds.
        assertTrue(sounds > 0);
        move(oid, "waiting");
        waitText(R.id.order_desc, s(R.string.order_status_description_waiting));
        // The change to waiting adds exactly one more sound.
        assertEquals(sounds + 1, sounds());

        click(R.id.button_next);
        await(DriverInfoFragment.class);
        assertEquals("Иван Петров", text(R.id.driver_name));
        assertEquals("Skoda Octavia", text(R.id.driver_car_model));
        assertEquals("А123ВС 77", text(R.id.driver_car_number));
        assertTrue(view(R.id.driver_color_circle).isShown());
        click(R.id.button_call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79990000000", call.getDataString());
        click(R.id.button_next);
        await(DriverWaitingFragment.class);
        move(oid, "transporting");
        waitText(R.id.order_desc, String.format(s(R.string.order_status_description_transporting), "Иван Петров"));
        // Cancel is disabled once the ride is under way.
        assertFalse(view(R.id.button_cancel).isEnabled());
    }

    /** Job 13: times, payment, a star rating (changed once) and its comment, posted by close_order. */
    @Test
    public void completedRideShowsTimesAndPaymentAndPostsRatingWithComment() throws Exception {
        String oid = complete();
        // The payment "450" is shown with the currency letter after it.
        assertEquals("450Р", text(R.id.payment));
        assertTrue(text(R.id.time_filling).matches("\\d\\d:\\d\\d"));
        assertEquals("00:00", text(R.id.time_duration));
        // Before any rating the button reads back; after a tap it reads post_rating.
        assertEquals(s(R.string.back), text(R.id.button_next));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the pulse of the rating set on showing
        view(R.id.driver_rating).setPadding(20, 0, 20, 0); // as a layout with padding gives it
        // The rating changes once, from two stars to four; four is what must be sent.
        tapStar(2);
        tapStar(4);
        assertEquals(s(R.string.post_rating), text(R.id.button_next));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(20, view(R.id.driver_rating).getPaddingLeft()); // back after the taps' pulses
        click(R.id.add_rate_comment);
        await(CommentFragment.class);
        type(R.id.order_comment, "Спасибо");
        click(R.id.button_next);
        await(OrderCompleteFragment.class);
        // The rating survives the trip to the comment screen.
        assertEquals(4, ((StarBar) view(R.id.driver_rating)).getRating());
        click(R.id.button_next);
        // close_order carries the id, the final rating and the comment.
        JSONObject p = awaitRequest("close_order").params;
        assertEquals(oid, p.getString("id"));
        assertEquals(4, p.getInt("rating"));
        assertEquals("Спасибо", p.getString("comment"));
        await(AddressFragment.class);
    }

    /** Job 13, issue 14 find 8: the rating comment screen, recreated by the system (the phone turned), still writes the rating comment. */
    @Test
    public void recreatedRatingCommentScreenWritesTheRatingComment() throws Exception {
        complete();
        click(R.id.add_rate_comment);
        await(CommentFragment.class);
        stubs.failNext("current_orders", 503, null); // no order list: the restored screen stays
        controller.recreate();
        // The recreated activity is a new object, so the field is updated for view lookups to use
        // it.
        activity = controller.get();
        type(R.id.order_comment, "Спасибо");
        click(R.id.button_next);
        // The text goes to the rating comment; the order comment stays empty.
        assertEquals("Спасибо", OrderManager.getInstance().getOrder().getRatingComment());
        assertEquals("", OrderManager.getInstance().getOrder().getComment());
    }

    /** Job 14: a ride that fails on the way can be rated with a comment; repeating posts both and goes back to the summary. */
    @Test
    public void failedRideIsRatedAndRepeated() throws Exception {
        summary();
        String oid = post();
        move(oid, "driving");
        await(DriverWaitingFragment.class);
        move(oid, "failed");
        await(OrderFailedFragment.class);
        // A ride that fails after the driver started shows the rating, unlike a failed search.
        assertEquals(View.VISIBLE, view(R.id.raiting).getVisibility());
        // The comment button stays disabled until a star is chosen.
        assertFalse(view(R.id.add_rate_comment).isEnabled());
        tapStar(3);
        assertTrue(view(R.id.add_rate_comment).isEnabled());
        assertEquals(s(R.string.post_rating), text(R.id.button_next));
        click(R.id.add_rate_comment);
        await(CommentFragment.class);
        type(R.id.order_comment, "Водитель не приехал");
        click(R.id.button_next);
        await(OrderFailedFragment.class);
        click(R.id.button_repeat);
        await(OrderFragment.class);
        assertEquals("улица Ленина, 1", text(R.id.order_address_from));
        // close_order goes out with repeat, after the summary is shown.
        JSONObject p = awaitRequest("close_order").params;
        assertEquals(oid, p.getString("id"));
        assertEquals(3, p.getInt("rating"));
        assertEquals("Водитель не приехал", p.getString("comment"));
    }

    /** put_order's error answer (ORDER_EXISTS) and the order error codes of long-polling show their texts. */
    @Test
    public void orderErrorsShowTheirTexts() throws Exception {
        summary();
        String oid = post();
        // The order is made cancelled through order_card and an order_change event, which returns
        // the app to the pickup screen.
        JSONObject gone = stubs.dispatcher.order(oid).put("status", "cancelled");
        stubs.failNext("order_card", 200, gone.toString());
        stubs.dispatcher.push(stubs.api.cid("79001112233"), new JSONObject().put("type", "order_change").put("oid", oid));
        await(AddressFragment.class);
        pickup();
        click(R.id.button_next);
        awaitRequest("put_order");
        waitFor("toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return s(R.string.order_exists).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // On that error the app stays on the summary.
        assertTrue(current() instanceof OrderFragment);
        String[] codes = {"BROKEN_CLIENT_NAME", "BROKEN_CLIENT_PHONE", "BROKEN_FROM_TO", "BROKEN_BOOKING_TIME",
                "BROKEN_REQUIREMENTS", "BROKEN_TARIFFS", "BROKEN_CATEGORIES", "ORDER_EXISTS"};
        int[] texts = {R.string.broken_client_name, R.string.broken_client_phone, R.string.broken_from_to,
                R.string.broken_booking_time, R.string.broken_requirements, R.string.broken_tariffs,
                R.string.broken_categories, R.string.order_exists};
        for (int i = 0; i < codes.length; i++) {
            final String expected = s(texts[i]);
            // Comparing counts needs a new toast, since ORDER_EXISTS shows the same text as the
            // answer above.
            final int shown = ShadowToast.shownToastCount();
            stubs.dispatcher.httpError(stubs.api.cid("79001112233"), codes[i]);
            waitFor(codes[i], new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.shownToastCount() > shown && expected.equals(ShadowToast.getTextOfLatestToast());
                }
            });
        }
    }

    /** Signs in, then takes the pickup from a location fix at улица Ленина, 1: the summary shows. */
    private void summary() {
        launch();
        // The network provider is enabled before sign-in so the pickup screen can take the
        // simulated fix.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        signIn("Анна", "9001112233");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(57.0);
        fix.setLongitude(41.0);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pickup();
    }

    /** Orders and rides to the end; returns the order's id once the completion screen shows it. */
    private String complete() throws Exception {
        summary();
        String oid = post();
        move(oid, "transporting");
        await(DriverWaitingFragment.class);
        move(oid, "complete", "payment", "450");
        await(OrderCompleteFragment.class);
        return oid;
    }

    private void pickup() {
        waitFor("pickup address", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the pickup field holds the fix's address before confirming it.
                return text(R.id.address).contains("улица Ленина, 1");
            }
        });
        click(R.id.button_next);
        await(OrderFragment.class);
    }

    /** Orders from the summary; returns the new order's id once the car search shows it. */
    private String post() {
        click(R.id.button_next);
        await(SearchCarFragment.class);
        waitText(R.id.order_status_desc, s(R.string.order_status_description_request));
        return stubs.dispatcher.lastOrderId();
    }

    private void comment(String comment) {
        click(R.id.order_comment);
        await(CommentFragment.class);
        type(R.id.order_comment, comment);
        click(R.id.button_next);
        await(OrderFragment.class);
    }

    private void move(String oid, String status, String... extra) throws Exception {
        Map<String, String> map = new HashMap<>();
        // extra must have an even length; an odd count reads past its end and throws.
        for (int i = 0; i < extra.length; i += 2) {
            map.put(extra[i], extra[i + 1]);
        }
        stubs.dispatcher.move(oid, status, map);
    }

    /** Clicks the list row whose address is the description, once it shows. */
    private void pick(final String description) {
        final ListView list = (ListView) view(R.id.address_list);
        final int[] row = {-1};
        waitFor("row " + description, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter may still be null before suggestions arrive; with several matching
                // rows the last one wins.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    if (((AddressItem) list.getAdapter().getItem(i)).getAddress().description.equals(description)) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        // getView builds the row, and the click passes its index as both position and id.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        Host.run(50);
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.run(50);
    }

    /** Touches the middle of the n-th star. */
    private void tapStar(int n) {
        StarBar bar = (StarBar) view(R.id.driver_rating);
        // The bar's inner width is split into five equal stars and x lands in the middle of star
        // n; with width 200 and padding 20 each side, star 2 gives 20 + 160 × 1.5 / 5 = 68.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (n - 0.5f) / 5;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, with y 5 near the top of the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        Host.run(50);
    }

    private static IGeoPoint marker(DriverMapView map, String title) {
        // Returns the first marker with the title across all icon overlays, or null when none has
        // it.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) {
                ItemizedIconOverlay<?> icons = (ItemizedIconOverlay<?>) overlay;
                for (int i = 0; i < icons.size(); i++) {
                    if (title.equals(icons.getItem(i).getTitle())) {
                        return icons.getItem(i).getPoint();
                    }
                }
            }
        }
        return null;
    }

    /** Sounds started so far (the ringtone's media players). */
    private int sounds() {
        int n = 0;
        for (ShadowMediaPlayer player : players) {
            // Only players that were started with the default notification sound count.
            n += player.getState() == ShadowMediaPlayer.State.STARTED
                    && player.getSourceUri().equals(Settings.System.DEFAULT_NOTIFICATION_URI) ? 1 : 0;
        }
        return n;
    }

    private void hearSounds() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Ring and notification volumes are set above zero before sounds are expected.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every media source reports 500 ms of length and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    private void waitText(final int id, final String expected) {
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view may not exist until the screen changes; text() alone would assert and
                // end the wait with a failure.
                return activity.findViewById(id) != null && expected.equals(text(id));
            }
        });
    }

    private String s(int id) {
        return activity.getString(id);
    }
}
