/*
 * Runs each time its alarm fires: it picks the most recent last known fix among the enabled
 * location providers and passes it to LocationManger.sendLocation; when no provider has a fix,
 * nothing is sent. IntentService calls onHandleIntent on a worker thread, so the network post
 * happens off the main thread.
 */
package com.ralnevan.sdk.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ralnevan.sdk.location.LocationManger;

/**
 * Sends the newest last known location of the enabled providers; its alarm repeats every
 * SdkData.getLocationInterval.
 */
public class LocationIntentService extends IntentService {

    public LocationIntentService() {
        super("LocationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Fixes are compared by their time: one at 5000 ms replaces one at 3000 ms, and on
            // equal times the fix from the earlier provider is kept.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            new LocationManger(this).sendLocation(this, newest);
        }
    }
}
