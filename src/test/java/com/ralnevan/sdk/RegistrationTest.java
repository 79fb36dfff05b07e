/*
 * Covers start and registration from end to end. The first start stores the SDK version and app
 * key and sends a GCM REGISTER request to another package. Google's answer then leads to a gateway
 * registration that returns the xid, and later starts or tasks post updates. Other tests cover an
 * upgrade from stored C2DM data, a refused start, a gateway that is down, an error answer and tags
 * held under an old xid being added again. Most tests use Host.register or repeat its steps, so
 * each phase can be checked in between.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.c2dm.GoogleCloudConstants;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.RalnevanProperties;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J1 start, J2 registration and J3 update. */
public class RegistrationTest extends Host {

    @Test
    public void firstStartStoresKeysAndAsksGoogleForAnId() throws Exception {
        RalnevanSDK.start(app());
        settle();
        // runServices runs the SDK's own services and returns the intents that have no component.
        // Here there is one: the REGISTER request to Google's package, with sender 123456789012
        // and an app extra.
        List<Intent> requests = runServices();

        assertEquals("2.4.2.2", SdkData.getRegisteredSdkVer(app()));
        assertEquals("test-gcm-app-key", SdkData.getAppKey(app()));
        assertEquals(1, requests.size());
        assertEquals("com.google.android.c2dm.intent.REGISTER", requests.get(0).getAction());
        assertEquals("com.google.android.gsf", requests.get(0).getPackage());
        assertEquals("123456789012", requests.get(0).getStringExtra("sender"));
        assertNotNull(requests.get(0).getParcelableExtra("app"));
    }

    @Test
    public void appOpenIsRecordedAtMostOnceInFifteenMinutes() throws Exception {
        RalnevanSDK.start(app());
        settle();
        // A second start right after the first still leaves one APP_OPENED row, because both
        // starts fall within the same fifteen minutes.
        RalnevanSDK.start(app());
        settle();

        assertEquals(1, rows("metrics", "APP_OPENED"));
    }

    @Test
    public void installWithoutRegisteredVersionUpgradesFromC2dm() throws Exception {
        // A stored xid and app key with the app already marked as opened, but no registered SDK
        // version, make the start treat this as a C2DM upgrade. The old values move to the tag
        // fields, the GCM app key is stored and one request to another package follows.
        SdkData.setAppOpenFirstTime(app(), false);
        SdkData.setXid(app(), "c2dm-xid");
        SdkData.setAppKey(app(), "c2dm-app-key");

        RalnevanSDK.start(app());
        settle();

        assertEquals("c2dm-xid", SdkData.getOldXIDForTags(app()));
        assertEquals("c2dm-app-key", SdkData.getOldAppKeyForTags(app()));
        assertEquals("test-gcm-app-key", SdkData.getAppKey(app()));
        assertEquals(1, runServices().size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void startWithoutGcmKeysIsRefused() {
        // Properties with both values null must be refused with IllegalArgumentException.
        DeliveryChannel.initialiseComponents(app(), new RalnevanProperties(null, null));
    }

    @Test
    public void gcmAnswerLeadsToStoredXidAndRegisteredFeedback() throws Exception {
        // The carrier name set here must appear as "carrier":"Acme Mobile" in the registration
        // body.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Acme Mobile");
        String xid = register();

        assertTrue(xid.startsWith("xid-"));
        assertEquals(Collections.singletonList(Constants.Feedback.SDK_REGISTERED), feedback());
        // A successful registration leaves the registration queue empty and arms the metrics
        // alarm.
        assertEquals(0, RegistrationQueueManger.getRegistrationQueue(app()).elementCount());
        assertTrue(alarmedServices().contains("com.ralnevan.sdk.alarm.MetricsIntentService"));
        assertTrue(requests("POST /2.0/users/register ").get(0).contains("\"carrier\":\"Acme Mobile\""));
    }

    @Test
    public void tagsOfTheOldC2dmXidAreQueuedAgain() throws Exception {
        // The old xid's tags are put on the gateway first through its addtag endpoint. After
        // registration, the new xid must hold red and blue in that order.
        HttpHelper.post("https://sdk.api.push-gateway.example/2.0/tags/c2dm-xid/addtag?appKey=old&tag=red&tag=blue");
        SdkData.setOldXIDForTags(app(), "c2dm-xid");
        SdkData.setOldAppKeyForTags(app(), "old");

        String xid = register();

        assertEquals(Arrays.asList("red", "blue"), gateway.tags(xid));
    }

    @Test
    public void refusedRegistrationStaysQueuedWithRetryArmed() throws Exception {
        RalnevanSDK.start(app());
        settle();
        runServices();
        // Stopping the gateway between Google's request and Google's answer makes the gateway
        // registration fail. No xid is stored, the request stays queued and only the registration
        // alarm is armed.
        gateway.stop();
        answerGcm(GoogleCloudConstants.Extra.EXTRA_REGISTRATION_ID, "gcm-registration-id");

        assertEquals(null, SdkData.getXid(app()));
        assertEquals(1, RegistrationQueueManger.getRegistrationQueue(app()).elementCount());
        assertEquals(Collections.singletonList("com.ralnevan.sdk.alarm.RegistrationIntentService"), alarmedServices());
        // The retry delay grows: the first is at most a minute, and after one failed retry through
        // fireAlarms the next is over a minute.
        long firstDelay = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        fireAlarms();
        long secondDelay = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(firstDelay <= 60000 && secondDelay > 60000);
    }

    @Test
    public void errorAnswerGivesErrorFeedback() throws Exception {
        RalnevanSDK.start(app());
        settle();
        runServices();
        answerGcm(GoogleCloudConstants.Extra.EXTRA_ERROR, GoogleCloudConstants.ErrorCode.ERR_ACCOUNT_MISSING);

        assertEquals(Collections.singletonList(Constants.Feedback.SDK_ERROR), feedback());
        assertTrue(alarmedServices().contains("com.ralnevan.sdk.alarm.RegistrationIntentService"));
    }

    @Test
    public void newAppKeyIsPostedWithTheUpdateAndReplacesTheOldOne() throws Exception {
        String xid = register();
        // The UPDATE_APPKEY task posts the new key in an update whose query still has the
        // registered appKey. Afterwards getOldAppKey reads new-app-key.
        RalnevanSDK.addTask(app(), "UPDATE_APPKEY", "new-app-key");
        settle();
        runServices();

        List<String> updates = requests("POST /2.0/users/" + xid + "/update?appKey=test-gcm-app-key ");
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).contains("\"appKey\":\"new-app-key\""));
        assertEquals("new-app-key", SdkData.getOldAppKey(app()));
    }

    @Test
    public void changedOsVersionIsPostedOnTheNextStart() throws Exception {
        String xid = register();
        // Storing OS version 8 makes the running SDK_INT differ from the stored one, so the next
        // start posts one update and then stores SDK_INT.
        SdkData.setLastUpdatedOSVer(app(), 8);
        RalnevanSDK.start(app());
        settle();
        runServices();

        assertEquals(1, requests("POST /2.0/users/" + xid + "/update").size());
        assertEquals(android.os.Build.VERSION.SDK_INT, SdkData.getLastUpdatedOSVer(app()));
    }
}
