/*
 * Opens the SDK's single SQLite file through DatabaseHelper, which hands schema work to each table
 * object in a fixed order: metrics, tag tasks, then registration tasks. SQLiteOpenHelper calls
 * onCreate once for a new file and onUpgrade when DATABASE_VERSION is above the stored version.
 */
package com.ralnevan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: the metrics, tag tasks and registration tasks tables.
 */
public class DBAdapter {

    private static final String DATABASE_NAME = "ralnevan_sdk.db";
    /**
     * Raising this makes each table's onUpgrade run on the next open, with the old and new
     * numbers, for example 1 and 2.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each table creates and upgrades its own schema.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        private static final Table[] TABLES = {new MetricsTable(), new TagTasksTable(), new RegistrationTasksTable()};

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            for (Table table : TABLES) {
                table.onCreate(database);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            for (Table table : TABLES) {
                table.onUpgrade(database, oldVersion, newVersion);
            }
        }
    }
}
