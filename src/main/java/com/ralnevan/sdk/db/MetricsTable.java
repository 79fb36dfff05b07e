/*
 * Declares the stats table that holds metrics and creates it. An upgrade rebuilds the table from
 * scratch, which discards every stored metric. The column constants are the names
 * MetricsDataAccess uses when it writes and reads rows.
 */
package com.ralnevan.sdk.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MetricsTable implements Table {

    public static final String TABLE_NAME = "stats";

    /**
     * An autoincrement integer primary key, which MetricsDataAccess uses as the target of its
     * single-row delete.
     */
    public static final String COLUMN_ROWID = "_id";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_BODY = "value";
    public static final String COLUMN_TS = "timestamp";

    /**
     * Creates a new table for storing metrics in a database.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + " (" + COLUMN_ROWID + " integer primary key autoincrement, " + COLUMN_ACTION
            + " text not null, " + COLUMN_BODY + " text, " + COLUMN_TS +
            " text);";


    /**
     * Because of "if not exists", calling this on a database that already has the table does
     * nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        database.execSQL(DATABASE_CREATE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        Log.w("Log", "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // The table is dropped first because the create statement skips an existing table, so
        // without the drop the old schema would remain.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);


    }
}
