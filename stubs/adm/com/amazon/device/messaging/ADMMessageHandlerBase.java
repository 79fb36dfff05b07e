// Stand-in for Amazon Device Messaging, for builds and tests only: turns device intents
// into the handler's callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.amazon.device.messaging.intent.REGISTRATION".equals(action)) {
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if (error != null) {
                onRegistrationError(error);
            } else if (unregistered != null) {
                onUnregistered(unregistered);
            } else {
                onRegistered(intent.getStringExtra("registration_id"));
            }
        } else if ("com.amazon.device.messaging.intent.RECEIVE".equals(action)) {
            onMessage(intent);
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onUnregistered(String registrationId);
}
