/*
 * Stores, lists and deletes metric records through the content resolver, using the provider's
 * metrics URI, which is built from the app's package name. Timestamps are written as ISO 8601 text
 * and parsed back when read. Every operation catches any Throwable, disables the SDK alarms
 * through AlarmHelper and does not rethrow. A failed read therefore returns null rather than
 * throwing.
 */
package com.ralnevan.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ralnevan.sdk.alarm.AlarmHelper;
import com.ralnevan.sdk.metrics.Metric;
import com.ralnevan.sdk.util.ISO8601;

import java.util.ArrayList;
import java.util.Date;

public class MetricsDataAccess {

    private Context context;
    private final Uri metricContentUri;


    public MetricsDataAccess(Context context){
        this.context = context;
        Provider.ContentUriData data = new Provider.ContentUriData(context);
        this.metricContentUri = data.getMetricsContentURI();
    }

    public void addMetric(String action, String value, Date date) {

        try {
            ContentValues values = new ContentValues();
            values.put(MetricsTable.COLUMN_ACTION, action);
            values.put(MetricsTable.COLUMN_BODY, value);
            // The Date is turned into ISO 8601 text because the timestamp column is a text column,
            // and getAllMetrics parses it back with ISO8601.toDate.
            values.put(MetricsTable.COLUMN_TS, ISO8601.toString(date));
            context
                    .getContentResolver().insert(metricContentUri, values);

        }catch (Throwable e){
            AlarmHelper.disableSdkAlarms(context);
        }

    }

    public void deleteMetric(long id) {

        try {
            // The selection is built by concatenation, so id 5 gives "_id=5". Because _id is the
            // primary key, at most one row is removed.
            int rowsDeleted =
                    context
                            .getContentResolver().delete(metricContentUri,
                            MetricsTable.COLUMN_ROWID + "=" + id, null);
            Log.i("", "number of the deleted rows" + rowsDeleted);
        }catch (Throwable e){

            AlarmHelper.disableSdkAlarms(context);
        }
    }


    public ArrayList<Metric> getAllMetrics() {


        try {
            // The projection fixes the column order, and the loop below reads columns by index: 1
            // is the action, 2 the value and 3 the timestamp. Column 0, the row id, is not copied
            // into the Metric.
            Cursor cursor =
                    context
                            .getContentResolver().query(
                            metricContentUri,
                            new String[]{MetricsTable.COLUMN_ROWID, MetricsTable.COLUMN_ACTION,
                                    MetricsTable.COLUMN_BODY, MetricsTable.COLUMN_TS},
                            null, null, null);

            // A null cursor falls through to return null, while an empty table yields an empty
            // list.
            if (cursor != null) {

                cursor.moveToFirst();
                ArrayList<Metric> metrics = new ArrayList<Metric>();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        Metric metric = new Metric();
                        metric.setAction(cursor.getString(1));
                        metric.setValue(cursor.getString(2));
                        // If the stored timestamp fails to parse, the exception is swallowed and
                        // the metric is still added without setTimeStamp being called.
                        try {
                            metric.setTimeStamp(ISO8601.toDate(cursor.getString(3)));
                        } catch (Exception e) {
                        }
                        metrics.add(metric);
                        cursor.moveToNext();
                    }

                }

                cursor.close();


                return metrics;

            }
        }catch (Throwable e){

            AlarmHelper.disableSdkAlarms(context);

        }

        return null;
    }

    /**
     * A null selection makes the provider delete every row of the stats table.
     */
    public void removeAllMetrics() {

        try {
            context
                    .getContentResolver().delete(metricContentUri, null, null);
        }catch (Throwable e){
            AlarmHelper.disableSdkAlarms(context);

        }

    }


}
