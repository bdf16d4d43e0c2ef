/*
 * Static helpers for user-facing prompts: an alert that sends the user to location settings, an
 * alert about a lost connection that sends them to system settings, an email chooser for support
 * and a share chooser for the app. Each alert is kept in a static field, so a call made while that
 * alert is still showing does nothing. When the connection alert is given a command, it polls
 * Network.isConnected every three seconds on a Handler and runs the command once the device is
 * connected.
 */
package ru.mellelia.android.client.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Command;

public class Dialogs {
    /**
     * Held so the button listeners can dismiss the dialog and so later calls can see whether it is
     * still showing.
     */
    private static AlertDialog gpsEnabledDialog;
    private static AlertDialog badConnectionDialog;

    /**
     * Milliseconds between connectivity checks; the first check also comes this long after the
     * alert appears.
     */
    private static final int BAD_CONNECTION_DELAY = 3 * 1000;

    /**
     * synchronized on the class, so the null-or-hidden check and the creation of the dialog cannot
     * interleave between two callers.
     */
    public static synchronized void viewGpsEnabled(final Context context) {
        if (gpsEnabledDialog == null || !gpsEnabledDialog.isShowing()) {
            gpsEnabledDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.location_dialog_title))
                    .setMessage(context.getString(R.string.loocation_dialog_message))
                    .setPositiveButton(context.getString(R.string.loocation_dialog_positive_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            gpsEnabledDialog.dismiss();
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            gpsEnabledDialog.dismiss();
                        }
                    })
                    .create();

            gpsEnabledDialog.show();
        }
    }

    public static synchronized void viewBadConnection(final Context context, final Command command) {
        if (badConnectionDialog == null || !badConnectionDialog.isShowing()) {
            badConnectionDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.bad_connection_dialog_title))
                    .setMessage(context.getString(R.string.bad_connection_dialog_message))
                    .setPositiveButton(context.getString(R.string.bad_connection_dialog_positive_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            badConnectionDialog.dismiss();
                            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            badConnectionDialog.dismiss();
                        }
                    })
                    .create();

            badConnectionDialog.show();
            // Polling is tied to the command, not to the dialog: it starts regardless of which
            // button, if any, the user presses.
            if (command != null) {
                // new Handler() uses the calling thread's Looper, so this must run on a thread
                // that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkInetAndStartCommand(context, command);
                    }
                }, BAD_CONNECTION_DELAY);
            }
        }
    }

    public static void sendSupport(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("mailto:support@company.example"));
        // If no app can handle the chooser, a short toast tells the user instead of letting the
        // exception escape.
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.email_clients_not_present), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a plain-text share with a fixed subject and a message containing a store link, through
     * a chooser.
     */
    public static void shareApp(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "НАУТАКСИ lite");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Ваш друг рекомендует заказывать такси в НАУТАКСИ lite\n" +
                "https://play.google.com/store/apps/details?id=ru.mellelia.android.client.vezettaxi");
        context.startActivity(Intent.createChooser(sendIntent, "Поделиться"));
    }


    // Retries until the network is back, then runs the command
    private static void checkInetAndStartCommand(final Context context, final Command command) {
        if (command == null) return;
        // Each pass either runs the command or posts itself again after the delay, so checks
        // repeat without limit, and without deepening the stack, until a connection is seen.
        if (Network.isConnected(context)) command.execute();
        else new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkInetAndStartCommand(context, command);
            }
        }, BAD_CONNECTION_DELAY);
    }
}
