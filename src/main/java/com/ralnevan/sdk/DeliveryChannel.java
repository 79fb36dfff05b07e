package com.ralnevan.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.ralnevan.sdk.alarm.RegistrationIntentService;
import com.ralnevan.sdk.c2dm.C2DMessaging;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.metrics.RalnevanMetricsManager;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.util.RalnevanProperties;

import java.util.HashMap;

/**
 * Class that will choose the right Delivery Channel type (GCM or ADM) and manage the Registration sequence.
 */
public class DeliveryChannel {

    private static final String TAG = DeliveryChannel.class.getSimpleName();

    /**
     * Broadcast a feedback Intent to the caller.
     *
     * @param context Caller's context
     * @param key     String ID of the broadcast action
     */
    public static void broadcastFeedback(Context context, String key, Bundle extras, String errorId) {
        // setPackage keeps this broadcast inside the caller's own package. Both extras and
        // errorId may be null and are put as they are.
        Intent push = new Intent();
        push.setPackage(context.getPackageName());
        push.setAction(Constants.Feedback.BROADCAST_INTENT);
        push.putExtra(Constants.Feedback.BROADCAST_KEY, key);
        push.putExtra(Constants.Feedback.BUNDLE_EXTRAS, extras);
        push.putExtra(Constants.Feedback.ERROR_ID_EXTRA, errorId);
        context.sendBroadcast(push);
    }

    /**
     * Get the channel type (GCM or ADM).
     *
     * @return Delivery channel type
     */
    public static String getChannelType() {
        // This depends only on whether the ADM class can be loaded. The support.adm and
        // support.gcm properties play no part here.
        if (isADMAvailable()) {
            return "ADM";
        } else {
            return "GCM";
        }
    }

    /**
     * Initialise the Amazon ADM component by sending a registration request.
     * Must call this method during App onCreate.
     *
     * @param context Caller's context
     */
    private static void initialiseADM(Context context, RalnevanProperties properties) {
        // A disabled ADM returns quietly. A missing ADM app key throws, so the configuration error
        // surfaces during onCreate.
        if (!properties.isEnableAdm()) {
            Logger.i(TAG, "adm is not enavled");
            return;
        }

        if (properties.getAdmAppKey() == null) {
            throw new IllegalArgumentException("Properties file doesn't contain ADM AppKey. If you don't want to support ADM add support.adm=false to ralnevan.properties");
        }
        //Save the current version of the SDK
        SdkData.setRegisteredSdkVer(context, SdkData.SDK_VERSION_NAME);
        //Initialise the ADM component

        SdkData.setAppKey(context, properties.getAdmAppKey());
        // C2DM_REGISTRATION is used for ADM too. handleOnRegistrationEvent queues the Ralnevan step
        // once the channel returns an id.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.C2DM_REGISTRATION.name());
        (new RegistrationQueueManger(context)).add(new RegistrationIntentService(), map);
    }

    /**
     * Method to initialise all of the SDK's components
     *
     * @param context Caller's context
     */
    public static void initialiseComponents(Context context, RalnevanProperties properties) {
        // This is stored before a channel is chosen, so the version is recorded even when the
        // chosen channel is disabled and returns early.
        SdkData.setRegisteredSdkVer(context, SdkData.SDK_VERSION_NAME);
        if (isADMAvailable()) {
            Logger.i(TAG, "initialiseADM");
            Log.i(TAG, "initialiseADM");
            initialiseADM(context, properties);
        } else {
            initialiseGCM(context, properties);
        }
    }

    /**
     * Initialise the Google GCM component by sending a registration request.
     * Must call this method during App onCreate.
     *
     * @param context Caller's context
     */
    private static void initialiseGCM(Context context, RalnevanProperties properties) {
        // A disabled GCM returns quietly. An enabled GCM needs both the app key and the project
        // number, or this throws.
        if (!properties.isEnableGcm()) {
            return;
        }
        if (properties.getGcmAppKey() == null || properties.getGcmProjectNum() == null) {
            throw new IllegalArgumentException("Properties files doesn't contain GCM AppKey or GCM ProjectNum. If you don't want to support GCM add support.gcm=false to ralnevan.properties");
        }
        //Save the current version of the SDK
        SdkData.setRegisteredSdkVer(context, SdkData.SDK_VERSION_NAME);

        // Below FROYO nothing is stored or queued, so this path never leads to a registration id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            SdkData.setAppKey(context, properties.getGcmAppKey());
            SdkData.setSenderId(context, properties.getGcmProjectNum());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.C2DM_REGISTRATION.name());
            (new RegistrationQueueManger(context)).add(new RegistrationIntentService(), map);
        } else {
            Logger.w(TAG, "Android version" + Build.VERSION.SDK_INT + " is not supported.");
        }
    }

    /**
     * Check if the ADM class is available without actually calling it.
     *
     * @return true if the ADM class can be loaded, false otherwise
     */
    public static boolean isADMAvailable() {
        try {
            // Loading by name avoids linking the ADM class where its library is absent. ADM is
            // referenced directly only after this check passes.
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Register to the delivery channel GCM or ADM according to device type.
     *
     * @param context Caller's context
     */
    public static void register(Context context) {
        // GCM gets the application context. ADM is constructed with the caller's context.
        if (!isADMAvailable()) {
            C2DMessaging.register(context.getApplicationContext());
        } else {
            (new ADM(context)).startRegister();
        }
    }

    /**
     * Callback for after a registration request
     *
     * @param context    Caller's context
     * @param registerId String
     */

    public void handleOnRegistrationEvent(Context context, String registerId) {
        Logger.i(TAG, "---- Registered successfully with C2DM. ----");
        Logger.event(Logger.LogEvent.C2DM_REG, "");
        // An empty stored id means first registration: the queued channel request is marked done
        // and a full Ralnevan registration is queued. Otherwise the id has changed, and only an Ralnevan
        // update is queued, without calling success().
        String currentRegId = SdkData.getRegistrationId(context);
        if (currentRegId == null || currentRegId.length() == 0) {
            SdkData.setRegistrationId(context, registerId);
            (new RegistrationQueueManger(context)).success();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_REGISTRATION.name());
            (new RegistrationQueueManger(context)).add(new RegistrationIntentService(), map);
        } else {
            SdkData.setRegistrationId(context, registerId);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("REGISTRATION_TYPE", RegistrationIntentService.RegistrationType.RALNEVAN_UPDATE.name());

            (new RegistrationQueueManger(context)).add(new RegistrationIntentService(), map);
        }

    }

    /**
     * Handler for an incoming push message
     *
     * @param context Caller's context
     * @param intent  Received intent from Broadcast Receiver
     */
    public void handleReceivedMessages(Context context, Intent intent) {
        /* Ignore messages while notifications are disabled */
        if (!SdkData.isNotificationEnabled(context))
            return;

        // This is reached only while notifications are enabled. When they are disabled, the client
        // gets no SDK_MSG_RCVD feedback either.
        Logger.event(Logger.LogEvent.C2DM_MSG, "");

        Logger.i(TAG, "---- Message recived from C2DM servers ----");

        // Create a broadcast intent to notify client
        Bundle extras = intent.getExtras();
        // The client receives every message, rich ones included, before any of the filtering
        // below.
        broadcastFeedback(context, Constants.Feedback.SDK_MSG_RCVD, extras, null);

        // A missing id skips the acknowledgment metric. A missing action type skips the default
        // notification entirely.
        String notifId = extras.getString(Constants.RalnevanNotificationsExtra.NOTIF_ID);
        String notifType = extras.getString(Constants.RalnevanNotificationsExtra.NOTIF_ACTION_TYPE);

        if (notifId != null)
            RalnevanMetricsManager.addMetric(context, MetricAction.SN_ACK, notifId);

        //we don't need to display the notification if it's a RICH NOTIF, the client will display it.
        if ((notifType != null)
                && (!notifType.equals("com.ralnevan.sdk.RICH_NOTIF"))
                && SdkData.isDefaultNotificationEnabled(context)) {
            NotificationsUtility.showNotification(context, extras);
        }
    }

}
