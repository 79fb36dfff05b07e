/*
 * Back-off schedule for the queue services, with delays of 1, 2, 5, 10, 30 and 60 minutes, keyed
 * by the service name it is given, so each queue's service keeps its own step.
 */
package com.ralnevan.sdk.alarm;

import android.content.Context;

/**
 * Retry delays for a queue's service, kept per service class.
 */
public class ServiceBackOff extends BackOff {

    private static final long[] BACKOFF_TIME_IN_MIN = {1, 2, 5, 10, 30, 60};

    private final String serviceName;

    public ServiceBackOff(Context context, String serviceName) {
        super(context);
        this.serviceName = serviceName;
    }

    @Override
    public long[] getBackOffTimeInMin() {
        return BACKOFF_TIME_IN_MIN;
    }

    @Override
    public String getClassName() {
        return serviceName;
    }
}
