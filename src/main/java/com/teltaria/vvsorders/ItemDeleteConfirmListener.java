package com.teltaria.vvsorders;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

/**
 * Runs on confirming deletion. It reads the item at the long-pressed position when clicked, so the
 * list must be unchanged since the long press.
 */
class ItemDeleteConfirmListener implements DialogInterface.OnClickListener
{ //обработчик нажатия на ответе на запрос об удалении
	final ItemLongClickDialogListener dialogListener;

	ItemDeleteConfirmListener(ItemLongClickDialogListener dialogListener) {
		this.dialogListener=dialogListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean deleted=BarList.database.deleteItem(((ItemListAdapter)dialogListener.listener.activity.listView.getAdapter()).items.get(dialogListener.position).itemId);
		if (deleted==false)
		{
			Activity activity=dialogListener.listener.activity;
			TextInputDialog.showInfo(activity,activity.getString(com.teltaria.vvsorders.R.string.acc_delete_err_title),
					dialogListener.listener.activity.getString(com.teltaria.vvsorders.R.string.list_delete_error));
		}
		else
		{
			// The row is removed from the adapter only after the database delete succeeded.
			ListView listView=dialogListener.listener.activity.listView;
			((ItemListAdapter)listView.getAdapter()).items.remove(dialogListener.position);
			((ItemListAdapter)listView.getAdapter()).notifyDataSetChanged(); //обновить данные на форме
			listView=dialogListener.listener.activity.listView;
			int position=dialogListener.position;
			// Selects the previous row. The first row stays at 0.
			if (position>0) --position; //перейти на предыдущий товар
			else position=0;
			listView.setSelection(position);
		}
	}
}
