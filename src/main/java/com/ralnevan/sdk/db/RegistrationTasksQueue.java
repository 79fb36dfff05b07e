/*
 * A first-in, first-out task queue stored in the RegistrationQueue table and reached through the
 * provider's registrations URI.
 */
package com.ralnevan.sdk.db;

import android.content.Context;

public class RegistrationTasksQueue extends TasksQueueImpl {

    public RegistrationTasksQueue(Context context) {
        super(context, new Provider.ContentUriData(context).getRegistrationTasksContentURI(),
                RegistrationTasksTable.TABLE_NAME);
    }


}
