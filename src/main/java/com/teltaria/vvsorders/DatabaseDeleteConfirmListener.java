/*
 * Closes the shared BarList.database, deletes the database file at index in the owner's names list
 * through its activity, then calls BarList.reopenDatabase, so the connection is closed during the
 * deletion.
 */
package com.teltaria.vvsorders;

import android.content.DialogInterface;

class DatabaseDeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteDatabaseListener owner;
    final int index;
   
    DatabaseDeleteConfirmListener(DeleteDatabaseListener owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public void onClick(DialogInterface dialog, int which) {
        BarList.database.close();
        owner.activity.deleteDatabase(owner.names[index]);
        BarList.reopenDatabase();
    }
}
