package com.ralnevan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.api.NotificationsPreference;

/**
 * The tap on the default notification: opens the activity that showNotification named, or the
 * app's launch activity, with the push's extras.
 */
public class NotifActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The class travels as a Serializable extra; null means showNotification named no
        // activity.
        Class<?> activity = (Class<?>) intent.getSerializableExtra(Constants.Extra.NOTIF_ACTION_CLASS);
        Intent action = activity != null ? new Intent(context, activity)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // There is no launch intent when the package has no launcher activity; then nothing opens.
        if (action == null) {
            return;
        }
        int flags = intent.getIntExtra(Constants.Extra.NOTIF_ACTION_FLAGS, 0);
        // Flags of 0 mean none were given, so the preference flags apply.
        action.setFlags(flags != 0 ? flags : NotificationsPreference.getFlags(context));
        action.putExtras(intent);
        context.startActivity(action);
    }
}
