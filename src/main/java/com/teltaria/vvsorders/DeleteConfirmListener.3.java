package com.teltaria.vvsorders;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteDatabaseListener owner;
    final int index;
   
    DeleteConfirmListener(DeleteDatabaseListener owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public void onClick(DialogInterface dlg, int a) {
        BarList.database.close();
        owner.activity.deleteDatabase(owner.names[index]);
        BarList.reopenDatabase();
    }
}
