/*
 * Worker-thread entry for the metrics alarm: each start hands straight to
 * RalnevanMetricsManager.sendMetrics, which decides whether anything is posted.
 */
package com.ralnevan.sdk.alarm;

import android.app.IntentService;
import android.content.Intent;

import com.ralnevan.sdk.metrics.RalnevanMetricsManager;

/**
 * Sends the stored metrics; its alarm repeats every SdkData.getMetricsInterval.
 */
public class MetricsIntentService extends IntentService {

    public MetricsIntentService() {
        super("MetricsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RalnevanMetricsManager.sendMetrics(this);
    }
}
