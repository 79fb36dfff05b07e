package com.ralnevan.sdk.queue;

import android.content.Context;

import com.ralnevan.sdk.db.TagTasksQueue;

/**
 * Tags to add or remove, sent once the device is registered.
 */
public class TagQueueManger extends QueueManger {

    /**
     * Each manager builds its own TagTasksQueue on the given context.
     */
    public TagQueueManger(Context context) {
        super(context, new TagTasksQueue(context));
    }
}
