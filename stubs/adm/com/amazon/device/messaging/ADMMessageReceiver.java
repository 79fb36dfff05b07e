// Stand-in for Amazon Device Messaging, for builds and tests only: hands each device intent
// to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> handlerClass;

    protected ADMMessageReceiver(Class<?> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClass(context, handlerClass);
        context.startService(service);
    }
}
