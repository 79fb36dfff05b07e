/*
 * A first-in, first-out task queue stored in the TagQueue table and reached through the provider's
 * tags URI.
 */
package com.ralnevan.sdk.db;

import android.content.Context;

public class TagTasksQueue extends TasksQueueImpl {

    public TagTasksQueue(Context context) {
        super(context, new Provider.ContentUriData(context).getTagTasksContentURI(),
                TagTasksTable.TABLE_NAME);
    }

}
