/*
 * Tests choosing addresses: reverse geocoding of the map centre after a location fix and while the
 * map is dragged, and the dialog shown when GPS is off. They also cover street-then-house search,
 * saved addresses and their swipe removal, a failing lookup after leaving the map, and sorting by
 * distance. start launches, sets the location providers and signs in, and fix feeds a network
 * location. enter sets the search text at once and waits through awaitList for the list's adapter
 * to change. rows reads every adapter position, not only the laid-out children.
 */
package ru.mellelia.android.client;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.mellelia.android.client.api.beans.Address;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.AddressFragment;
import ru.mellelia.android.client.ui.fragments.GetAddressFragment;
import ru.mellelia.android.client.ui.fragments.OrderFragment;
import ru.mellelia.android.client.ui.view.MapAddressView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: the pickup address on the map, the address search, saved addresses. */
public class AddressTest extends AppTest {

    @Test
    public void mapCentreIsGeocodedAndWrittenIntoTheOrder() {
        start(true);
        // Before any lookup has resolved, the next button does nothing.
        click(R.id.button_next); // nothing resolved yet: the step stays
        assertTrue(current() instanceof AddressFragment);
        fix(57.0, 41.0043); // 12 m from Ленина 10, 42 m from 7, 61 m from Садовая 6
        waitFor("3 lookups", backs(3)); // fix, then the map centre once the map has moved there
        Host.run(1000);
        assertEquals("57", stubs.last("back").params.optString("lat"));
        assertEquals("улица Ленина, 10", text(R.id.address));
        // Each tap on the address steps to the next candidate, nearer ones first. The farthest is
        // shown with a prefix and its distance, but the order field gets the plain address.
        click(R.id.address); // next candidate
        assertEquals("улица Ленина, 7", text(R.id.address));
        click(R.id.address);
        assertEquals("около Садовая улица, 6 (~61м)", text(R.id.address));
        click(R.id.button_next);
        await(OrderFragment.class);
        assertEquals("Садовая улица, 6", text(R.id.order_address_from));
        Order order = OrderManager.getInstance().getOrder();
        // The tolerance is 1e-4 degrees: the order keeps the map centre's own coordinates.
        assertEquals(57.0, order.getFromLat(), 1e-4); // the map centre, not the house
        assertEquals(41.0043, order.getFromLon(), 1e-4);
    }

    @Test
    public void mapDragGeocodesOnceTheCentreMovedFiveMetres() {
        start(true);
        fix(57.0, 41.0043);
        waitFor("3 lookups", backs(3));
        Host.run(500);
        View map = view(R.id.map_view);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, x, y);
        // While the finger is down the restart button stays hidden; it reappears after the finger
        // lifts.
        assertEquals(View.GONE, view(R.id.location_restart).getVisibility());
        float[] steps = {20, 22, 24, 28}; // about 0.65 m a pixel at zoom 17 here
        // Trace: the first move of 20 px, about 13 m, sends lookup 4. Later moves count from
        // there: +22 is 2 px, 1.3 m, and +24 is 4 px, 2.6 m, so both send nothing. +28 is 8 px,
        // 5.2 m, and crosses 5 m, so lookup 5 goes.
        int[] sent = {4, 4, 4, 5}; // 1.3 m and 2.6 m past the last lookup wait, 5.2 m goes
        for (int i = 0; i < steps.length; i++) {
            touch(map, MotionEvent.ACTION_MOVE, t + 100 * (i + 1), x + steps[i], y);
            Host.run(100);
            assertEquals("after move to +" + steps[i], sent[i], stubs.requests("back").size());
        }
        // The extra move at the same point, later in time, makes the speed at lift-off zero, so no
        // fling carries the map on.
        touch(map, MotionEvent.ACTION_MOVE, t + 950, x + 28, y); // held still: no fling
        touch(map, MotionEvent.ACTION_UP, t + 1000, x + 28, y);
        Host.run(100);
        assertEquals(View.VISIBLE, view(R.id.location_restart).getVisibility());
        waitFor("Ленина 7, 18 m west", () -> text(R.id.address).equals("улица Ленина, 7"));
        click(R.id.location_move); // the map to the address found
        t = SystemClock.uptimeMillis(); // a tap while the map still moves there
        // A tap during the move animation must not bring the restart button back early; it returns
        // only once the map reaches the house's longitude within 1e-5.
        touch(map, MotionEvent.ACTION_DOWN, t, x, y);
        touch(map, MotionEvent.ACTION_UP, t + 50, x, y);
        assertEquals(View.GONE, view(R.id.location_restart).getVisibility());
        waitFor("map at the house", () -> Math.abs(((MapAddressView) view(R.id.map_view)).getMapCenter().getLongitude() - 41.0036) < 1e-5);
        waitFor("the move to end", () -> view(R.id.location_restart).getVisibility() == View.VISIBLE);
    }

    @Test
    public void locationOffShowsTheGpsDialog() throws Exception {
        start(false);
        // With GPS off, start alone has already raised the location dialog.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals(activity.getString(R.string.location_dialog_title), shadowOf(shown).getTitle().toString());
        // performClick returns true only if the button has a click listener.
        assertTrue(shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        Host.run(50);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(shown.isShowing());
    }

    @Test
    public void pickupAndDestinationFoundByStreetAndHouse() {
        start(true);
        click(R.id.choise_location);
        await(GetAddressFragment.class);
        enter("Бродвей"); // no such street
        // A street with no match leaves an adapter with no rows, not a null adapter.
        assertEquals(0, list().getAdapter().getCount());
        enter("ленина");
        assertEquals("ленина", stubs.last("geostreet").params.optString("text"));
        assertEquals(Arrays.asList("улица Ленина"), rows());
        Spanned row = (Spanned) ((TextView) list().getChildAt(0).findViewById(R.id.text)).getText();
        StyleSpan[] bold = row.getSpans(0, row.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The match ignores case: "ленина" was typed, and the bold span covers the street's own
        // "Ленина".
        assertEquals("Ленина", row.subSequence(row.getSpanStart(bold[0]), row.getSpanEnd(bold[0])).toString());
        clickRow(0, true); // the street: its houses
        // The houses request carries the street's id.
        assertEquals("s1", stubs.last("houses").params.optString("id"));
        // The field gets the street plus ", " so the house number can be typed next.
        assertEquals("улица Ленина, ", text(R.id.address));
        assertEquals(Arrays.asList("улица Ленина, 1", "улица Ленина, 2", "улица Ленина, 3", "улица Ленина, 5",
                "улица Ленина, 7", "улица Ленина, 10", "улица Ленина, 12а", "улица Ленина, 14"), rows());
        enter("улица Ленина, 1"); // filters the houses on the phone
        // Every row kept starts with the typed text; houses 2, 3, 5 and 7 drop out.
        assertEquals(Arrays.asList("улица Ленина, 1", "улица Ленина, 10", "улица Ленина, 12а", "улица Ленина, 14"), rows());
        clickRow(2, false);
        await(OrderFragment.class);
        assertEquals("улица Ленина, 12а", text(R.id.order_address_from));
        assertEquals(57.0, OrderManager.getInstance().getOrder().getFromLat(), 1e-4);

        click(R.id.order_address_to);
        await(GetAddressFragment.class);
        // The destination search opens on the address saved by the pickup step.
        assertEquals(Arrays.asList("улица Ленина, 12а"), rows()); // saved by the pickup step
        enter("мира");
        clickRow(0, true);
        clickRow(3, false);
        await(OrderFragment.class);
        assertEquals("проспект Мира, 15", text(R.id.order_address_to));
        // The screen shows the address without the city, while the order keeps the full one.
        assertEquals("Энск, проспект Мира, 15", OrderManager.getInstance().getOrder().getTo());

        click(R.id.order_address_to);
        await(GetAddressFragment.class);
        // A full address that matches exactly one house is resolved without tapping a row.
        enter("Энск, проспект Мира, 21"); // one house: resolved, the button takes it
        click(R.id.button_next);
        await(OrderFragment.class);
        assertEquals("проспект Мира, 21", text(R.id.order_address_to));
    }

    @Test
    public void savedAddressSwipesAway() {
        start(true);
        PreferenceManager.INSTANCE.putAddress(activity, new Address("Энск, Садовая улица, 2", 56.9985, 41.005, null, "ru", "p"));
        PreferenceManager.INSTANCE.putAddress(activity, new Address("Энск, Лесная улица, 11", 57.006, 41.002, null, "ru", "p"));
        click(R.id.choise_location);
        await(GetAddressFragment.class);
        assertEquals(Arrays.asList("Садовая улица, 2", "Лесная улица, 11"), rows()); // by house number
        Host.run(100);
        ListView list = list();
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, t, 20, y);
        touch(list, MotionEvent.ACTION_MOVE, t + 200, 120, y);
        touch(list, MotionEvent.ACTION_MOVE, t + 400, 240, y);
        // A horizontal drag from x 20 to 240 over 600 ms swipes the first row out. It leaves both
        // the list and the saved addresses.
        touch(list, MotionEvent.ACTION_UP, t + 600, 240, y);
        waitFor("the row to go", () -> list().getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Лесная улица, 11"), rows());
        assertEquals("[Энск, Лесная улица, 11]", PreferenceManager.INSTANCE.getAddresses(activity).toString());
    }

    /** A saved street tapped and typed on before its houses arrive. */
    @Test
    public void savedStreetTypedOnBeforeItsHousesArrive() {
        start(true);
        Address street = new Address("Энск, улица Ленина", 57.0, 41.003, null, "ru", "s");
        street.id = "s1"; // the geocoder's id, kept with it
        PreferenceManager.INSTANCE.putAddress(activity, street);
        click(R.id.choise_location);
        await(GetAddressFragment.class);
        Host.run(100);
        // Tapping the saved street starts its houses lookup; the text is set right away, before
        // that answer comes.
        assertTrue(list().performItemClick(list().getChildAt(0), 0, 0));
        ((TextView) view(R.id.address)).setText("улица Ленина, 1");
        awaitList(list().getAdapter()); // the houses
        enter("улица Ленина, 12");
        // The houses arriving late are still filtered by the text typed meanwhile: only 12а starts
        // with "улица Ленина, 12".
        assertEquals(Arrays.asList("улица Ленина, 12а"), rows());
    }

    /** Job 4, issue 14 find 24: a lookup that fails once the user has left the map is dropped, with no more retries. */
    @Test
    public void lookupFailingAfterTheMapWasLeftIsDropped() {
        start(true);
        // The first reverse lookup fails with 500 and shows the geocoding error.
        stubs.failNext("back", 500, null);
        fix(57.0, 41.0043);
        waitFor("the error", () -> activity.getString(R.string.error_geocoding).equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.choise_location); // the retry comes 5 s after the error
        await(GetAddressFragment.class);
        stubs.failNext("back", 500, null);
        int backs = stubs.requests("back").size();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Host.run(300);
        }
        // Across the two 5 s idles exactly one more lookup is sent: the pending retry fires once
        // and fails, and no retry follows since the map was left.
        assertEquals(backs + 1, stubs.requests("back").size());
    }

    /** Issue 5 item 3: houses found are sorted by their distance from the last location. */
    @Test
    public void foundHousesNearerTheLastLocationComeFirst() {
        start(true);
        fix(57.006, 41.0032); // Лесная 17 (41.003) is nearer than 11 (41.002), same latitude
        // Waiting for the reverse lookup makes sure the app has the fix before the search sorts by
        // distance from it.
        awaitRequest("back");
        click(R.id.choise_location);
        await(GetAddressFragment.class);
        enter("Энск, Лесная, 1"); // the geocoder answers 11, 17
        assertEquals("Энск, Лесная, 1", stubs.last("extra").params.optString("text"));
        // At equal latitude, 17 at 41.003 is nearer to 41.0032 than 11 at 41.002, so it comes
        // first.
        assertEquals(Arrays.asList("Лесная улица, 17", "Лесная улица, 11"), rows());
    }

    /** Launches, sets the providers and signs in. */
    private void start(boolean gps) {
        launch();
        // Providers are set before sign-in; with GPS off the sign-in leads to the location dialog.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        signIn("Анна", "9001112233");
    }

    private LocationManager locations() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private void fix(double lat, double lon) {
        // Fixes come from the network provider, which start enables in both cases, so they are
        // delivered even with GPS off.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(location);
    }

    private Callable<Boolean> backs(int count) {
        // At least count lookups, not exactly, so later lookups do not break the wait.
        return () -> stubs.requests("back").size() >= count;
    }

    /** The search field's text set at once, as a paste; waits for the list it brings. */
    private void enter(String text) {
        // The adapter in place now is kept so awaitList can detect its replacement by identity.
        Object before = list().getAdapter();
        ((TextView) view(R.id.address)).setText(text);
        awaitList(before);
    }

    /** Runs the device until the list has a new adapter, and lays it out. */
    private void awaitList(Object before) {
        waitFor("the list", () -> list().getAdapter() != before);
        // Lets the new adapter's rows be laid out, so getChildAt finds them.
        Host.run(100);
    }

    private ListView list() {
        return (ListView) view(R.id.address_list);
    }

    /** The streets the list shows, top to bottom. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        // A null adapter gives an empty list. getView with no recycled view builds each row
        // afresh, so rows off screen are read too.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    /** Taps a row; a street row brings its houses. */
    private void clickRow(int position, boolean street) {
        ListView list = list();
        Object before = list.getAdapter();
        // The position doubles as the item id; true means an item click listener handled it.
        assertTrue(list.performItemClick(list.getChildAt(position), position, position));
        Host.run(50);
        // Only a street row brings a new adapter; a house row ends the step instead.
        if (street) {
            awaitList(before);
        }
    }
}
