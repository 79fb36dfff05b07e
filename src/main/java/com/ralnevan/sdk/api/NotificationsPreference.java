/*
 * Stores and reads notification settings (sound, lights, vibration, icon and intent flags) through
 * Preferences, using one private constant key per setting. Each setter given null calls
 * Preferences.remove for its key instead of storing a value, and each getter passes its own
 * default to Preferences for when nothing is stored. The lights and vibration arrays are saved as
 * comma-joined decimal strings and are split and parsed back on read. The class has only static
 * methods and a private constructor, so it is never instantiated.
 */
package com.ralnevan.sdk.api;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.Preferences;

/**
 * Ralnevan Notification Preference
 */
public class NotificationsPreference {

    private static final String SOUND_ENABLED = "SOUND_ENABLED";
    private static final String LIGHTS_ENABLED = "LIGHTS_ENABLED";
    private static final String VIBRATE_ENABLED = "VIBRATE_ENABLED";
    private static final String NOTIF_SOUND = "NOTIF_SOUND";
    private static final String NOTIF_FLAGS = "NOTIF_FLAGS";
    private static final String NOTIF_ICON = "NOTIF_ICON";
    private static final String LIGHTS_PREF = "LIGHTS_PREF";
    private static final String VIBRATE_PATTERN = "VIBRATE_PATTERN";


    private NotificationsPreference() {
    }

    /**
     * Add flags for notification.
     * @param context Application context
     * @param flags flag to add.
     */
    public static void addFlags(final Context context, final Integer flags) {
        // A non-null value overwrites the stored flags and does not add to them.
        // FLAG_ACTIVITY_NEW_TASK is always ORed in, so addFlags(context, 0) stores just
        // FLAG_ACTIVITY_NEW_TASK.
        if (flags == null) {
            Preferences.remove(context, NOTIF_FLAGS);
        } else {
            Preferences.setInt(context, NOTIF_FLAGS,
                (Intent.FLAG_ACTIVITY_NEW_TASK | flags));
        }
    }

    /**
     * The default when nothing is stored also includes FLAG_ACTIVITY_CLEAR_TOP, which addFlags
     * never adds. After addFlags(context, 0), CLEAR_TOP is therefore no longer part of the result.
     */
    public static Integer getFlags(final Context context) {
        return Preferences.getInt(context, NOTIF_FLAGS, Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    //Icon
    public static int getIcon(final Context context) {
        // Without a stored icon, the platform's default application icon resource is returned.
        return Preferences.getInt(context, NOTIF_ICON,
            android.R.drawable.sym_def_app_icon);
    }

    // lights
    public static int[] getLights(final Context context) {
        int[] result = null;
        String lightStr = Preferences.getString(context, LIGHTS_PREF, "");
        // An empty or missing string returns null, not an empty array, so callers must handle
        // null.
        if (!lightStr.equals("")) {
            String[] tokens = lightStr.split(",");
            result = new int[tokens.length];
            for (int i = 0; i < tokens.length; ++i) {
                // Each token is parsed as a decimal int. A non-numeric token throws
                // NumberFormatException to the caller.
                result[i] = Integer.parseInt(tokens[i]);
            }
        }
        return result;
    }

    //Sound
    public static Integer getSound(final Context context) {
        // -1 is the "not set" sentinel. A stored value of -1 reads back as null, the same as no
        // value.
        int soundValue = Preferences.getInt(context, NOTIF_SOUND, -1);
        return (soundValue != -1) ? soundValue : null;
    }

    public static long[] getVibrationPattern(final Context context) {
        long[] result = null;
        String vibrateStr = Preferences.getString(context, VIBRATE_PATTERN,
            "");
        if (!vibrateStr.equals("")) {
            String[] tokens = vibrateStr.split(",");
            result = new long[tokens.length];
            for (int i = 0; i < tokens.length; ++i) {
                // Each token is parsed as an int and widened to long for the array.
                result[i] = Integer.parseInt(tokens[i]);
            }
        }
        return result;
    }

    public static boolean isLightsEnabled(final Context context) {
        // All three enabled flags default to false when never set or after being cleared with
        // null.
        return Preferences.getBoolean(context, LIGHTS_ENABLED, false);
    }

    public static boolean isSoundEnabled(final Context context) {
        return Preferences.getBoolean(context, SOUND_ENABLED, false);
    }

    public static boolean isVibrateEnabled(final Context context) {
        return Preferences.getBoolean(context, VIBRATE_ENABLED, false);
    }

    public static void setIcon(final Context context, final Integer icon) {
        if (icon == null) {
            Preferences.remove(context, NOTIF_ICON);
        } else {
            Preferences.setInt(context, NOTIF_ICON, icon);
        }
    }

    public static void setLights(final Context context, int[] lights) {
        if (lights == null) {
            Preferences.remove(context, LIGHTS_PREF);
        } else {
            // Builds the stored string by joining with commas, e.g. {255, 1000, 500} becomes
            // "255,1000,500", which getLights splits back into the same three ints.
            String result = "";
            for (int i = 0; i < lights.length; ++i) {
                if (i != 0) {
                    result += ",";
                }
                result += lights[i];
            }

            // An empty array produces "", so nothing is written and any previously stored value
            // stays in place.
            if (!result.equals("")) {
                Preferences.setString(context, LIGHTS_PREF, result);
            }
        }
    }

    public static void setLightsEnabled(final Context context, final Boolean enabled) {
        if (enabled == null) {
            Preferences.remove(context, LIGHTS_ENABLED);
        } else {
            Preferences.setBoolean(context, LIGHTS_ENABLED, enabled);
        }
    }

    public static void setSound(final Context context, final Integer sound) {
        if (sound == null) {
            Preferences.remove(context, NOTIF_SOUND);
        } else {
            Preferences.setInt(context, NOTIF_SOUND, sound);
        }
    }

    public static void setSoundEnabled(final Context context, final Boolean enabled) {
        if (enabled == null) {
            Preferences.remove(context, SOUND_ENABLED);
        } else {
            Preferences.setBoolean(context, SOUND_ENABLED, enabled);
        }
    }

    public static void setVibrateEnabled(final Context context, final Boolean enabled) {
        if (enabled == null) {
            Preferences.remove(context, VIBRATE_ENABLED);
        } else {
            Preferences.setBoolean(context, VIBRATE_ENABLED, enabled);
        }
    }

    public static void setVibrationPattern(final Context context, long[] pattern) {
        if (pattern == null) {
            Preferences.remove(context, VIBRATE_PATTERN);
        } else {
            // Uses the same comma join as setLights, e.g. {0, 200, 100} becomes "0,200,100".
            String result = "";
            for (int i = 0; i < pattern.length; ++i) {
                if (i != 0) {
                    result += ",";
                }
                result += pattern[i];
            }

            // As in setLights, an empty pattern leaves the earlier stored pattern untouched.
            if (!result.equals("")) {
                Preferences.setString(context, VIBRATE_PATTERN, result);
            }
        }
    }
}
