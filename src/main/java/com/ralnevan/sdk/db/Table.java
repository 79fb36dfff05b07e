package com.ralnevan.sdk.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Each table creates and upgrades its own schema against a shared database.
 */
public interface Table {
	/**
	 * Callback method used to create a table specifed by this object
	 */
	void onCreate(SQLiteDatabase database);
	
	/**
	 * Callback method used to  upgrade included tables if database is upgraded in future version
	 */
	void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
