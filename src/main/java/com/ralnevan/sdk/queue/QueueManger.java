package com.ralnevan.sdk.queue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.sdk.alarm.ServiceBackOff;
import com.ralnevan.sdk.db.TasksQueue;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Tasks worked one at a time, head first, each by the service stored with it. The service reports
 * the head's outcome: success drops it and starts the next, failure keeps it and arms a retry
 * after the back-off delay.
 */
abstract class QueueManger {

    private final Context context;
    private final TasksQueue queue;

    QueueManger(Context context, TasksQueue queue) {
        this.context = context;
        this.queue = queue;
    }

    /**
     * Queues the task; the service starts at once when nothing else is waiting before it.
     */
    public void add(Service service, HashMap<String, String> extras) {
        String serviceName = service.getClass().getName();
        // Locks on the concrete class, so add and success for one queue type take turns across all
        // instances.
        synchronized (getClass()) {
            queue.offer(serviceName, new JSONObject(extras).toString());
            // A count of 1 means this is the only task; otherwise the running service starts the
            // next one on success.
            if (queue.elementCount() == 1) {
                context.startService(new Intent().setClassName(context, serviceName));
            }
        }
    }

    public void clearQueue() {
        queue.removeAll();
    }

    public void failed() {
        Task head = queue.peek();
        if (head != null) {
            // The back-off is looked up by the head's service name, the same key that success
            // resets.
            ServiceBackOff backOff = new ServiceBackOff(context, head.getTask());
            // The same request code and intent for a service give the same PendingIntent, so a new
            // failure replaces any retry alarm still pending for it.
            PendingIntent retry = PendingIntent.getService(context, 0,
                    new Intent().setClassName(context, head.getTask()), 0);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + backOff.getBackoffInMs(), retry);
            // The delay is read before increaseBackoff, so this retry waits the delay from before
            // the increase.
            backOff.increaseBackoff();
        }
    }

    /**
     * The head task, or null for an empty queue.
     */
    public Task peek() {
        return queue.peek();
    }

    public void success() {
        synchronized (getClass()) {
            // poll and peek happen under the same lock, so add can't start a second service in
            // between.
            Task head = queue.poll();
            if (head != null) {
                // Resets the finished task's service back-off before its next failure.
                new ServiceBackOff(context, head.getTask()).resetBackOff();
            }
            Task next = queue.peek();
            if (next != null) {
                context.startService(new Intent().setClassName(context, next.getTask()));
            }
        }
    }
}
