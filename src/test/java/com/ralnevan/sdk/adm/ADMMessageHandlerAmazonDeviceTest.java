/*
 * Starts the SDK on a build where ADM is present and checks that registration goes through ADM
 * instead of GCM: the stored app key is the ADM one, the registration id has ADM's prefix, and the
 * gateway body says type ADM. A message broadcast with ADM's RECEIVE action must then show a
 * notification with its title.
 */
package com.ralnevan.sdk.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.Host;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.api.RalnevanSDK;

import org.junit.Test;

/** On an Amazon device: registration through ADM, and a message shown. Runs with the ADM stand-in present. */
public class ADMMessageHandlerAmazonDeviceTest extends Host {

    @Test
    public void startRegistersThroughAdmAndMessagesAreShown() throws Exception {
        RalnevanSDK.start(app());
        settle();
        runServices();

        String xid = SdkData.getXid(app());
        assertTrue(xid.startsWith("xid-"));
        assertEquals("test-adm-app-key", SdkData.getAppKey(app()));
        assertTrue(SdkData.getRegistrationId(app()).startsWith("amzn1.adm-registration"));
        assertTrue(requests("POST /2.0/users/register ").get(0).contains("\"type\":\"ADM\""));

        // The RECEIVE broadcast reaches the app's receiver, which starts the handler service.
        // settle and then runServices let that service run and post the notification.
        app().sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE, "Hello")
                .putExtra(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE, "com.ralnevan.sdk.DEFAULT_NOTIF"));
        settle();
        runServices();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Hello", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
    }
}
