package com.ralnevan.sdk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ralnevan.sdk.util.Logger;

import java.util.Arrays;

/**
 * One provider serves the metrics, tags and registrations tables under the package-specific
 * authority.
 */
public class Provider extends ContentProvider {
	
	private static final int METRICS = 100;
	private static final int METRICS_ID = 101;
	private static final int TAG_TASKS = 200;
	private static final int REGISTRATION_TASKS = 300;
	
	/**
	 * Static, so it is rebuilt on every onCreate and shared by all instances.
	 */
	private static UriMatcher MATCHER;
	
	private static final String TAG = "Provider";
	
	private DBAdapter.DatabaseHelper dbHelper;
	
	private ContentUriData uriData;
	
	/**
	 * Deletes the tuples that satisfy where condition.
	 * 
	 * @param uri - The table of the DB which would be refer to.
	 * @param selection - representing the where condition of the query
	 * 
	 * @return number of deleted tuples.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		String table;
		// METRICS_ID is not accepted here, so deleting by an item URI throws.
		switch(MATCHER.match(uri)) {
    		case METRICS:
    			table = MetricsTable.TABLE_NAME;
    			break;
    		case TAG_TASKS:
    			table = TagTasksTable.TABLE_NAME;
    			break;
    		case REGISTRATION_TASKS:
    			table = RegistrationTasksTable.TABLE_NAME;
    			break;
    		default:
    			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// If the database cannot be opened, nothing is deleted and 0 is returned.
		SQLiteDatabase db = getFailSafeWritableDatabase(dbHelper);
		
		int rows = 0;
		if (db != null) {
			rows = db.delete(table, selection, selectionArgs);
		    
		    getContext().getContentResolver().notifyChange(uri, null);
	    }
		
	    return rows;
	}

    /**
     * Returns null instead of throwing when the helper is null or opening fails.
     */
    private SQLiteDatabase getFailSafeWritableDatabase(DBAdapter.DatabaseHelper
            dbHelper) {
        SQLiteDatabase db = null;

        try {
            if (dbHelper != null) {

                db = dbHelper.getWritableDatabase();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error while getting writableDataBase");
        }

		return db;
	}

	@Override
	public String getType(Uri uri) {
		
		String type;
		switch(MATCHER.match(uri)) {
    		case METRICS:
    			type = "vnd.ralnevan.cursor.dir/stats";
    			break;
    		case METRICS_ID:
    			type = "vnd.ralnevan.cursor.item/stats";
    			break;
    		case TAG_TASKS:
    			type = "vnd.ralnevan.cursor.dir/tags";
    			break;
    		case REGISTRATION_TASKS:
    			type = "vnd.ralnevan.cursor.dir/registrations";
    			break;
    		default:
    			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
	    return type;
	}

	/**
	 * Inserts a tuple to a table specified by the uri parameter.
	 * 
	 * @param uri - it qualifies the table in which the tuple has to be inserted.
	 * @param values - which have to be stored.
	 *    
	 * @return uri with _id attached to it.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Calls values.toString(), so a null values argument throws here.
		Logger.d(TAG, "insert(uri=" + uri + ", values="
                + values.toString() + ")");

		Uri baseUri = null;
		int match = MATCHER.match(uri);		
	    long id = 0;
        // With no database the method returns null without inserting.
        SQLiteDatabase db = getFailSafeWritableDatabase(dbHelper);

		if (db != null) {

	     
		    switch (match) {
	    		case METRICS:
					id = db.insert(MetricsTable.TABLE_NAME, null, values);
	    			baseUri = uriData.getMetricsContentURI();
	    			break;
	    		case TAG_TASKS:
					id = db.insert(TagTasksTable.TABLE_NAME, null, values);
	    			baseUri = uriData.getTagTasksContentURI();
	    			break;
	    		case REGISTRATION_TASKS:
					id = db.insert(RegistrationTasksTable.TABLE_NAME, null, values);
	    			baseUri = uriData.getRegistrationTasksContentURI();
	    			break;
	    		default:
	    			throw new UnsupportedOperationException("Unknown uri: " + uri);
		    }
	    
		    // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException here.
		    if (id <= 0) {
	    		throw new SQLException("Failed to insert row into " + uri);
			}
	    		
	    	baseUri = ContentUris.withAppendedId(baseUri, id);
		    
	    	getContext().getContentResolver().notifyChange(baseUri, null);
	    }

		return baseUri;
	}

	/**
	 * Initialize the provider by creating a new DatabaseHelper.
	 * 
	 * onCreate() is called automatically when Android creates the provider 
	 * in response to a resolver request from a client.
	 */
	@Override
	public boolean onCreate() {
		// uriData must be set before the matcher, since the matcher reads the authority from it.
		uriData = new ContentUriData(getContext());
		setupUriMatcher();

        dbHelper = new DBAdapter.DatabaseHelper(getContext());
		return dbHelper != null;
	}

	/**
	 * Selects the rows in the table specified by the uri parameter which satisfy the 
	 * where conditin and returns the projection columns of the tuples as a cursor.
	 * 
	 * @return - The projection columns of the select tuples as a Cursor object
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		
		Logger.d(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
		
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    
	    // sortOrder is ignored; rows come back in the database's default order.
	    switch(MATCHER.match(uri)) {
    		case METRICS:
    			qb.setTables(MetricsTable.TABLE_NAME);
	            break;
    		case TAG_TASKS:
    			qb.setTables(TagTasksTable.TABLE_NAME);
	            break;
    		case REGISTRATION_TASKS:
    			qb.setTables(RegistrationTasksTable.TABLE_NAME);
	            break;
	        default:
	            throw new UnsupportedOperationException("Unknown uri: " + uri);
	    }

        SQLiteDatabase db =  getFailSafeWritableDatabase(dbHelper);
		Cursor c = null;

		if (db != null) {
		    // Notifications are tied to the requested URI so observers of it see later changes.
		    c = qb.query(db, projection, selection, selectionArgs, null, null, null);
		    c.setNotificationUri(getContext().getContentResolver(), uri);
	    }

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Logger.d(TAG, "update(uri=" + uri + ", values="
                + values.toString() + ")");

		String table;
		switch(MATCHER.match(uri)) {
    		case METRICS:
    			table = MetricsTable.TABLE_NAME;
    			break;
    		case TAG_TASKS:
    			table = TagTasksTable.TABLE_NAME;
    			break;
    		case REGISTRATION_TASKS:
    			table = RegistrationTasksTable.TABLE_NAME;
    			break;
    		default:
    			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		// As with delete, an unavailable database yields 0 rows updated.
		SQLiteDatabase db = getFailSafeWritableDatabase(dbHelper);
		
		int rows = 0;

		if (db != null) {
			rows = db.update(table, values, selection, selectionArgs);
		    
		    getContext().getContentResolver().notifyChange(uri, null);
	    }

		return rows;
	}
	
	/**
	 * Example authority for package com.a is com.a.RALNEVAN_PROVIDER; "#" matches a numeric id.
	 */
	void setupUriMatcher() {
		MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	    MATCHER.addURI(uriData.getAuthority(), "metrics", METRICS);
	    MATCHER.addURI(uriData.getAuthority(), "metrics/#", METRICS_ID);
	    MATCHER.addURI(uriData.getAuthority(), "tags", TAG_TASKS);
	    MATCHER.addURI(uriData.getAuthority(), "registrations", REGISTRATION_TASKS);
	}
	
	/**
	 * Builds the authority from the package name so each app gets its own provider.
	 */
	static class ContentUriData {
		
		private final String authority;
		private static final String authoritySuffix = ".RALNEVAN_PROVIDER";

		ContentUriData(Context context) {
			this.authority = context.getPackageName() +  authoritySuffix;
		}
		
		/**
		 * @return the authority
		 */
		String getAuthority() {
			return authority;
		}

		/**
		 * @return the metricsContentURI
		 */
		Uri getMetricsContentURI() {
			return Uri.parse("content://" + authority + "/metrics");
		}

		/**
		 * @return the tagTasksContentURI
		 */
		Uri getTagTasksContentURI() {
			return Uri.parse("content://" + authority + "/tags");
		}

		/**
		 * @return the registrationTasksContentURI
		 */
		Uri getRegistrationTasksContentURI() {
			return Uri.parse("content://" + authority + "/registrations");
		}
	}
}
