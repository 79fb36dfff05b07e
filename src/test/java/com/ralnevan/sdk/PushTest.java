/*
 * Delivers push payloads to the SDK as broadcasts, then checks what the notification manager
 * shows, which feedback keys reach the app and which metrics rows are stored. Every test uses one
 * payload builder and varies only the action type. The title and text carry HTML tags and an
 * entity, so the tests can see them removed. Notification preferences, the default-notification
 * switch and the disable/enable calls each change what a delivery shows. Tapping a shown
 * notification must start the expected activity with the expected flags and the notification id.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralnevan.sdk.api.NotificationsPreference;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.c2dm.GoogleCloudConstants;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** J4 push, J5 tap and J8 notification switches. */
public class PushTest extends Host {

    private static Bundle push(String type) {
        Bundle extras = new Bundle();
        extras.putString(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE, "<b>Big</b> sale &amp; more");
        extras.putString(Constants.RalnevanNotificationsExtra.NOTIFICATION_CONTENT, "Today <i>only</i>");
        extras.putString(Constants.RalnevanNotificationsExtra.NOTIF_ID, "n1");
        extras.putString(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE, type);
        return extras;
    }

    /** Delivers the push as Google's service does; returns the notifications shown so far. */
    private static List<Notification> deliver(Bundle push) throws Exception {
        // setPackage limits the broadcast to the app's own receivers. settle then waits for the
        // SDK's worker threads and runs the main looper, so the notification is posted before
        // shown() reads it.
        app().sendBroadcast(new Intent(GoogleCloudConstants.Intent.C2DM_INTENT).setPackage(app().getPackageName()).putExtras(push));
        settle();
        return shown();
    }

    private static List<Notification> shown() {
        // Returns every notification still active, not only the latest, so callers that deliver
        // twice see a growing list unless it is cancelled.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushShowsNotificationWithoutHtmlAndWithPreferences() throws Exception {
        // The preferences are set before delivery so the built notification uses them: sound sets
        // the DEFAULT_SOUND bit, the pattern {0, 200, 100} becomes notification.vibrate, and the
        // first lights entry, 0xff00ff00, becomes ledARGB.
        NotificationsPreference.setSoundEnabled(app(), true);
        NotificationsPreference.setVibrateEnabled(app(), true);
        NotificationsPreference.setVibrationPattern(app(), new long[] {0, 200, 100});
        NotificationsPreference.setLightsEnabled(app(), true);
        NotificationsPreference.setLights(app(), new int[] {0xff00ff00, 100, 200});

        List<Notification> shown = deliver(push("com.ralnevan.sdk.DEFAULT_NOTIF"));

        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        // "<b>Big</b> sale &amp; more" must arrive as "Big sale & more": the tags are dropped and
        // the entity is decoded.
        assertEquals("Big sale & more", shadowOf(notification).getContentTitle().toString());
        assertEquals("Today only", shadowOf(notification).getContentText().toString());
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        assertArrayEquals(new long[] {0, 200, 100}, notification.vibrate);
        assertEquals(0xff00ff00, notification.ledARGB);
        // Without registration the only feedback is SDK_MSG_RCVD, and one SN_ACK row and one
        // SN_DISP row record the receipt and the display.
        assertEquals(Collections.singletonList(Constants.Feedback.SDK_MSG_RCVD), feedback());
        assertEquals(1, rows("metrics", "SN_ACK"));
        assertEquals(1, rows("metrics", "SN_DISP"));
    }

    @Test
    public void richPushOrDisabledDefaultNotificationShowsNone() throws Exception {
        // A rich action type shows nothing yet still sends SDK_MSG_RCVD. Once the default
        // notification is turned off, a default-type push shows nothing either.
        assertEquals(0, deliver(push("com.ralnevan.sdk.RICH_NOTIF")).size());
        assertEquals(Collections.singletonList(Constants.Feedback.SDK_MSG_RCVD), feedback());

        RalnevanSDK.enableDefaultNotification(app(), false);
        assertEquals(0, deliver(push("com.ralnevan.sdk.DEFAULT_NOTIF")).size());
    }

    @Test
    public void switchesChangeWhatIsShownAndAreRecorded() throws Exception {
        register();
        RalnevanSDK.disableNotification(app());
        settle();
        assertEquals(0, deliver(push("com.ralnevan.sdk.DEFAULT_NOTIF")).size());
        // The feedback holds only SDK_REGISTERED, so a push that arrives while notifications are
        // disabled sends no SDK_MSG_RCVD.
        assertEquals(Collections.singletonList(Constants.Feedback.SDK_REGISTERED), feedback());
        assertEquals(1, rows("metrics", "OS_NOTIF_DISABLED"));

        RalnevanSDK.enableNotification(app());
        settle();
        // After enabling, the same push is shown. Each switch also leaves its own metrics row.
        assertEquals(1, deliver(push("com.ralnevan.sdk.DEFAULT_NOTIF")).size());
        assertEquals(1, rows("metrics", "OS_NOTIF_ENABLED"));
    }

    @Test
    public void tapStartsTheNamedOrLaunchActivityWithItsFlags() throws Exception {
        // The launcher activity is registered with a MAIN/LAUNCHER filter, so a push that names no
        // activity resolves its tap to it.
        ComponentName launcher = new ComponentName(app(), "com.ralnevan.sdk.LaunchActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, main);

        // Sending the content intent acts as the tap. The started activity must carry
        // NEW_TASK|CLEAR_TOP and the push's NOTIF_ID, n1.
        deliver(push("com.ralnevan.sdk.DEFAULT_NOTIF")).get(0).contentIntent.send();
        settle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertEquals("n1", started.getStringExtra(Constants.RalnevanNotificationsExtra.NOTIF_ID));

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll empties the list first, so shown().get(0) is the notification from this direct
        // call, which names Activity and passes NEW_TASK alone. The tap must then start exactly
        // that class with only that flag.
        NotificationsUtility.showNotification(app(), push("com.ralnevan.sdk.DEFAULT_NOTIF"), Intent.FLAG_ACTIVITY_NEW_TASK, Activity.class);
        shown().get(0).contentIntent.send();
        settle();
        started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }
}
