/*
 * Starts the stubbed services, then drives MainActivity through create, start and resume, and lets
 * the host run before reading the screen. It prints the visible texts of the window's decor view,
 * found by a depth-first walk in screen and dump. Finally it pauses, stops and destroys the
 * activity and shuts the host down.
 */
package ru.mellelia.android.client;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.mellelia.android.client.ui.activity.MainActivity;
import stubs.Stubs;

/**
 * Starts the app: ClientApp and MainActivity in Robolectric (the app's host) against the
 * stand-ins of stubs/, started with it, and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stubs start before the activity is built, so they are already running when setup()
        // takes MainActivity through onCreate, onStart and onResume.
        Stubs.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the app's queued work, such as its first requests and layout, time to finish
        // before the screen is read.
        Host.run(3000);
        System.out.println("Screen of " + controller.get().getClass().getSimpleName() + ":");
        System.out.println(screen(controller.get().getWindow().getDecorView()));
        controller.pause().stop().destroy();
        Host.shutdown();
    }

    /** The texts the user sees, one line each, top to bottom. */
    public static String screen(View view) {
        StringBuilder sb = new StringBuilder();
        dump(view, sb);
        return sb.toString();
    }

    private static void dump(View view, StringBuilder sb) {
        // A view that is hidden, has a hidden ancestor or is fully clipped is dropped together
        // with its whole subtree, because the return comes before the recursion.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // An empty EditText prints its hint in brackets instead, e.g. an empty field with hint
            // "Phone" gives "EditText: [Phone]". Empty texts without a hint print nothing.
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (text.length() > 0) {
                sb.append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), sb);
            }
        }
    }
}
