package com.ralnevan.sdk.queue;

import android.database.Cursor;

import com.ralnevan.sdk.db.TasksTable;

/**
 * One queued task: the name of the service that works it and its extras as JSON text.
 */
public class Task {

    private final String task;
    private final String extra;

    private Task(String task, String extra) {
        this.task = task;
        this.extra = extra;
    }

    /**
     * The cursor's first row, or null when it has none.
     */
    public static Task getTaskFromCursor(Cursor cursor) {
        // An empty cursor gives null. Only the first row is read, and the cursor is left open for
        // the caller.
        if (!cursor.moveToFirst()) {
            return null;
        }
        return new Task(cursor.getString(cursor.getColumnIndex(TasksTable.COLUMN_TASK)),
                cursor.getString(cursor.getColumnIndex(TasksTable.COLUMN_EXTRA)));
    }

    public String getExtra() {
        return extra;
    }

    public String getTask() {
        return task;
    }
}
