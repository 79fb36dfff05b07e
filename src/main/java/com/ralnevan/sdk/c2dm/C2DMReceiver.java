/*
 * Routes two Google broadcasts: registration callbacks and incoming pushes. For a callback, the
 * error extra is checked first, then the unregistered flag, then the registration id; only the
 * first one present is acted on, and a callback with none of them is ignored. Pushes go straight
 * to DeliveryChannel.handleReceivedMessages.
 */
package com.ralnevan.sdk.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;

/**
 * Receives Google's registration answers and pushes, as ADMMessageHandler does for ADM.
 */
public class C2DMReceiver extends BroadcastReceiver {

    private static final String TAG = "C2DMReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (GoogleCloudConstants.Intent.REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            String error = intent.getStringExtra(GoogleCloudConstants.Extra.EXTRA_ERROR);
            String registrationId = intent.getStringExtra(GoogleCloudConstants.Extra.EXTRA_REGISTRATION_ID);
            if (error != null) {
                Logger.e(TAG, "Registration error: " + error);
                DeliveryChannel.broadcastFeedback(context, Constants.Feedback.SDK_ERROR, null, error);
                // Failure keeps the C2DM task at the queue head and arms its retry, closing the
                // step that RegistrationIntentService left open.
                new RegistrationQueueManger(context).failed();
            } else if (intent.getStringExtra(GoogleCloudConstants.Extra.EXTRA_UNREGISTERED) != null) {
                DeliveryChannel.broadcastFeedback(context, Constants.Feedback.SDK_UNREGISTERD, null, null);
            } else if (registrationId != null) {
                new DeliveryChannel().handleOnRegistrationEvent(context, registrationId);
            }
        } else if (GoogleCloudConstants.Intent.C2DM_INTENT.equals(intent.getAction())) {
            new DeliveryChannel().handleReceivedMessages(context, intent);
        }
    }
}
