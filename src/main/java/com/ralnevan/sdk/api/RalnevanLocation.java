/*
 * Triggers location updates through LocationManger and switches a repeating location update on or
 * off, recording that choice in SdkData. The static enable and disable methods start or stop the
 * repeating update only when the stored flag says it is off or on, and then always write the new
 * flag. An instance keeps the context it was built with, which the background send reuses.
 */
package com.ralnevan.sdk.api;

import android.content.Context;
import android.location.Location;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.location.LocationManger;

public class RalnevanLocation {
    LocationManger locationManager;
    Context context;

    public RalnevanLocation(Context context) {
        this.context = context;
        locationManager = new LocationManger(context);
    }

    public interface LocationUpdateListener {
        public void onUpdateComplete(boolean success, Location location);
    }

    public static void disableRepetitiveLocUpdate(Context context) {
        if (SdkData.isRepetitiveLocUpdateEnabled(context)) {
            LocationManger.stopRepetitiveUpdate(context);
        }

        SdkData.enableLocRepetitiveUpdate(false, context);
    }

    public static void enableRepetitiveLocUpdate(Context context) {
        // Without an xid the repeating update is not started, but the flag is still set to true.
        if (SdkData.getXid(context) != null && !SdkData.isRepetitiveLocUpdateEnabled(context)) {
            LocationManger.startRepeatingUpdate(context);
        }
        SdkData.enableLocRepetitiveUpdate(true, context);
    }

    public static boolean isRepetitiveLocUpdateEnabled(Context context) {
        return SdkData.isRepetitiveLocUpdateEnabled(context);
    }

    /**
     * Update user location
     * @param locationUpdateType
     * @param listener
     */
    public void updateLocation(final int locationUpdateType,
                               final LocationUpdateListener listener) {
        locationManager.setupLocationListener(locationUpdateType, listener);
    }

    /**
     * Send the given location on a background thread
     * @param location
     * @param locationUpdateListener
     */
    public void updateLocation(final Location location,
                               final LocationUpdateListener locationUpdateListener) {
        // The listener, if not null, is called on this new thread rather than the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean updateSuccess = locationManager.sendLocation(context, location);
                if (locationUpdateListener != null) {
                    locationUpdateListener.onUpdateComplete(updateSuccess, location);
                }
            }
        }).start();
    }
}
