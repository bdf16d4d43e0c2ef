/*
 * Tests the sliding about panel, which opens and closes by drag and by taps on the slider button,
 * and the links it and SupportActivity open. They also cover re-registration from the panel for a
 * signed-in user and the Dialogs helpers. Each test first reaches RegisterFragment or signs in
 * through the AppTest helpers. assertOpen checks the panel's position and the slider icon's
 * colour, and drag feeds a synthetic vertical gesture to the sliding layout.
 */
package ru.mellelia.android.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import ru.mellelia.android.client.ui.activity.SupportActivity;
import ru.mellelia.android.client.ui.fragments.RegisterFragment;
import ru.mellelia.android.client.utils.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the about panel, AboutFragment, SupportActivity and the Dialogs helpers. */
public class AboutPanelTest extends AppTest {

    @Test
    public void panelOpensAndClosesAndShowsItsLinks() throws Exception {
        launch();
        await(RegisterFragment.class);
        assertOpen(false);
        // A negative dy drags upwards, so dragging the slider button up by 200 pixels pulls the
        // panel open. The later positive drag on the panel itself pushes it closed.
        drag(R.id.slide_button, -200);
        assertOpen(true);
        assertEquals("Версия " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                text(R.id.app_version));
        assertFalse("no cid: no re-registration", view(R.id.registration).isShown());
        assertFalse(view(R.id.activation_codes).isShown());
        drag(R.id.about_fragment, 200);
        assertOpen(false);
        click(R.id.slide_button);
        // Lets the open animation end; assertOpen reads the panel's final top.
        Host.run(500);
        assertOpen(true);

        click(R.id.app_site);
        assertView(shadowOf(activity).getNextStartedActivity(), "https://cab-service.example/");
        click(R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), help.getComponent().getClassName());
        // Robolectric only records started activities, so SupportActivity is built by hand from
        // the captured intent to test its own links.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, help).setup().get();
        // Links and URL suffixes are paired by index. Each click records exactly one VIEW intent,
        // which getNextStartedActivity then consumes.
        int[] links = {R.id.tariffs, R.id.support, R.id.app_politics, R.id.app_license};
        String[] urls = {"tariffs", "support", "privacy", "license"};
        for (int i = 0; i < links.length; i++) {
            assertTrue(support.findViewById(links[i]).performClick());
            assertView(shadowOf(support).getNextStartedActivity(), "https://cab-service.example/" + urls[i]);
        }
        click(R.id.slide_button);
        Host.run(500);
        assertOpen(false);
    }

    @Test
    public void reRegistrationFromThePanel() {
        signIn("Дина", "9004445566");
        click(R.id.slide_button);
        Host.run(500);
        assertOpen(true);
        assertTrue(view(R.id.registration).isShown());
        click(R.id.registration);
        await(RegisterFragment.class);
        Host.run(500);
        assertOpen(false);
        assertEquals("+7 (900) 444-55-66", text(R.id.user_phone));
    }

    @Test
    public void dialogsHelpers() {
        launch();
        await(RegisterFragment.class);
        Dialogs.sendSupport(activity);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // inner intent is the one checked.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@company.example", mail.getDataString());
        Dialogs.shareApp(activity);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline. The original info is kept so it can
        // be restored to bring the device back online.
        shadowOf(cm).setActiveNetworkInfo(null);
        final int[] runs = {0};
        Dialogs.viewBadConnection(activity, () -> runs[0]++);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Нет соединения", shadowOf(dialog).getTitle().toString());
        Dialogs.viewBadConnection(activity, () -> runs[0] += 10);
        assertSame("one dialog at a time", dialog, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Trace: runs is still 0 after 7 s offline. After going online and 3 more seconds it is 1,
        // so the first callback ran once and the second call's +10 callback never ran.
        assertEquals("offline: not run", 0, runs[0]);
        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, runs[0]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal that follows the positive click go through before the dialog and the
        // Settings intent are checked.
        Host.run(50);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    private void assertOpen(boolean open) {
        View layout = view(R.id.sliding_panel), panel = view(R.id.about_fragment);
        // Open means the panel's bottom sits on the layout's bottom; closed means its top sits on
        // it. E.g. with a layout 800 high and a panel 300 high: open 500, closed 800.
        assertEquals(open ? layout.getHeight() - panel.getHeight() : layout.getHeight(), panel.getTop());
        GradientDrawable icon = (GradientDrawable) ((ImageButton) view(R.id.slide_button)).getDrawable();
        assertEquals("slider icon", open ? 0xFFFFB300 : 0xFF757575, icon.getColor().getDefaultColor());
    }

    /** Drags vertically from the middle of a view by dy pixels, in steps, and lets the panel settle. */
    private void drag(int id, int dy) {
        View layout = view(R.id.sliding_panel), from = view(id);
        int[] l = new int[2], v = new int[2];
        layout.getLocationInWindow(l);
        from.getLocationInWindow(v);
        // Events go to the layout, so the touch point is the centre of the source view in the
        // layout's own coordinates: the window positions are subtracted, then half the view's size
        // is added.
        float x = v[0] - l[0] + from.getWidth() / 2f, y = v[1] - l[1] + from.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each a tenth of dy further. For dy -200 the finger reaches
            // y-20, y-40 and so on up to y-200 at t+200, then lifts at t+220.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
        Host.run(500);
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
