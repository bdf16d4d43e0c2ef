/*
 * Exercises the app's public helpers one at a time: the prompt dialog with its address history,
 * the typeface helper, sending order options, the service receiver and binder, the mapping of API
 * errors to texts, and per-host cookies in the HTTP client. Most tests launch or sign in through
 * AppTest, call the helper directly and then run the device with Host.run or waitFor.
 * relaunchFailing restarts the activity with one scripted failure of current_orders and returns
 * the latest toast. prompt shows a PromptDialog that records the accepted text, and find walks a
 * view tree depth-first for the first view of a type.
 */
package ru.mellelia.android.client;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;


import ru.mellelia.android.client.api.beans.Category;
import ru.mellelia.android.client.api.beans.OrderOptions;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.helper.ApiHelper;
import ru.mellelia.android.client.api.http.AsyncHttpManager;
import ru.mellelia.android.client.api.http.handler.JsonHttpResponseHandler;
import ru.mellelia.android.client.api.receivers.AppServiceReceiver;
import ru.mellelia.android.client.api.services.AppService;
import ru.mellelia.android.client.api.services.AppServiceBinder;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;
import ru.mellelia.android.client.ui.view.PromptDialog;
import ru.mellelia.android.client.ui.view.TypefaceHelper;
import stubs.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the public helpers offered to callers, each through its use; and the API error rule. */
public class HelpersTest extends AppTest {

    /**
     * The text the HTTP client gives for a 503 failure; the toast shows it when the body offers no
     * usable message.
     */
    private static final String HTTP_503 = "status code: 503, reason phrase: Service Unavailable";


    @Test
    public void promptDialogKeepsTheAcceptedUrlInItsHistory() {
        launch();
        // A one-element array lets the anonymous dialog subclass write the accepted input back to
        // the test.
        final String[] accepted = {null};
        AlertDialog dialog = prompt(accepted);
        // A fresh dialog lists three history rows before anything has been accepted.
        assertEquals(3, find(dialog, ListView.class).getCount());
        find(dialog, EditText.class).setText("HTTP://Test.cab-service.example/client/config");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(20);
        // The callback receives the input exactly as typed, upper case included.
        assertEquals("HTTP://Test.cab-service.example/client/config", accepted[0]);
        assertFalse(dialog.isShowing());
        dialog = prompt(accepted);
        ListView history = find(dialog, ListView.class);
        // Accepting adds one row, making four, and the accepted address sits at row 0 in lower
        // case.
        assertEquals(4, history.getCount());
        assertEquals("http://test.cab-service.example/client/config", history.getItemAtPosition(0));
        // a history row goes into the field; cancel keeps the history as it was
        history.performItemClick(history.getChildAt(1), 1, 1);
        assertEquals("http://debug.config.example/debug/mobile/config.js", find(dialog, EditText.class).getText().toString());
        accepted[0] = null;
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(20);
        assertFalse(dialog.isShowing());
        // Cancel never calls onOkClicked, so accepted stays null.
        assertNull(accepted[0]);
        // A new dialog still lists four rows: only OK adds to the history.
        assertEquals(4, find(prompt(accepted), ListView.class).getCount());
    }

    /** The app ships no font and names none (no layout sets customFont): a path missing from the assets leaves the view as it was. */
    @Test
    public void typefaceHelperLeavesTheViewWhenTheFontIsMissing() {
        launch();
        await(RegisterFragment.class);
        TextView title = (TextView) view(R.id.user_name);
        // Typeface and paint flags are captured to prove the helper changes neither when the asset
        // path does not exist.
        Typeface before = title.getTypeface();
        int flags = title.getPaintFlags();
        TypefaceHelper.setCustomFont(activity, title, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.customFont, "fonts/none.ttf").build());
        assertSame(before, title.getTypeface());
        assertEquals(flags, title.getPaintFlags());
    }

    /** Issue 5 item 5: the service receives the tariffs as their values. */
    @Test
    public void sendOptionsSendsTheTariffValues() throws Exception {
        signIn("Анна", "9001112233");
        // The options object is the order manager's own, so MINIVAN is sent along with the tariffs
        // already present.
        OrderOptions options = OrderManager.getInstance().getOptions();
        options.getTariffs().add(Category.MINIVAN);
        final JSONObject[] answer = {null};
        ApiHelper.getInstance().sendOptions(activity, options, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(int statusCode, Throwable ex, String message) {
                answer[0] = new JSONObject();
            }
        });
        // Either callback sets answer, so the wait also ends on failure; the last assertion then
        // fails on the empty object, which has no status.
        waitFor("answer", () -> answer[0] != null);
        JSONObject sent = stubs.last("put_options").params;
        // Tariffs go out as their string values in list order: standard, comfort, then the added
        // minivan.
        assertEquals(new JSONArray().put("standard").put("comfort").put("minivan").toString(), sent.getJSONArray("tariffs").toString());
        // Empty requirements are sent as the string "{}".
        assertEquals("{}", sent.getString("requirements"));
        assertEquals("ok", answer[0].getString("status"));
    }

    @Test
    public void appServiceReceiverHandsTheStatusToItsListener() {
        Application app = RuntimeEnvironment.getApplication();
        final int[] status = {0};
        // The receiver hands its listener the int status extra of each matching broadcast.
        app.registerReceiver(new AppServiceReceiver(s -> status[0] = s), new IntentFilter(AppServiceReceiver.ACTION_LP_STATUS));
        app.sendBroadcast(new Intent(AppServiceReceiver.ACTION_LP_STATUS).putExtra(AppServiceReceiver.KEY_LP_STATUS, 2));
        Host.run(20);
        assertEquals(2, status[0]);
        // Without the status extra the listener receives -1, as the next assertion checks.
        app.sendBroadcast(new Intent(AppServiceReceiver.ACTION_LP_STATUS));
        Host.run(20);
        assertEquals(-1, status[0]);
    }

    @Test
    public void appServiceBinderGivesTheBoundServiceBack() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
        Intent intent = new Intent(app, AppService.class);
        // The shadow application is told which binder to return for AppService's component; it
        // comes from the created service's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class), service.get().onBind(intent));
        final AppService[] bound = {null};
        assertTrue(app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((AppServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        Host.run(20);
        // getService on the binder returns the very instance the controller created.
        assertSame(service.get(), bound[0]);
        service.destroy();
    }

    /** Rule: ApiHelper.onFailure maps the error body: message -> its text; plain body or other "where" -> no text; where:auth -> registration, cookies gone. */
    @Test
    public void apiErrorsMapToTheirTextsAndAuthLeadsToRegistration() {
        signIn("Анна", "9001112233");
        String url = "http://" + stubs.API_HOST + "/";
        // Signing in leaves a session cookie for the API host.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(url).startsWith("sid="));
        // A JSON body with a message: that message is the toast.
        assertEquals("Сервис на обслуживании", relaunchFailing(503, "{\"status\":\"error\",\"message\":\"Сервис на обслуживании\"}"));
        // no message from the body: the HTTP error's own text shows
        assertEquals(HTTP_503, relaunchFailing(503, "Сервис на обслуживании"));
        // A "where" other than auth drops the body's message even when one is present.
        assertEquals(HTTP_503, relaunchFailing(503, "{\"status\":\"error\",\"where\":\"db\",\"message\":\"Сервис на обслуживании\"}"));
        // "AUTH" in upper case still counts as auth: the app returns to registration and the API
        // host's cookies are removed.
        relaunchFailing(401, "{\"status\":\"error\",\"where\":\"AUTH\"}");
        await(RegisterFragment.class);
        assertNull(android.webkit.CookieManager.getInstance().getCookie(url));
    }

    /** Rule: each request takes the WebView cookies of its own host, even when requests to two hosts are queued at once. */
    @Test
    public void queuedRequestsCarryTheirOwnHostsCookies() {
        launch();
        // One cookie per host; each request has to pick the cookie of its own URL's host.
        android.webkit.CookieManager.getInstance().setCookie(Stubs.API_HOST, "sid=api");
        android.webkit.CookieManager.getInstance().setCookie(Stubs.GEO_HOST, "sid=geo");
        AsyncHttpManager client = new AsyncHttpManager(activity);
        // Both requests are queued before either is answered.
        client.get("https://" + Stubs.API_HOST + "/first", new JsonHttpResponseHandler());
        client.get("https://" + Stubs.GEO_HOST + "/second", new JsonHttpResponseHandler());
        waitFor("both requests", () -> stubs.last("second") != null);
        assertEquals("api", stubs.last("first").cookie("sid"));
        assertEquals("geo", stubs.last("second").cookie("sid"));
    }

    /** Starts the app again (with its cid: orders load first) while current_orders fails so; returns the text shown. */
    private String relaunchFailing(int status, String body) {
        // The running activity is torn down first so only one MainActivity reacts to the failing
        // answer.
        controller.pause().stop().destroy();
        // Only the next current_orders request is answered with this status and body.
        stubs.failNext("current_orders", status, body);
        // Toasts are reset so the returned text comes from this launch alone.
        ShadowToast.reset();
        launch();
        // The wait also ends on the registration screen, the auth case, where there may be no
        // toast to read.
        waitFor("error shown", () -> ShadowToast.getTextOfLatestToast() != null || current() instanceof RegisterFragment);
        return ShadowToast.getTextOfLatestToast();
    }

    private AlertDialog prompt(final String[] accepted) {
        AlertDialog dialog = new PromptDialog(activity, "Конфигурация", "Адрес конфигурации", null) {
            @Override
            public void onOkClicked(String input) {
                accepted[0] = input;
            }
        }.show();
        // Running the device 20 ms shows and lays out the dialog before its views are searched.
        Host.run(20);
        return dialog;
    }

    private static <T extends View> T find(AlertDialog dialog, Class<T> type) {
        // The search starts at the dialog window's decor view.
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a matching group returns at once.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Children are searched in order, and a view that is not a ViewGroup ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Null when no view in the tree is of the type.
        return null;
    }
}
