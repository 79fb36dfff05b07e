package com.ralnevan.sdk.metrics;

/**
 * What a metric records: an app open, the notification switch at registration (AINE enabled,
 * AIND disabled) and its later changes, and a push acknowledged or displayed.
 */
public enum MetricAction {
    /**
     * Metrics are stored by name(), so renaming a constant changes what is stored and sent.
     */
    APP_OPENED, AINE, AIND, OS_NOTIF_ENABLED, OS_NOTIF_DISABLED, SN_ACK, SN_DISP
}
