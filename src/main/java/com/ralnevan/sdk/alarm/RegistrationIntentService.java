/*
 * Handles one registration step per start, taken from the head of the registration queue, whose
 * JSON extra names a RegistrationType. The Ralnevan steps return true or false, which becomes
 * queue success (drop the task and start the next) or failure (keep it and arm a retry). The C2DM
 * step only asks the delivery channel to register and returns, leaving the queue untouched until a
 * receiver reports the outcome.
 */
package com.ralnevan.sdk.alarm;

import android.app.IntentService;
import android.content.Intent;

import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.queue.Task;
import com.ralnevan.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works the head of the registration queue. The channel's answer to C2DM_REGISTRATION arrives at
 * the receivers, which report its outcome; the Ralnevan steps report theirs here.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public enum RegistrationType {
        C2DM_REGISTRATION, RALNEVAN_REGISTRATION, RALNEVAN_UPDATE
    }

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RegistrationQueueManger queue = new RegistrationQueueManger(this);
        Task task = queue.peek();
        // An empty queue means a retry or a stray start has nothing to do.
        if (task == null) {
            return;
        }
        boolean done;
        try {
            switch (RegistrationType.valueOf(new JSONObject(task.getExtra()).getString("REGISTRATION_TYPE"))) {
                case C2DM_REGISTRATION:
                    DeliveryChannel.register(this);
                    // Returns without success or failed, so the C2DM task stays at the head until
                    // the registration answer is handled.
                    return;
                case RALNEVAN_REGISTRATION:
                    done = RalnevanRegistrationManager.register(this);
                    break;
                // RALNEVAN_UPDATE is the only type left for this branch.
                default:
                    done = RalnevanRegistrationManager.update(this);
                    break;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Unreadable registration task", e);
            // An unreadable extra counts as a failure, so the task stays first and its retry is
            // armed.
            done = false;
        }
        if (done) {
            queue.success();
        } else {
            queue.failed();
        }
    }
}
