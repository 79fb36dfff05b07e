/*
 * Checks that a stored metric is posted and then deleted when the metrics alarm fires, and that
 * metrics stay stored while the gateway is down. Also checks how cancelling, re-arming and
 * disabling the SDK's alarms change which services are armed.
 */
package com.ralnevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.sdk.alarm.AlarmHelper;
import com.ralnevan.sdk.alarm.MetricsIntentService;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.metrics.MetricAction;
import com.ralnevan.sdk.wi.AlarmScheduler;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** J7 metrics and J12 alarms. */
public class MetricsAndAlarmsTest extends Host {

    private static final List<String> METRICS_SERVICE = Collections.singletonList(MetricsIntentService.class.getName());

    @Test
    public void storedMetricIsPostedAndRemoved() throws Exception {
        String xid = register();
        RalnevanSDK.addMetric(app(), MetricAction.SN_ACK, "n9");
        settle();
        assertEquals(1, rows("metrics", "SN_ACK"));

        fireAlarms();

        List<String> posts = requests("POST /2.0/metrics/user/" + xid + "?appKey=test-gcm-app-key ");
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).contains("\"SN_ACK\"") && posts.get(0).contains("\"n9\""));
        assertEquals(0, rows("metrics", null));
    }

    @Test
    public void metricsStayWhenTheGatewayRefuses() throws Exception {
        register();
        // With the gateway stopped, its port refuses connections, so the fired metrics service
        // cannot post and the rows remain.
        gateway.stop();
        fireAlarms();

        assertTrue(rows("metrics", null) > 0);
    }

    @Test
    public void disabledAlarmsStayOffWhileCancelledKeptOnesComeBack() throws Exception {
        register();
        assertEquals(METRICS_SERVICE, alarmedServices());

        new AlarmScheduler(app()).cancel(app(), new MetricsIntentService());
        assertEquals(0, alarmedServices().size());
        // ensureAlive(false) re-arms the cancelled metrics alarm, but after disableSdkAlarms the
        // same call arms nothing.
        new AlarmScheduler(app()).ensureAlive(false);
        assertEquals(METRICS_SERVICE, alarmedServices());

        AlarmHelper.disableSdkAlarms(app());
        new AlarmScheduler(app()).ensureAlive(false);
        assertEquals(0, alarmedServices().size());
    }
}
