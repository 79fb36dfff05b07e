/*
 * Builds and posts the SDK's default system notification from a push payload bundle, and builds
 * the URL for fetching a user's rich notifications. showNotification reads the title and body,
 * strips HTML from both, and applies the sound, vibration and light settings from
 * NotificationsPreference. It then attaches a broadcast PendingIntent aimed at
 * NotifActionReceiver, posts the notification under a random id and records a display metric.
 */
package com.ralnevan.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.ralnevan.sdk.api.NotificationsPreference;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;

import java.util.UUID;

public final class NotificationsUtility {
	/**
	 * Private, because every method here is static and the class is never instantiated.
	 */
	private NotificationsUtility() {
		
	}

    /**
     * Fetches the URL for retrieving a user's rich notifications;
     * Format:
     * https://sdk.api.ralnevan.com/2.0/rn/{userId}/details?appKey={appKey}
     *
     * @param context
     * @return URL
     */
    public static String getUserRNUrl(Context context) {
        // The URL is the rich-notification base, then the stored xid, then /details, then the app
        // key as the appKey query value; for example, xid X and key K give base +
        // X/details?appKey=K.
        StringBuilder builder = new StringBuilder();
        builder.append(SdkData.url.RICH_NOTIFICATION_DETAILS_URL)
                .append(SdkData.getXid(context)).append("/details")
                .append("?")
                .append("appKey").append("=").append(SdkData.getAppKey(context));

        return builder.toString();
    }

	public static void showNotification(Context context, Bundle extras) {
		// Passes no tap action flags and no activity class, but both still go into the tap intent,
		// as 0 and null.
		showNotification(context, extras, 0, null);
	}
	
    public static void showNotification(final Context context,
            final Bundle extras, final int notifActionFlags,
            final Class<?> notifActionActivity) {
        // If the key is absent, the title stays the empty string; the body below follows the same
        // rule.
        String title = "";
        if (extras.containsKey(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE)) {
            title = extras.getString(Constants.RalnevanNotificationsExtra.NOTIFICATION_TITLE);
        }

        String body = "";
        if (extras.containsKey(Constants.RalnevanNotificationsExtra.NOTIFICATION_CONTENT)) {
            body = extras.getString(Constants.RalnevanNotificationsExtra.NOTIFICATION_CONTENT);
        }

        // Tags are removed first and entities decoded after, so <b>A &amp; B</b> becomes A & B.
        String cleanTitle = stripHtmlTags(title);
        String cleanBody = stripHtmlTags(body);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = NotificationsPreference.getIcon(context);
        long when = System.currentTimeMillis();
        // The ticker text is the cleaned title, and the timestamp is the moment of posting.
        final Notification notification = new Notification(icon, cleanTitle, when);

        if (NotificationsPreference.isSoundEnabled(context)) {
            Integer soundAsset = NotificationsPreference.getSound(context);

            // A null sound resource id uses the system default sound; otherwise the id becomes an
            // android.resource URI inside this app's own package.
            if (soundAsset == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/"
                        + soundAsset);
            }
        }

        if (NotificationsPreference.isVibrateEnabled(context)) {
            long[] pattern = NotificationsPreference.getVibrationPattern(context);

            // A null or empty pattern uses the default vibration instead of a custom one.
            if (pattern == null || pattern.length == 0) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.vibrate = pattern;
            }
        }

        if (NotificationsPreference.isLightsEnabled(context)) {
            // The lights flag is set whatever the config holds; with fewer than three values the
            // default lights are used, otherwise entries 0, 1 and 2 are the ARGB colour, the on
            // time and the off time in milliseconds.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            int[] config = NotificationsPreference.getLights(context);

            if (config == null || config.length < 3) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                notification.ledARGB = config[0];
                notification.ledOnMS = config[1];
                notification.ledOffMS = config[2];
            }
        }

		// Auto-cancel removes the notification from the shade once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(context, NotifActionReceiver.class);
		// The whole push payload is copied so the receiver sees the same extras, and the tap
		// action flags and activity class are added next to them.
		notificationIntent.putExtras(extras);
		notificationIntent.putExtra(Constants.Extra.NOTIF_ACTION_FLAGS,
				notifActionFlags);
		notificationIntent.putExtra(Constants.Extra.NOTIF_ACTION_CLASS,
				notifActionActivity);

		// One random UUID hash serves as both the PendingIntent request code and the notification
		// id, so each push gets its own notification and its own PendingIntent. With flags 0, an
		// equal request code and intent would reuse an earlier PendingIntent together with its old
		// extras.
		final UUID notifUUID = UUID.randomUUID();
		final PendingIntent contentIntent = PendingIntent.getBroadcast(context,
				notifUUID.hashCode(), notificationIntent, 0);

		notification.setLatestEventInfo(context, cleanTitle, cleanBody,
				contentIntent);
		notificationManager.notify(notifUUID.hashCode(), notification);

        // The display metric is recorded after posting, and only when the payload carries a
        // notification id.
        String notifId = extras.getString(Constants.RalnevanNotificationsExtra.NOTIF_ID);
        if (notifId != null)
            RalnevanMetricsManager.addMetric(context, MetricAction.SN_DISP, notifId);
    }

	/**
	 * Removes the HTML tags from a string
	 * 
	 * @param s source string
	 * @return String without html tags.
	 */
	public static String stripHtmlTags(String s) {
		// Null passes through as null and is not turned into an empty string.
		if (s == null)
			return null;
		// The regex removes everything from a < up to the next >; a < with no closing > is left
		// for fromHtml to handle.
		return Html.fromHtml(s.replaceAll("\\<[^>]*>", "")).toString();
	}
}
