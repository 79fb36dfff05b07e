package com.ralnevan.sdk.queue;

import android.content.Context;

import com.ralnevan.sdk.db.RegistrationTasksQueue;
import com.ralnevan.sdk.db.TasksQueue;

/**
 * The registration steps: the channel request, the Ralnevan registration and its updates.
 */
public class RegistrationQueueManger extends QueueManger {

    public RegistrationQueueManger(Context context) {
        super(context, getRegistrationQueue(context));
    }

    /**
     * Static so the queue can be had without a manager. Each call makes a new
     * RegistrationTasksQueue.
     */
    public static TasksQueue getRegistrationQueue(Context context) {
        return new RegistrationTasksQueue(context);
    }
}
