/*
 * Declares the TagQueue table, with the same layout as the registration queue: an autoincrement
 * _id, a required task column and an optional extra column.
 */
package com.ralnevan.sdk.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TagTasksTable implements TasksTable {
	
	public static final String TABLE_NAME = "TagQueue";

	private static final String DATABASE_CREATE = "create table if not exists " + TABLE_NAME + " (" + COLUMN_ROWID + " integer primary key autoincrement , " + COLUMN_TASK
			+ " text not null, " + COLUMN_EXTRA + " text );";

	@Override
    public void onCreate(SQLiteDatabase database) {

		database.execSQL(DATABASE_CREATE);

	}

	@Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
								  int newVersion) {

		Log.w("Log", "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
		// The table is dropped before onCreate, since the create statement skips an existing
		// table.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);

	}
}
