/*
 * Checks that location updates reach the gateway in three ways: a location handed in directly, a
 * fix taken from Android's location manager (or a timeout when none comes), and a repeating alarm
 * whose service posts once fired. Each test registers first, so the posts carry an xid. One
 * listener records each callback as two entries: the success flag, then the location.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralnevan.sdk.alarm.LocationIntentService;
import com.ralnevan.sdk.api.RalnevanLocation;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J10 location. */
public class LocationTest extends Host {

    /**
     * Filled in pairs by the listener, so heard.get(0) is the first call's success flag and
     * heard.get(1) is its location.
     */
    private final List<Object> heard = new ArrayList<Object>();

    private final RalnevanLocation.LocationUpdateListener listener = new RalnevanLocation.LocationUpdateListener() {
        @Override
        public void onUpdateComplete(boolean success, Location location) {
            heard.add(success);
            heard.add(location);
        }
    };

    private static Location berlin() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void givenLocationReachesTheGateway() throws Exception {
        String xid = register();
        new RalnevanLocation(app()).updateLocation(berlin(), listener);
        // settle waits for the SDK's worker threads and runs the main looper, so the listener call
        // and the gateway post have both happened before the asserts.
        settle();

        assertEquals(true, heard.get(0));
        // The trailing space ends the query in the recorded request text, so only a request whose
        // query is exactly appKey=test-gcm-app-key matches.
        List<String> posts = requests("POST /2.0/location/" + xid + "?appKey=test-gcm-app-key ");
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).contains("\"latitude\":52.52"));
    }

    @Test
    public void fixFromAndroidIsSentOrTimesOut() throws Exception {
        register();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        new RalnevanLocation(app()).updateLocation(Criteria.ACCURACY_FINE, listener);
        shadowOf(locationManager).simulateLocation(berlin());
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(true, heard.get(0));

        heard.clear();
        // With a one-second timeout and no fix simulated, idling the main looper for two seconds
        // lets the timeout run, and it reports false with a null location.
        SdkData.setLocationTimeOut(1000, app());
        new RalnevanLocation(app()).updateLocation(Criteria.ACCURACY_COARSE, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(false, heard.get(0));
        assertNull(heard.get(1));
    }

    @Test
    public void repetitiveUpdatesArmSendAndCancel() throws Exception {
        String xid = register();
        // The fix is simulated before enabling, so the location manager already holds a location
        // when fireAlarms runs the alarmed service.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(berlin());
        RalnevanLocation.enableRepetitiveLocUpdate(app());
        assertTrue(alarmedServices().contains(LocationIntentService.class.getName()));

        fireAlarms();
        assertEquals(1, requests("POST /2.0/location/" + xid).size());

        RalnevanLocation.disableRepetitiveLocUpdate(app());
        assertTrue(!alarmedServices().contains(LocationIntentService.class.getName()));
    }
}
