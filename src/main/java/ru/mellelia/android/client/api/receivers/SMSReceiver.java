/*
 * Pulls the digits out of incoming SMS messages that mention an activation code or come from one
 * fixed sender, and puts them in a TextView the caller supplies. Until setViewSmsMessage is called
 * with a non-null view, broadcasts are ignored.
 */
package ru.mellelia.android.client.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.TextView;

public class SMSReceiver extends BroadcastReceiver {
    private TextView viewSmsMessage;

    public void setViewSmsMessage(TextView viewSmsMessage) {
        this.viewSmsMessage = viewSmsMessage;
    }

    public void onReceive(Context context, Intent intent) {
        // With no target view there is nowhere to show a code, so the broadcast is dropped.
        if (viewSmsMessage == null) {
            return;
        }
        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            //---retrieve the SMS message received---
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            for (Object aPdusObj : pdusObj) {
                SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
                String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                String message = currentMessage.getDisplayMessageBody();

                // Both tests ignore case. For each matching message part, \D strips every
                // non-digit, so "Code: 12-34" becomes "1234", and a later match overwrites the
                // text from an earlier one.
                if (message.toLowerCase().contains("код активации") || phoneNumber.equalsIgnoreCase("sms-sender.example")) {
                    viewSmsMessage.setText(message.replaceAll("\\D", ""));
                }
            }
        }
    }
}
