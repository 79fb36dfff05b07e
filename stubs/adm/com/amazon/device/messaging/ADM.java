// Stand-in for Amazon Device Messaging, for builds and tests only: startRegister answers the app
// with a new registration id by broadcast, as the device's ADM service would.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import java.util.UUID;

public class ADM {
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public void startRegister() {
        Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        // This stub always answers with a new id, never an error.
        intent.putExtra("registration_id", "amzn1.adm-registration.v1." + UUID.randomUUID());
        context.sendBroadcast(intent);
    }
}
