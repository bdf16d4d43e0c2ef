/*
 * Tests activation codes: the list with swipe-to-delete confirmed in a dialog, adding a code
 * (rejected, accepted, and accepted with no event), and codes sent with an order. withCodes signs
 * in, activates codes straight on the stub API and pushes an "activation" event, then waits for
 * the app to refetch its options. idOf maps a code to the id the app holds in OrderManager.
 * assertRow checks one RecyclerView row's texts and icon, and swipeLeft produces the gesture that
 * opens the delete dialog.
 */
package ru.mellelia.android.client;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.mellelia.android.client.api.beans.OrderActivation;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.ActivationsFragment;
import ru.mellelia.android.client.ui.fragments.AddActivationFragment;
import ru.mellelia.android.client.ui.fragments.OrderFragment;
import ru.mellelia.android.client.ui.fragments.SearchCarFragment;
import ru.mellelia.android.client.ui.fragments.SelectActivationsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: activation codes. */
public class ActivationCodesTest extends AppTest {


    /** Issue 5 item 1: corporate cash and non-cash codes get their own titles and icons. */
    @Test
    public void theListShowsEachCodeAndASwipeLeftDropsOne() throws Exception {
        withCodes("2024-25", "2024-10", "100-1");
        activity.activationCodes();
        await(ActivationsFragment.class);
        RecyclerView list = (RecyclerView) view(R.id.activations_list);
        assertRow(list, 0, R.string.act_type_corp_noncash, "ООО «Ромашка», безналичный расчёт", "25", R.drawable.ic_act_corp_noncash);
        assertRow(list, 1, R.string.act_type_corp_cash, "ООО «Ромашка», оплата наличными", "10", R.drawable.ic_act_corp_cash);
        assertRow(list, 2, R.string.act_type_service, "Скидка 100 ₽ на поездку", "1", R.drawable.ic_act_service);
        // a swipe cancelled in the dialog keeps the code
        swipeLeft(list, 1);
        // Cancelling the dialog must leave all three rows and send no drop request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(300);
        assertEquals(3, list.getChildCount());
        assertNull(stubs.last("drop_activation"));
        swipeLeft(list, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The drop request must carry the app's own id for the swiped code, not the code text.
        assertEquals(idOf("2024-10"), awaitRequest("drop_activation").params.getString("id"));
        // Waits both for the row to go and for the latest dialog to close.
        waitFor("list of 2", () -> list.getChildCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // After the drop, the service code moves up into row 1.
        assertRow(list, 1, R.string.act_type_service, "Скидка 100 ₽ на поездку", "1", R.drawable.ic_act_service);
    }

    @Test
    public void aCodeIsAddedByItsEventAWrongOneShowsTheErrorNoAnswerTimesOut() throws Exception {
        withCodes();
        activity.activationCodes();
        await(ActivationsFragment.class);
        click(R.id.button_next);
        await(AddActivationFragment.class);
        type(R.id.activation_code, "999-9");
        click(R.id.button_next);
        waitFor("error", () -> activity.getString(R.string.error_broken_code).equals(ShadowToast.getTextOfLatestToast()));
        // The rejected code was still sent exactly as typed.
        assertEquals("999-9", stubs.last("activate").params.getString("code"));
        // Typed with a space instead of the dash, the code still ends up listed as the corporate
        // non-cash code.
        type(R.id.activation_code, "2024 25");
        click(R.id.button_next);
        await(ActivationsFragment.class);
        RecyclerView list = (RecyclerView) view(R.id.activations_list);
        waitFor("the new code listed", () -> list.getChildCount() == 1);
        assertRow(list, 0, R.string.act_type_corp_noncash, "ООО «Ромашка», безналичный расчёт", "25", R.drawable.ic_act_corp_noncash);
        // the service takes the code, but no event comes: after 30 s the app gives up
        click(R.id.button_next);
        await(AddActivationFragment.class);
        // The next activate call succeeds with an ok status, but no event follows, so the app
        // waits for one that never comes.
        stubs.failNext("activate", 200, "{\"status\":\"ok\"}");
        type(R.id.activation_code, "100-1");
        click(R.id.button_next);
        // The progress view hiding marks the end of the request round trip.
        waitFor("answer", () -> view(R.id.api_progress).getVisibility() != View.VISIBLE);
        assertEquals(activity.getString(R.string.error_broken_code), ShadowToast.getTextOfLatestToast());
        // Moves the main looper's clock 30 s ahead, so the pending timeout fires and shows its
        // error and closes the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(activity.getString(R.string.send_api_data_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void codesPickedForTheOrderGoWithIt() throws Exception {
        // Three codes exist, but the selection list below shows only two rows, and "10-10" is sent
        // without being tapped.
        withCodes("10-10", "2024-25", "100-1");
        // a fixed pickup code (auto) puts the order's pickup at its address: order creation opens the summary
        activity.activationCodes();
        await(ActivationsFragment.class);
        activity.onBackPressed();
        await(OrderFragment.class);
        // listeners comes from AppTest; zero means the screen just left no longer listens.
        assertEquals(0, listeners(ActivationsFragment.class)); // issue 14 finds 21, 22: screens left stop listening
        click(R.id.button_next);
        await(SelectActivationsFragment.class);
        activity.onBackPressed();
        await(OrderFragment.class);
        assertEquals(0, listeners(SelectActivationsFragment.class));
        click(R.id.button_next);
        await(SelectActivationsFragment.class);
        RecyclerView list = (RecyclerView) view(R.id.activations_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Скидка 100 ₽ на поездку", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
        // Tapping a row's logo selects that code for the order.
        list.getChildAt(1).findViewById(R.id.activation_logo).performClick();
        click(R.id.button_next);
        await(SearchCarFragment.class);
        JSONArray sent = stubs.last("put_order").params.getJSONArray("activations");
        // Trace: "10-10" goes on its own and "100-1" was tapped, so the ids sent are [id of 10-10,
        // id of 100-1]; the untapped "2024-25" is left out.
        assertEquals(new JSONArray().put(idOf("10-10")).put(idOf("100-1")).toString(), sent.toString());
        // The dispatcher stub must have stored the same list for the order it created last.
        assertEquals(sent.toString(), stubs.dispatcher.order(stubs.dispatcher.lastOrderId()).getJSONArray("activations").toString());
    }

    /** Signs in; the service holds these codes and tells the app so by an event. */
    private void withCodes(String... codes) throws Exception {
        signIn("Анна", "9001112233");
        // The stub identifies the client by the full number with a leading 7.
        int cid = stubs.api.cid("79001112233");
        for (String code : codes) {
            // A null result from activate is taken as success here, so any error fails the setup
            // at once.
            assertNull(stubs.api.activate(cid, code));
        }
        // The event is pushed only once the app's long-poll listener for this cid is waiting, so
        // the push reaches it.
        waitFor("long-poll", () -> stubs.events.awaitListener(cid, 0));
        stubs.dispatcher.push(cid, new JSONObject().put("type", "activation"));
        // Setup is ready when the app holds as many codes as were activated and exactly two
        // options requests have been made. With no codes this waits on the request count alone.
        waitFor("options", () -> OrderManager.getInstance().getOptions().getActivations().size() == codes.length
                && stubs.requests("options").size() == 2);
    }

    private String idOf(String code) {
        for (OrderActivation a : OrderManager.getInstance().getOptions().getActivations()) {
            if (a.getCode().equals(code)) {
                return a.getId();
            }
        }
        // Null when the app holds no code with this text.
        return null;
    }

    private void assertRow(RecyclerView list, int row, int title, String description, String count, int logo) {
        View v = list.getChildAt(row);
        assertEquals(activity.getString(title), ((TextView) v.findViewById(R.id.title)).getText().toString());
        assertEquals(description, ((TextView) v.findViewById(R.id.description)).getText().toString());
        assertEquals(activity.getString(R.string.act_count, count), ((TextView) v.findViewById(R.id.count)).getText().toString());
        // getDrawable returns a new object on each call, but loads of the same resource share one
        // ConstantState, so comparing states identifies the icon.
        assertSame(activity.getResources().getDrawable(logo).getConstantState(),
                ((ImageView) v.findViewById(R.id.activation_logo)).getDrawable().getConstantState());
    }

    /** Drags the row leftwards across the list with the finger, as ItemTouchHelper reads it. */
    private void swipeLeft(RecyclerView list, int row) {
        View v = list.getChildAt(row);
        // The finger starts 10 pixels inside the row's right edge, at its vertical middle.
        float x = v.getRight() - 10, y = v.getTop() + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Running the host between moves advances the clock, so each move gets a later event
            // time and ItemTouchHelper sees a real drag speed.
            Host.run(10);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - i * v.getWidth() / 10f, y, 0));
        }
        // Lifts a full row width to the left of the start, past any swipe threshold; then waits
        // for the confirmation dialog.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - v.getWidth(), y, 0));
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
