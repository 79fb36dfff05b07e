/*
 * Sends device locations to the gateway's location endpoint in three ways: a post of a given fix,
 * a single fresh fix requested from Android with a timeout, and a repeating alarm that starts
 * LocationIntentService. Each path ends in sendLocation, which needs a registered xid and counts
 * only a 2xx reply as success. The one-shot request and its timeout are both delivered on the main
 * looper, so whichever fires first cancels the other.
 */
package com.ralnevan.sdk.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.api.RalnevanLocation;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;
import com.ralnevan.sdk.wi.AlarmScheduler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

/**
 * Gets the device's location from Android and sends it to the Ralnevan server.
 */
public class LocationManger {

    private static final String TAG = "LocationManger";

    /**
     * Used by setupLocationListener; sendLocation works from the context it is passed instead.
     */
    private final Context context;

    public LocationManger(Context context) {
        this.context = context;
    }

    /**
     * Posts latitude, longitude, accuracy and time for the registered device.
     *
     * @return true when the server took it
     */
    public boolean sendLocation(Context context, Location location) {
        String xid = SdkData.getXid(context);
        // Without an xid the device isn't registered yet, so nothing is posted.
        if (xid == null || location == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            // The fix's own time is sent in ISO 8601, not the time of sending.
            json.put("time", ISO8601.toString(new Date(location.getTime())));
            String url = "https://sdk.api.push-gateway.example/2.0/location/" + xid + "?appKey="
                    + SdkData.getAppKey(context);
            HttpHelper.Response response = HttpHelper.postJson(url, json.toString());
            Logger.d(TAG, "Location sent: " + response);
            // Integer division maps 200 to 299 onto 2: a 201 gives true, a 404 gives 4 and false.
            return response.getHttpResponseCode() / 100 == 2;
        } catch (JSONException e) {
            Logger.e(TAG, "Could not build the location message", e);
        } catch (IOException e) {
            Logger.e(TAG, "Could not send the location", e);
        }
        // Reached only after a JSON or I/O failure.
        return false;
    }

    /**
     * Asks Android for one fix of the given accuracy, Criteria.ACCURACY_FINE or ACCURACY_COARSE,
     * and sends it. The listener hears the outcome,
     * or false with no location when no fix came within SdkData.getLocationTimeOut.
     */
    public void setupLocationListener(int type, final RalnevanLocation.LocationUpdateListener listener) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(type);
        // Only providers that are enabled now count; null means none fits the requested accuracy.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            listener.onUpdateComplete(false, null);
            return;
        }
        // The timeout and the fix both arrive on the main looper, so they never run at the same
        // time.
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener fixListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                // Cancels the pending timeout, so the listener isn't told false after a fix has
                // come.
                handler.removeCallbacksAndMessages(null);
                // sendLocation does network I/O, which Android doesn't allow on the main thread
                // that delivers this callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateComplete(sendLocation(context, location), location);
                    }
                }).start();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Withdraws the single-update request, so a late fix isn't sent after the listener
                // has heard false.
                locationManager.removeUpdates(fixListener);
                listener.onUpdateComplete(false, null);
            }
        }, SdkData.getLocationTimeOut(context));
        // The timeout is posted before the request, so a fix that arrives at once still finds it
        // to remove.
        locationManager.requestSingleUpdate(provider, fixListener, Looper.getMainLooper());
    }

    /**
     * Arms LocationIntentService to send the location every SdkData.getLocationInterval.
     */
    public static void startRepeatingUpdate(Context context) {
        // The first run comes one interval from now, then one every interval: with 60000 ms, at
        // one minute, two minutes and so on. RTC_WAKEUP wakes the device for each run.
        long interval = SdkData.getLocationInterval(context);
        // Each call builds the same PendingIntent, so a new call replaces the alarm set earlier
        // rather than adding a second one.
        PendingIntent operation = PendingIntent.getService(context, 0, new Intent(context, LocationIntentService.class), 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval, interval, operation);
    }

    public static void stopRepetitiveUpdate(Context context) {
        // Stops the repeating send through AlarmScheduler, given the context and a
        // LocationIntentService instance.
        new AlarmScheduler(context).cancel(context, new LocationIntentService());
    }
}
