/*
 * Plain holder for one stored metric; RalnevanMetricsManager reads its action, value and time to
 * build the JSON, leaving the timestamp out when it is null. All fields start null and are set one
 * by one.
 */
package com.ralnevan.sdk.metrics;

import java.util.Date;

/**
 * One stored metric: its action, its value and when it was recorded.
 */
public class Metric {

    private String action;
    private String value;
    private Date timeStamp;

    public String getAction() {
        return action;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public String getValue() {
        return value;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
