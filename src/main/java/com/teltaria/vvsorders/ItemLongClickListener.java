/*
 * Long-pressing a row of ItemListActivity's list opens a dialog listing the ChooseItem array. The
 * chosen entry goes to ItemLongClickDialogListener along with the row's position, context and id.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener
{ //по долгому нажатию на позицию в списке
    final ItemListActivity activity;

    ItemLongClickListener(ItemListActivity activity) {
        this.activity=activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> a, View v, final int position, final long id) {
        final Context context=v.getContext();
        AlertDialog.Builder adb=new AlertDialog.Builder(v.getContext());
        adb.setTitle(com.teltaria.vvsorders.R.string.title_ask_what_do);
        adb.setIcon(com.teltaria.vvsorders.R.drawable.ic_launcher);
        adb.setItems(com.teltaria.vvsorders.R.array.ChooseItem,new ItemLongClickDialogListener(this,position,context,id));
        adb.show();

        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
