/*
 * Handles the choice made in an item's long-press menu: 0 edits the item, 1 asks before deleting,
 * and 2 copies it. It works on ItemListActivity through listener.activity, using the same request
 * code and row-append steps as that activity's own edit and add paths.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

class ItemLongClickDialogListener implements DialogInterface.OnClickListener
{
    final Context context;
    final ItemLongClickListener listener;
    final int position;
    final long itemId;

    ItemLongClickDialogListener(ItemLongClickListener listener, int position, Context context, long itemId) {
        this.listener=listener;
        this.position=position;
        this.context=context;
        this.itemId=itemId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which==0) //редактировать позицию
        {
            Intent intent=new Intent(listener.activity,EditItem2.class);
            listener.activity.adapter=(ItemListAdapter)listener.activity.listView.getAdapter();
            if (listener.activity.adapter==null) return;
            if (listener.activity.adapter.items==null) return;
            intent.putExtra("currId",listener.activity.adapter.items.get(position).itemId);
            intent.putExtra("position",position);
            listener.activity.startActivityForResult(intent,12);
        }
        else if (which==1) //удалить
        {
            new AlertDialog.Builder(context)
                    .setIcon(com.teltaria.vvsorders.R.drawable.ic_launcher)
                    .setTitle(com.teltaria.vvsorders.R.string.delete_title)
                    .setMessage(com.teltaria.vvsorders.R.string.delete_mess_item)
                    .setPositiveButton(com.teltaria.vvsorders.R.string.Yes, new ItemDeleteConfirmListener(this))
                    .setNegativeButton(com.teltaria.vvsorders.R.string.No, null).show();
        }
        else if (which==2) //скопировать
        {
            long newItemId=DbUtils.copyItem(itemId);
            // A positive id means the copy succeeded, and the row is appended and scrolled to, as
            // for a new item; otherwise the whole list is reloaded.
            if (newItemId>0) //позиция скопирована
            {
                ItemListAdapter adapter=(ItemListAdapter)listener.activity.listView.getAdapter();
                if (adapter==null) return;
                if (adapter.items==null) return;
                ItemRow row=new ItemRow(newItemId, null, 0, 0, null, null, false, null, null, null, 0);
                row.refresh();
                adapter.items.add(row);
                adapter.notifyDataSetChanged(); //обновить данные на форме
                listener.activity.scrollToLast();
            }
            else listener.activity.reloadItems();
        }
    }
}
