package com.ralnevan.sdk.api;

import android.content.Context;
import android.os.Build;

import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.Preferences;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.alarm.MetricsIntentService;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.alarm.TagIntentService;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.util.RalnevanProperties;
import com.ralnevan.sdk.wi.AlarmScheduler;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Ralnevan APIs to execute Ralnevan Work-flow or Tasks.
 *
 */
public final class RalnevanSDK {

    private static final String APP_LAST_OPEN = "appLastOpen";
    private static final String TAG = "RalnevanSDK";

    private RalnevanSDK() {
    }

    /**
     * Add custom metrics
     *
     * @param context
     *            Application context
     * @param action
     *            Metric action type
     * @param value
     *            Value
     */
    public static void addMetric(final Context context, final MetricAction action, final String value) {
        // Recording runs on a new thread, so this returns before the metric is stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RalnevanMetricsManager.addMetric(context, action, value);
            }
        }).start();
    }

    /**
     * Add a tag to given context (target).
     *
     * @param context
     *            Application context
     * @param tag
     *            Tag name
     */
    public static void addTag(final Context context, final String tag) {

        // Below API level 8 the call does nothing and the tag is silently dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put("tag", tag);
                    extras.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.ADD_TAG.name());
                    TagQueueManger tagQMgr = new TagQueueManger(context);
                    tagQMgr.add(new TagIntentService(), extras);
                }
            }).start();
        }
    }

    public static Object addTask(final Context context, String task, final Object data) {

        // Only "UPDATE_APPKEY" is acted on; any other task is ignored, and the method always
        // returns null. data must be a String for this task.
        if (task.equals("UPDATE_APPKEY")) {
            new Thread(new Runnable() {
                public void run() {
                    // The current key is saved as the old key before being overwritten, then an
                    // RALNEVAN_UPDATE registration is queued.
                    SdkData.setOldAppKey(context, SdkData.getAppKey(context));
                    SdkData.setAppKey(context,(String) data);
                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());
                    RegistrationQueueManger regQMgr = new RegistrationQueueManger(context);
                    regQMgr.add(new RegistrationIntentService(), extras);
                }
            }).start();
        }
        return null;
    }

    /**
     * Disable notification with current Ralnevan configuration
     *
     * @param context
     *            Application context
     */
    public static void disableNotification(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The disabled metric is recorded only for a registered device whose notifications
                // were on, but the flag is cleared in every case.
                if ((getXidKey(context) != null) && isNotificationEnabled(context)) {
                    RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_DISABLED,
                        ISO8601.toString(new Date()));
                }

                SdkData.enableNotification(context, false);
            }
        }).start();
    }

    /**
     * Enable or disable Ralnevan default notification.
     * Use in combination of {@link #enableNotification(Context)}.
     *
     * @param context
     *            Application context
     * @param enableDefault
     *            Flag to make default notification enable or disable
     */
    public static void enableDefaultNotification(final Context context, boolean enableDefault) {
        SdkData.enableDefaultNotification(context, enableDefault);
    }

    /**
     * Enable notification with current Ralnevan configuration
     *
     * @param context
     *            Application context
     */
    public static void enableNotification(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike disableNotification, the flag is set only when registered and currently
                // disabled, so before an XID exists this call changes nothing.
                if (getXidKey(context) != null && !isNotificationEnabled(context)) {
                    RalnevanMetricsManager.addMetric(context, MetricAction.OS_NOTIF_ENABLED,
                        ISO8601.toString(new Date()));
                    SdkData.enableNotification(context, true);
                }
            }
        }).start();
    }

    /**
     * Get Ralnevan Application Key
     *
     * @param context
     *            Application context
     * @return Ralnevan Application Key
     */
    public static String getAppKey(final Context context) {
        return SdkData.getAppKey(context);
    }

    /**
     * Gets the time of the last application open
     *
     * @param context
     *            Application context
     * @return Timestamp of the last application open
     */
    private static Calendar getAppLastOpen(final Context context) {

        // Returns null if the stored timestamp cannot be parsed; with nothing stored it defaults
        // to the epoch so the first start counts as an open.
        Calendar appLastOpen = null;

        try {
            String sTime = Preferences.getString(context, APP_LAST_OPEN,
                ISO8601.toString(new Date(0)));
            appLastOpen = ISO8601.toCalendar(sTime);

        } catch (ParseException ex) {
        }

        return appLastOpen;
    }

    /**
     * Get Notification Icon.
     *
     * @param context
     *            Application context
     * @return Notification Icon
     */
    @Deprecated
    public static int getNotifIcon(final Context context) {
        return NotificationsPreference.getIcon(context);
    }

    /**
     * Load the xid which was used when the old c2dm was used
     *
     * @param context
     *            Application context
     * @return
     */
    public static String getOldC2dmXID(Context context) {
        return SdkData.getOldXIDForTags(context);
    }

    /**
     * Get Ralnevan Registration ID
     *
     * @param context
     *            Application context
     * @return Ralnevan Registration ID
     */
    public static String getRegistrationId(final Context context) {
        return SdkData.getRegistrationId(context);
    }

    public static String getSdkVerNumber() {
        return SdkData.SDK_VERSION_NAME;
    }

    /**
     * Get Ralnevan Key
     *
     * @param context
     *            Application context
     * @return
     */
    public static String getXidKey(final Context context) {
        return SdkData.getXid(context);
    }

    /**
     * Return Ralnevan default notification status
     *
     * @param context
     *            Application context
     * @return Default notification flag
     */
    public static boolean isDefaultNotificationsEnabled(final Context context) {
        return SdkData.isDefaultNotificationEnabled(context);
    }

    /**
     * Return Ralnevan notification status
     *
     * @param context
     *            Application context
     * @return Notification flag
     */
    public static boolean isNotificationEnabled(final Context context) {
        return SdkData.isNotificationEnabled(context);
    }

    /**
     * Sets the time of the last application open
     *
     * @param context
     *            Application context
     * @param lastAppOpen
     */
    private static void setAppLastOpen(final Context context, final Calendar lastAppOpen) {
        // Only reached from start, which records an open at most once per 15 minutes.
        String sTime = ISO8601.toString(lastAppOpen);
        Preferences.setString(context, APP_LAST_OPEN, sTime);
    }

    /**
     * Set Notification Icon
     *
     * @param id
     *            Sets icon resource
     * @param context
     *            Application context
     */
    @Deprecated
    public static void setNotificationIcon(int id, final Context context) {
        NotificationsPreference.setIcon(context, id);
    }

    /**
     * Start Ralnevan system, loading the properties file
     *
     * @param context
     *            Application context
     */
    public static void start(Context context) {
        start(context, null, null, true);
    }

    /**
     * Start Ralnevan system with credentials
     *
     * @param context
     * @param appKey
     * @param senderId
     */
    public static void start(final Context context, final String appKey, final String senderId) {
        start(context, appKey, senderId, false);
    }

    /**
     * The lock on RalnevanSDK.class serialises concurrent starts, so first-open setup and the
     * app-open check cannot run twice at once.
     */
    private static void start(final Context context, final String appKey, final String senderId, final boolean loadPropertiesFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (RalnevanSDK.class) {
                    RalnevanProperties properties;

                    if (loadPropertiesFile) {
                        properties = RalnevanProperties.load(context);
                        // for debugging
                        Logger.i(TAG, "------- Load file and gcm is " + properties.isEnableGcm());
                    } else {
                        properties = new RalnevanProperties(appKey, senderId);
                        // for debugging
                        Logger.i(TAG, "------- create prop and gcm is " + properties.isEnableGcm());
                    }

                    // Check first open of the application
                    if (SdkData.isAppOpenFirstTime(context)) {
                        // The first-open flag is cleared before initialisation, so a failure
                        // inside initialiseComponents does not make the next start repeat it.
                        SdkData.setAppOpenFirstTime(context, false);
                        // Initialise Ralnevan Component
                        DeliveryChannel.initialiseComponents(context, properties);
                    } else {
                        // A missing registered SDK version on a non-first open is treated as an
                        // install from the older C2DM-based SDK.
                        if (SdkData.getRegisteredSdkVer(context) == null) {
                            Logger.i(TAG, "Upgrade....");
                            upgradeFromC2dmToGcm(context, appKey, senderId, properties);
                        }
                        updateRegistrationData(context);
                    }

                    // Record an app open at most once every 15 minutes
                    Calendar lastOpen = getAppLastOpen(context);
                    Calendar now = Calendar.getInstance();
                    // 900000 ms is 15 minutes; a null lastOpen from an unparsable value means no
                    // open is ever recorded again until it is reset.
                    if ((lastOpen != null) && ((now.getTimeInMillis() - lastOpen
                        .getTimeInMillis()) > 900000L)) {
                        setAppLastOpen(context, now);

                        RalnevanMetricsManager.addMetric(context, MetricAction.APP_OPENED,
                            ISO8601.toString(now));

                        // Alarms are checked here only for an app that has completed its first
                        // open.
                        if (!SdkData.isAppOpenFirstTime(context)) {
                            AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                            // ensures that the alarms are always alive.
                            alarmScheduler.ensureAlive(false);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Remove a tag from the given context (target).
     *
     * @param context
     * @param tag
     */
    public static void unTag(final Context context, final String tag) {
        // Like addTag, does nothing below API level 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put("tag", tag);
                    extras.put("TAG_ACTION_TYPE", TagIntentService.TagActionType.UNTAG.name());
                    TagQueueManger tagQMgr = new TagQueueManger(context);
                    tagQMgr.add(new TagIntentService(), extras);
                }
            }).start();
        }
    }

    /**
     * Queues an RALNEVAN_UPDATE registration only when registered and the OS API level or SDK version
     * changed since the last update, then stores the current pair so it is not repeated.
     */
    public static void updateRegistrationData(final Context context) {
        if (SdkData.getXid(context) != null) {
            if (SdkData.getLastUpdatedOSVer(context) != android.os.Build.VERSION.SDK_INT
                || !SdkData.getLastUpdatedSDKVer(context).equals(SdkData.SDK_VERSION_NAME)) {
                Logger.i(TAG, "Update OS and SDK version.");
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());

                RegistrationQueueManger regQMgr = new RegistrationQueueManger(context);
                regQMgr.add(new RegistrationIntentService(), extras);

                SdkData.setLastUpdatedOSVer(context, android.os.Build.VERSION.SDK_INT);
                SdkData.setLastUpdatedSDKVer(context, SdkData.SDK_VERSION_NAME);
            }
        }
    }

    /**
     * Cancels all alarms and clears pending queues before wiping credentials, so no queued work
     * runs against the old registration.
     */
    private static void upgradeFromC2dmToGcm(Context context, String appKey, String senderId, RalnevanProperties properties) {
        AlarmScheduler alarmScheduler = new AlarmScheduler(context);
        alarmScheduler.cancel(context, new LocationIntentService());
        alarmScheduler.cancel(context, new MetricsIntentService());
        alarmScheduler.cancel(context, new TagIntentService());
        alarmScheduler.cancel(context, new RegistrationIntentService());

        try {
            new RegistrationQueueManger(context).clearQueue();
            RalnevanMetricsManager.removeAllMetrics(context);
            new TagQueueManger(context).clearQueue();
        } catch (Exception ex) {
            Logger.e(TAG, "Error while removing data from the queue.");
        }

        // The old app key and XID are kept for tag migration before being blanked out.
        SdkData.setOldAppKeyForTags(context, SdkData.getAppKey(context));
        SdkData.setOldXIDForTags(context, SdkData.getXid(context));
        SdkData.setAppKey( context, "");
        SdkData.setSenderId(context, "");
        SdkData.setXid(context, "");
        SdkData.setRegistrationId( context, "");

        // Initialise Ralnevan Component
        DeliveryChannel.initialiseComponents(context, properties);
    }
}
