/*
 * Names and reads the SDK's persisted state through the inherited Preferences helpers: app key,
 * sender id, registration id, xid, notification switches, location timing and version markers. It
 * also holds the fixed server endpoint paths and timing defaults. DeliveryChannel writes the app
 * key, sender id and registered SDK version before it queues a registration. It also compares the
 * stored registration id to choose between a first registration and an update. Getters return the
 * empty string for app key, sender id and registration id, and null for the xid, the old-key
 * values and the registered SDK version.
 */
package com.ralnevan.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class SdkData extends Preferences {

    /**
     * These strings are the stored preference names, so renaming one loses any value already saved
     * under the old name.
     */
    private static final String ENABLE_SDK_DEF_NOTIF = "ENABLE_SDK_DEF_NOTIF";
    private static final String ENABLE_NOTIF = "ENABLE_NOTIF";
    private static final String XID = "xid";
    private static final String APP_OPENED = "APP_OPENED";
    private static final String APP_KEY = "APP_KEY";
    private static final String REGISTERATION_ID = "REGISTERATION_ID";
    private static final String LAST_UPDATED_OS_VER = "lastUpdatedOSVer";
    private static final String LAST_UPDATED_SDK_VER = "lastUpdatedSDKVer";

    private static final String SENDER_ID = "SENDER_ID";

    private static final String registeredSdkVer = "registeredSdkVer";

    private static final String LOCATION_TIMEOUT = "LOCATION_TIMEOUT";
    private static final String LOCATION_INTERVAL = "LOCATION_INTERVAL";
    private static final String LOC_REPEATING_UPDATE = "locRepeatingUpdate";
    private static final String NOTIF_ICON = "NOTIF_ICON";
    private static final String OLD_XID_FOR_TAGS = "OldXIDForTags";
    private static final String OLD_APPKEY_FOR_TAGS = "OldAppKeyForTags";

    public static final int INTERNAL_ERROR_1001 = 1001;
    public static final int INTERNAL_ERROR_1002 = 1002;

    /**
     * Every endpoint is built on SERVER_URL; the paths that end in a slash expect an id or more
     * path after them, as getUserRNUrl does with the rich-notification base.
     */
    public static class url {
        public static final String SERVER_URL = "https://sdk.api.ralnevan.com";
        public static final String REGISTRATION_URL = SERVER_URL + "/2.0/users/register";
        public static final String UPDATE_URL = SERVER_URL + "/2.0/users/";
        public static final String LOCATION_URL = SERVER_URL + "/2.0/location/";
        public static final String METRICS_URL = SERVER_URL + "/2.0/metrics/user/";
        public static final String TAGGING_URL = SERVER_URL + "/2.0/tags/";
        public static final String RICH_NOTIFICATION_DETAILS_URL = SERVER_URL + "/2.0/rn/";

    }

    public static final String SDK_VERSION_NAME = "2.4.2.2";

    public static final boolean LOGGING = false;
    public static final boolean LOGGING_TO_FILE = false;

    /**
     * Default location update interval: 15 minutes
     */
    public final static long DEFAULT_LOC_INTERVAL = 15 * 60 * 1000;
    /**
     * Default location update timeout: 5 minutes
     */
    public final static long DEFAULT_LOC_TIMEOUT = 5 * 60 * 1000;
    /**
     * Metrics send interval: 20 minutes
     */
    private static final long DEFAULT_METRICS_INTERVAL = 20 * 60 * 1000;
    private static String OLD_APP_KEY = "oldAppKey";
    /**
     * Enables or disables the SDK's default notification display
     */
    public static void enableDefaultNotification(Context con, boolean value) {
        setBoolean(con, ENABLE_SDK_DEF_NOTIF, value);
    }

    /**
     * Enable or disable loc repetitive update
     *
     * @param value
     * @param context
     */

    public static void enableLocRepetitiveUpdate(boolean value, Context context) {
        setBoolean(context, LOC_REPEATING_UPDATE, value);
    }

    /**
     * Enables or disables notifications
     */
    public static void enableNotification(Context con, boolean value) {
        setBoolean(con, ENABLE_NOTIF, value);
    }

    public static String getAppKey(Context con) {
        return getString(con, APP_KEY, "");
    }

    /**
     * ANDROID_ID is read from the secure settings each time and is never stored in these
     * preferences.
     */
    public static String getDeviceId(Context con) {
        return Settings.Secure.getString(con.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static int getLastUpdatedOSVer(Context con) {
        // With nothing stored, this returns the running OS's API level, so a value that was never
        // saved compares equal to the current one.
        return getInt(con, LAST_UPDATED_OS_VER, Build.VERSION.SDK_INT);
    }

    public static String getLastUpdatedSDKVer(Context context) {
        // Defaults to the current SDK_VERSION_NAME, so with no stored value it matches the running
        // SDK.
        return getString(context, LAST_UPDATED_SDK_VER, SDK_VERSION_NAME);
    }

    public static long getLocationInterval(Context con) {
        // The defaults are in milliseconds: 15 * 60 * 1000 = 900,000 for the interval and 5 * 60 *
        // 1000 = 300,000 for the timeout.
        return getLong(con, LOCATION_INTERVAL, DEFAULT_LOC_INTERVAL);
    }

    public static long getLocationTimeOut(Context con) {
        return getLong(con, LOCATION_TIMEOUT, DEFAULT_LOC_TIMEOUT);
    }

    /**
     * Not stored and not configurable: it is always 20 * 60 * 1000 = 1,200,000 ms.
     */
    public static final long getMetricsInterval() {
        return DEFAULT_METRICS_INTERVAL;
    }

    /**
     * This attribute is no longer in use.
     */
    @Deprecated
    public static int getNotifIcon(Context con) {
        // Falls back to the platform's default app icon resource when no icon was saved.
        return getInt(con, NOTIF_ICON, android.R.drawable.sym_def_app_icon);

    }

    public static String getOldAppKey(Context con) {
        // The key comes from getOldAppKeyKey, the same helper setOldAppKey uses, so reads and
        // writes always use one name.
        return getString(con, getOldAppKeyKey(), null);
    }

    private static String getOldAppKeyKey() {
        return OLD_APP_KEY;
    }

    public static String getOldAppKeyForTags(Context con) {
        return getString(con, OLD_APPKEY_FOR_TAGS, null);
    }

    public static String getOldXIDForTags(Context con) {
        return getString(con, OLD_XID_FOR_TAGS, null);
    }

    public static String getRegisteredSdkVer(Context context) {
        return getString(context, registeredSdkVer, null);
    }

    public static String getRegistrationId(Context con) {
        // Returns empty, never the default null. handleOnRegistrationEvent treats null or empty
        // as not yet registered.
        return getString(con, REGISTERATION_ID, "");
    }

    public static String getSenderId(Context con) {
        return getString(con, SENDER_ID, "");
    }

    public static String getXid(Context con) {
        return getString(con, XID, null);
    }

    public static boolean isAppOpenFirstTime(Context con) {
        // Stays true until setAppOpenFirstTime stores false, so a fresh install reads as a first
        // open.
        return SdkData.getBoolean(con, APP_OPENED, true);
    }

    /**
     * Both notification switches default to enabled: handleReceivedMessages drops a message when
     * ENABLE_NOTIF is false, and it skips the SDK's own display when ENABLE_SDK_DEF_NOTIF is
     * false.
     */
    public static boolean isDefaultNotificationEnabled(Context con) {
        return SdkData.getBoolean(con, ENABLE_SDK_DEF_NOTIF, true);
    }

    public static boolean isNotificationEnabled(Context con) {
        return getBoolean(con, ENABLE_NOTIF, true);
    }

    public static boolean isRepetitiveLocUpdateEnabled(Context con) {
        // Repeated location updates stay off until enableLocRepetitiveUpdate stores true.
        return SdkData.getBoolean(con, LOC_REPEATING_UPDATE, false);
    }

    public static void setAppKey(Context con, String key) {
        setString(con, APP_KEY, key);
    }

    public static void setAppOpenFirstTime(Context con, boolean
            firstTime) {
        SdkData.setBoolean(con, APP_OPENED, firstTime);
    }

    public static void setLastUpdatedOSVer(Context con, int osVer) {
        setInt(con, LAST_UPDATED_OS_VER, osVer);
    }

    public static void setLastUpdatedSDKVer(Context context, String sdkVer) {
        setString(context, LAST_UPDATED_SDK_VER, sdkVer);
    }

    /**
     * The value is stored exactly as given; the getters' defaults above are in milliseconds.
     */
    public static void setLocationInterval(long interval, Context con) {
        setLong(con, LOCATION_INTERVAL, interval);
    }

    public static void setLocationTimeOut(long timeOut, Context con) {
        setLong(con, LOCATION_TIMEOUT, timeOut);
    }

    /**
     * This attribute is no longer in use.
     */
    @Deprecated
    public static void setNotifIcon(int iconId, Context con) {
        setInt(con, NOTIF_ICON, iconId);
    }

    public static void setOldAppKey(Context con, String appKey) {
        setString(con, getOldAppKeyKey(), appKey);
    }

    public static void setOldAppKeyForTags(Context con, String appKey) {
        setString(con, OLD_APPKEY_FOR_TAGS, appKey);
    }

    public static void setOldXIDForTags(Context con, String xid) {
        setString(con, OLD_XID_FOR_TAGS, xid);

    }

    public static void setRegisteredSdkVer(Context context, String valueToStore) {
        setString(context, registeredSdkVer, valueToStore);
    }

    /**
     * Overwrites the id unconditionally; handleOnRegistrationEvent reads the previous id before
     * calling this, to choose between registration and update.
     */
    public static void setRegistrationId(Context con, String regId) {
        setString(con, REGISTERATION_ID, regId);
    }

    public static void setSenderId(Context con, String senderId) {
        setString(con, SENDER_ID, senderId);
    }

    /**
     * The xid becomes the user segment of the rich-notification URL path in getUserRNUrl.
     */
    public static void setXid(Context con, String key) {
        setString(con, XID, key);
    }

}
