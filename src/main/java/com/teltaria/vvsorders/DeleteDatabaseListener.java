/*
 * Turns a tap in the database list into a confirming dialog that names the chosen file and, on OK,
 * passes its index to DatabaseDeleteConfirmListener.
 */
package com.teltaria.vvsorders;

import android.content.DialogInterface;

class DeleteDatabaseListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String[] names;

    DeleteDatabaseListener(MainActivity activity, String[] names) {
        this.activity = activity;
        this.names = names;
    }
    
    /**
     * which indexes names, so names must be the array the list dialog showed; Cancel only closes.
     */
    public void onClick(final DialogInterface dialog, final int which) {
        android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_menu_delete)
                .setTitle(R.string.Database_delete)
                .setMessage(activity.getString(R.string.Database_file_delete) 
                        + " \"" + names[which] + "\"?")
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Ok, new DatabaseDeleteConfirmListener(this, which));

        dlg.show(); 
    }
}
