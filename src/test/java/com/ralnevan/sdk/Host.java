package com.ralnevan.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.c2dm.GoogleCloudConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pushgateway.PushGateway;

/** Plays the part of Android, Google's service and the push gateway for the SDK's tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /**
     * A new gateway is started before and stopped after every test, so its request log and tags
     * never carry over from one test to the next.
     */
    protected PushGateway gateway;

    @Before
    public void startGateway() throws Exception {
        // Besides serving, start() points the JVM's http and https proxy properties at the
        // gateway, so the SDK's requests reach it and not the network.
        gateway = PushGateway.start();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** The requests the gateway took whose text starts with the given one. */
    protected List<String> requests(String start) {
        List<String> found = new ArrayList<String>();
        for (String request : gateway.requests()) {
            if (request.startsWith(start)) {
                found.add(request);
            }
        }
        return found;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the SDK's background threads, then delivers what they posted or broadcast. */
    public static void settle() throws InterruptedException {
        // "Thread-N" is the default name of an unnamed thread, so only those are joined; executor
        // pool threads and the runner's own threads are skipped. Threads started after this
        // snapshot are not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Thread-\\d+")) {
                // Waits at most 10 s per thread, so a stuck thread slows the test rather than
                // hanging it.
                thread.join(10000);
            }
        }
        // Runs only after the joins, so callbacks the threads posted to the main looper are
        // delivered too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service that was started, as Android would; returns the requests meant for other packages. */
    public static List<Intent> runServices() throws Exception {
        List<Intent> foreign = new ArrayList<Intent>();
        // onHandleIntent is protected. Calling it directly runs the service on the test thread,
        // one intent at a time, instead of on IntentService's worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // An intent with no component, such as the GCM REGISTER request addressed by package,
            // cannot be built into a service.
            if (intent.getComponent() == null) {
                foreign.add(intent);
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            IntentService service = (IntentService) Robolectric.buildService((Class<IntentService>) type, intent).create().get();
            handle.invoke(service, intent);
            // Lets each service's threads finish before the next queued intent is taken. Services
            // started meanwhile join the same queue.
            settle();
        }
        return foreign;
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The service class names that the armed alarms start. */
    public static List<String> alarmedServices() {
        List<String> services = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // An alarm whose intent carries no component throws NullPointerException here.
            services.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return services;
    }

    /** Fires every armed alarm and runs the services they start. */
    public static void fireAlarms() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        // Services run once, after every alarm has fired, in the order they were started.
        runServices();
    }

    /** Answers the SDK's registration request as Google's service does. */
    public static void answerGcm(String extra, String value) throws Exception {
        app().sendBroadcast(new Intent(GoogleCloudConstants.Intent.REGISTRATION_CALLBACK_INTENT)
                .setPackage(app().getPackageName()).putExtra(extra, value));
        // The settle delivers the broadcast and its threads' work before any service it started is
        // run.
        settle();
        runServices();
    }

    /** First start, the GCM answer and the Ralnevan registration; returns the xid. */
    public static String register() throws Exception {
        RalnevanSDK.start(app());
        settle();
        runServices();
        answerGcm(GoogleCloudConstants.Extra.EXTRA_REGISTRATION_ID, "gcm-registration-id");
        // This is null when the gateway refused the registration.
        return SdkData.getXid(app());
    }

    public static int rows(String table, String action) {
        // A null action counts every row of the table; otherwise only rows whose action column
        // equals it.
        Cursor cursor = app().getContentResolver().query(Uri.parse("content://com.ralnevan.sdk.RALNEVAN_PROVIDER/" + table),
                null, action == null ? null : "action = ?", action == null ? null : new String[] {action}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The feedback keys broadcast to the app, in order. */
    public static List<String> feedback() {
        List<String> keys = new ArrayList<String>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Other broadcasts are ignored. Keys keep the order they were sent in.
            if (Constants.Feedback.BROADCAST_INTENT.equals(intent.getAction())) {
                keys.add(intent.getStringExtra(Constants.Feedback.BROADCAST_KEY));
            }
        }
        return keys;
    }
}
