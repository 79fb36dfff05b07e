/*
 * Handles one tag task per start from the head of the tag queue. The JSON extra gives the tag and
 * whether to add or remove it, RalnevanTagManager makes the call, and its boolean becomes queue
 * success or failure. Success drops the task and starts the next one; failure keeps it first and
 * schedules it again through the back-off.
 */
package com.ralnevan.sdk.alarm;

import android.app.IntentService;
import android.content.Intent;

import com.ralnevan.sdk.queue.Task;
import com.ralnevan.sdk.queue.TagQueueManger;
import com.ralnevan.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works the head of the tag queue; a tag that can't be sent yet, e.g. before registration, waits
 * for the retry.
 */
public class TagIntentService extends IntentService {

    private static final String TAG = "TagIntentService";

    public enum TagActionType {
        ADD_TAG, UNTAG
    }

    public TagIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TagQueueManger queue = new TagQueueManger(this);
        Task task = queue.peek();
        if (task == null) {
            return;
        }
        boolean done;
        try {
            JSONObject extras = new JSONObject(task.getExtra());
            String tag = extras.getString("tag");
            // Any action other than ADD_TAG, which here can only be UNTAG, removes the tag.
            if (TagActionType.valueOf(extras.getString("TAG_ACTION_TYPE")) == TagActionType.ADD_TAG) {
                done = RalnevanTagManager.addTag(this, tag);
            } else {
                done = RalnevanTagManager.unTag(this, tag);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Unreadable tag task", e);
            // A task whose extra can't be read is treated as failed and retried like any other.
            done = false;
        }
        if (done) {
            queue.success();
        } else {
            queue.failed();
        }
    }
}
