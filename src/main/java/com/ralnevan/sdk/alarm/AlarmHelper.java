package com.ralnevan.sdk.alarm;

import android.content.Context;

import com.ralnevan.sdk.wi.AlarmScheduler;

public class AlarmHelper {


	/**
	 * This will disable the sdk alarms on the current device.<br>
	 * It cancels the scheduled location, metrics, tag and registration<br>
	 * services and removes the scheduler's listener list.<br>
	 * @param context
	 */
	public static void disableSdkAlarms(Context context){
		AlarmScheduler alarmScheduler = new AlarmScheduler(context);
		// A new service instance only identifies which scheduled alarm to cancel. The four alarms
		// are cancelled before the listener list is removed.
		alarmScheduler.cancel(context, new LocationIntentService());
		alarmScheduler.cancel(context, new MetricsIntentService());
		alarmScheduler.cancel(context, new TagIntentService());
		alarmScheduler.cancel(context, new RegistrationIntentService());
		alarmScheduler.removeListenerList();
	}
}
