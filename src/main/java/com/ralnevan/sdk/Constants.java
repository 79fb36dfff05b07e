/*
 * Collects the string keys the SDK's components share: extra names put on the notification tap
 * intent, keys read from an incoming push payload, and the action, key and status values of the
 * feedback broadcast sent to the host app.
 */
package com.ralnevan.sdk;

/**
 * Ralnevan SDK Constants
 */
public interface Constants {

    public interface Extra {
        public static final String NOTIF_ACTION_CLASS = "com.ralnevan.sdk.NOTIF_ACTION_CLASS";
        public static final String NOTIF_ACTION_FLAGS = "com.ralnevan.sdk.NOTIF_ACTION_FLAGS";
    }

    /**
     * Keys looked up in the push bundle: NOTIF_ID drives the acknowledge and display metrics, and
     * a NOTIF_ACTION_TYPE equal to the rich-notification value stops the SDK from showing its own
     * notification.
     */
    public interface RalnevanNotificationsExtra {
        public static final String RN_ID                    = "com.ralnevan.sdk.RN_ID";

        public static final String NOTIFICATION_TITLE       = "com.ralnevan.sdk.NOTIFICATION_TITLE";
        public static final String NOTIFICATION_CONTENT     = "com.ralnevan.sdk.NOTIFICATION_CONTENT";
        public static final String NOTIF_ACTION_TYPE        = "com.ralnevan.sdk.NOTIF_ACTION_TYPE";
        public static final String NOTIF_ACTION_DATA        = "com.ralnevan.sdk.NOTIF_ACTION_DATA";
        public static final String NOTIF_ID                 = "com.ralnevan.sdk.NOTIF_ID";
    }

    /**
     * BROADCAST_KEY carries one of the SDK_ status values below, BUNDLE_EXTRAS carries the push
     * payload and ERROR_ID_EXTRA carries an optional error id.
     */
    public interface Feedback {
        public static final String BROADCAST_INTENT         = "com.ralnevan.sdk.NOTIFIER";
        public static final String BROADCAST_KEY            = "FEEDBACK_KEY";

        public static final String BUNDLE_EXTRAS            = "com.ralnevan.sdk.BUNDLE_EXTRAS";

        public static final String SDK_REGISTERED           = "com.ralnevan.sdk.SDK_REGISTERED";
        public static final String SDK_UNREGISTERD          = "com.ralnevan.sdk.SDK_UNREGISTERD";
        public static final String SDK_MSG_RCVD             = "com.ralnevan.sdk.MSG_RCVD";
        public static final String SDK_ERROR                = "com.ralnevan.sdk.SDK_ERROR";

        public static final String ERROR_ID_EXTRA           = "com.ralnevan.sdk.ERROR_ID_EXTRA";
    }

}
