package com.ralnevan.sdk.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings for the delivery channels, from assets/ralnevan.properties or from the keys
 * given to RalnevanSDK.start. A missing key reads as null; a channel is supported unless its
 * support.* key says false.
 */
public class RalnevanProperties {

    private static final String TAG = "RalnevanProperties";
    private static final String FILE_NAME = "ralnevan.properties";

    private static final String SUPPORT_GCM = "support.gcm";
    private static final String SUPPORT_ADM = "support.adm";
    private static final String GCM_APP_KEY = "gcm.appKey";
    private static final String GCM_PROJECT_NUM = "gcm.projectNum";
    private static final String ADM_APP_KEY = "adm.appKey";

    private final Properties properties;

    /**
     * The app key serves both channels; the sender id is the GCM project number.
     */
    public RalnevanProperties(String appKey, String senderId) {
        // A null argument leaves its keys missing, so the matching getters return null.
        properties = new Properties();
        if (appKey != null) {
            properties.setProperty(GCM_APP_KEY, appKey);
            // The one key is stored under both channels' names.
            properties.setProperty(ADM_APP_KEY, appKey);
        }
        if (senderId != null) {
            properties.setProperty(GCM_PROJECT_NUM, senderId);
        }
    }

    private RalnevanProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * A missing or unreadable file gives properties with no keys.
     */
    public static RalnevanProperties load(Context context) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open(FILE_NAME);
            try {
                properties.load(in);
            } finally {
                // Closed even when parsing fails; the error still reaches the catch below.
                in.close();
            }
        } catch (IOException e) {
            // The failure is only logged. The empty properties make both channels count as
            // supported.
            Logger.e(TAG, "Could not read " + FILE_NAME, e);
        }
        return new RalnevanProperties(properties);
    }

    public String getAdmAppKey() {
        return properties.getProperty(ADM_APP_KEY);
    }

    public String getGcmAppKey() {
        return properties.getProperty(GCM_APP_KEY);
    }

    public String getGcmProjectNum() {
        return properties.getProperty(GCM_PROJECT_NUM);
    }

    public boolean isEnableAdm() {
        // A missing key or any value but "false", in any case, means supported.
        return !"false".equalsIgnoreCase(properties.getProperty(SUPPORT_ADM));
    }

    public boolean isEnableGcm() {
        return !"false".equalsIgnoreCase(properties.getProperty(SUPPORT_GCM));
    }
}
