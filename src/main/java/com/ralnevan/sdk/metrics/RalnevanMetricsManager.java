/*
 * Records metric events in the local metrics table as they happen, and later posts them in one
 * batch to the gateway's per-user metrics endpoint. The batch is removed only after a 2xx reply; a
 * non-2xx reply, a JSON error or an I/O error leaves the stored metrics for the next send.
 */
package com.ralnevan.sdk.metrics;

import android.content.Context;

import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.db.MetricsDataAccess;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.ISO8601;
import com.ralnevan.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Metrics are stored as they happen and sent together by MetricsIntentService.
 */
public class RalnevanMetricsManager {

    private static final String TAG = "RalnevanMetricsManager";

    public static void addMetric(Context context, MetricAction action, String value) {
        // The enum constant's name is stored, for example SN_ACK, stamped with the current time.
        new MetricsDataAccess(context).addMetric(action.name(), value, new Date());
    }

    public static void removeAllMetrics(Context context) {
        new MetricsDataAccess(context).removeAllMetrics();
    }

    /**
     * Posts the stored metrics once the device is registered and removes them when the server
     * took them; otherwise they stay for the next send.
     */
    public static void sendMetrics(Context context) {
        String xid = SdkData.getXid(context);
        MetricsDataAccess dataAccess = new MetricsDataAccess(context);
        ArrayList<Metric> metrics = dataAccess.getAllMetrics();
        // A null or empty xid means the device isn't registered yet, so the metrics wait; with
        // nothing stored, no request is made.
        if (xid == null || xid.length() == 0 || metrics == null || metrics.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (Metric metric : metrics) {
                JSONObject json = new JSONObject();
                json.put("action", metric.getAction());
                json.put("value", metric.getValue());
                if (metric.getTimeStamp() != null) {
                    // Metrics stored without a time are sent without a timestamp key.
                    json.put("timestamp", ISO8601.toString(metric.getTimeStamp()));
                }
                array.put(json);
            }
            String url = "https://sdk.api.push-gateway.example/2.0/metrics/user/" + xid + "?appKey="
                    + SdkData.getAppKey(context);
            // The body has the form {"metrics":[{"action":...,"value":...,"timestamp":...}, ...]}.
            HttpHelper.Response response = HttpHelper.postJson(url, new JSONObject().put("metrics", array).toString());
            // The same 2xx test as the location post: 204 counts as taken, 500 does not.
            if (response.getHttpResponseCode() / 100 == 2) {
                dataAccess.removeAllMetrics();
            } else {
                Logger.e(TAG, "Metrics not taken: " + response);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Could not build the metrics message", e);
        } catch (IOException e) {
            Logger.e(TAG, "Could not send the metrics", e);
        }
    }
}
