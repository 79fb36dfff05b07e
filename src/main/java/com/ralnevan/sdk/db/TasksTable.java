/*
 * Column names shared by both queue tables and the TasksQueueImpl queries.
 */
package com.ralnevan.sdk.db;

public interface TasksTable extends Table {
	
	String COLUMN_ROWID = "_id";
	String COLUMN_TASK = "task";
	String COLUMN_EXTRA = "extra";
}
