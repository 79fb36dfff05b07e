/*
 * Builds the C2DM REGISTER intent addressed to the Google services framework package, carrying a
 * PendingIntent under app and the stored sender id, and starts it as a service.
 */
package com.ralnevan.sdk.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.SdkData;

/**
 * Asks Google's service for a registration id; the answer arrives at C2DMReceiver.
 */
public class C2DMessaging {

    private static final String REGISTER_INTENT = "com.google.android.c2dm.intent.REGISTER";
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    public static void register(Context context) {
        Intent registrationIntent = new Intent(REGISTER_INTENT);
        registrationIntent.setPackage(GSF_PACKAGE);
        // The broadcast PendingIntent lets the receiving service tell which app is asking, through
        // the package that created it.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", SdkData.getSenderId(context));
        context.startService(registrationIntent);
    }
}
