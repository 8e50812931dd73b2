package com.teltaria.vvsorders;

import android.content.DialogInterface;

class AccountDeleteConfirmListener implements DialogInterface.OnClickListener {
	final ItemActionListener itemAction;

	AccountDeleteConfirmListener(ItemActionListener listener) {
		itemAction = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Deletes the account row directly.
		BarList.database.db.delete("accounts", "_id = ?", new String[]{String.valueOf(itemAction.id)});

		// A negative id reloads without scrolling. Selection then moves to the row above the
		// deleted one, or to the first row.
		itemAction.longClickListener.activity.reloadAccounts(-3);
		itemAction.longClickListener.activity.listView.setSelection(itemAction.position > 0 ? (itemAction.position - 1) : 0);
	}
}
