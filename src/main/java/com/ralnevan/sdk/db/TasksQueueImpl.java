/*
 * Implements a first-in, first-out queue over one provider table, sending every operation through
 * the content resolver. The head is the row with the smallest _id. peek reads that row, remove
 * deletes it, and poll calls peek and then remove as two separate resolver calls. Subclasses
 * supply the URI and the table name for one queue.
 */
package com.ralnevan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralnevan.sdk.queue.Task;

public abstract class TasksQueueImpl implements TasksQueue {
    private Uri queueUri;
	private Context context;
    /**
     * Needed because the head-selecting subquery names the table directly, and the URI alone does
     * not give it.
     */
    private String queueTableName;

    public TasksQueueImpl(Context context, Uri queueUri, String tableName) {
        this.context = context;
        this.queueUri = queueUri;
        this.queueTableName = tableName;

    }

    @Override
	public int elementCount() {
		Cursor cursor = context.getContentResolver().query(queueUri, new String[]{TasksTable.COLUMN_ROWID},
                null,
				null, null);

		int size = 0;

		if(cursor != null) {
			size = cursor.getCount();
			cursor.close();
		}

		return size;
	}

	@Override
	public void offer(String task, String parameters) {
		ContentValues values = new ContentValues();
		values.put(TasksTable.COLUMN_TASK, task);
		values.put(TasksTable.COLUMN_EXTRA, parameters);
		context.getContentResolver().insert(queueUri, values);
	}

	@Override
	public Task peek() {
		Task task = null;
		// The subquery picks the smallest autoincrement _id, which is the oldest row still in the
		// queue. For ids 3, 7 and 9 it selects row 3.
		Cursor cursor = context.getContentResolver().query(queueUri, new String[]{TasksTable.COLUMN_ROWID, TasksTable.COLUMN_TASK, TasksTable.COLUMN_EXTRA},
                " _id = (select min(" + TasksTable.COLUMN_ROWID
                        + ") FROM " + queueTableName + ")", null, null);
		if(cursor != null) {

			task = Task.getTaskFromCursor(cursor);
			cursor.close();
		}

		return task;
	}

	@Override
	public Task poll() {
		Task task = peek();

		// The delete runs after the read, so the returned task is the row that this call removed,
		// unless another caller changes the table in between.
		remove();

		return task;
	}

	@Override
	public void remove() {

		context.getContentResolver().delete(queueUri, " _id = (select min(" + TasksTable.COLUMN_ROWID
                + ") FROM " + queueTableName + ")", null);
	}

	@Override
	public void removeAll() {
		// A null selection deletes every row of this queue's table.
		context.getContentResolver().delete(queueUri, null, null);
	}
}
