package com.ralnevan.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.Preferences;
import com.ralnevan.sdk.SdkData;

/**
 * Arms the SDK services' alarms. Services scheduled to be kept alive are listed in the preferences,
 * so ensureAlive can re-arm the ones whose alarm is gone, e.g. after a reboot.
 */
public class AlarmScheduler {

    private static final String KEPT_SERVICES = "alarmSchedulerKeptServices";

    private final Context context;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    private static PendingIntent getOperation(Context context, String serviceName, int flags) {
        // Request code 0 and an explicit intent by class name, so arm, cancel and ensureAlive all
        // match the same PendingIntent for a service.
        return PendingIntent.getService(context, 0, new Intent().setClassName(context, serviceName), flags);
    }

    private void arm(String serviceName, boolean repeating) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = SdkData.getMetricsInterval();
        // The first run comes one interval from now, e.g. 60000 ms gives a minute. Setting an
        // alarm again with the same PendingIntent replaces the earlier one.
        long first = System.currentTimeMillis() + interval;
        if (repeating) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, first, interval, getOperation(context, serviceName, 0));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, first, getOperation(context, serviceName, 0));
        }
    }

    public void cancel(Context context, Service service) {
        PendingIntent operation = getOperation(context, service.getClass().getName(), 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        // Cancelling the PendingIntent too makes the FLAG_NO_CREATE lookup in ensureAlive find
        // nothing. The service stays in the kept list.
        operation.cancel();
    }

    /**
     * Re-arms, as repeating alarms, the kept services whose alarm is gone, or all of them when
     * forced.
     */
    public void ensureAlive(boolean force) {
        String kept = Preferences.getString(context, KEPT_SERVICES, "");
        // Splitting "" yields one empty name, which is skipped below.
        for (String serviceName : kept.split(",")) {
            if (serviceName.length() > 0
                    && (force || getOperation(context, serviceName, PendingIntent.FLAG_NO_CREATE) == null)) {
                arm(serviceName, true);
            }
        }
    }

    public void removeListenerList() {
        Preferences.remove(context, KEPT_SERVICES);
    }

    /**
     * Arms the service to run after SdkData.getMetricsInterval, once or repeating, and lists it
     * for ensureAlive when keepAlive is set.
     */
    public void schedule(Service service, boolean repeating, boolean keepAlive) {
        String serviceName = service.getClass().getName();
        if (keepAlive) {
            String kept = Preferences.getString(context, KEPT_SERVICES, "");
            // Commas on both sides match whole names only, so a.B is not found inside a.BC.
            if (!("," + kept + ",").contains("," + serviceName + ",")) {
                Preferences.setString(context, KEPT_SERVICES, kept.length() == 0 ? serviceName : kept + "," + serviceName);
            }
        }
        arm(serviceName, repeating);
    }
}
