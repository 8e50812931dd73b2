/*
 * Handles the choice made in an account's long-press menu. Item 0 opens the editor for that
 * account, and item 1 starts deletion. Deletion is refused with an error dialog when an invoice
 * names the account as its partner. Otherwise it asks for confirmation and hands the delete to
 * AccountDeleteConfirmListener.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

class ItemActionListener implements DialogInterface.OnClickListener {
	final AccountLongClickListener longClickListener;
	final long id;
	final Context context;
	final int position;

	ItemActionListener(AccountLongClickListener longClickListener, long id
			, Context context, int position) {
		this.longClickListener = longClickListener;
		this.id = id;
		this.context = context;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			longClickListener.activity.openAccountEditor((int) id);
		} else if (which == 1) {
			// A non-null cursor is taken to mean that an invoice references this account. The
			// cursor is closed before the error is shown, and no confirmation dialog follows.
			Cursor cursor = BarList.database.rawQueryFirst("select _id from invoices where inv_partner_id = ?",
					new String[]{String.valueOf(id)});
			if ( cursor != null ) {
				cursor.close();

				TextInputDialog.showInfo(longClickListener.activity, longClickListener.activity.getString(R.string.acc_delete_err_title)
						, longClickListener.activity.getString(R.string.acc_delete_err_mess));
				return;
			}

			// Otherwise the user must confirm before AccountDeleteConfirmListener removes the row.
			new AlertDialog.Builder(context)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.acc_delete_title)
					.setMessage(R.string.acc_delete_mess)
					.setPositiveButton(R.string.Yes, new AccountDeleteConfirmListener(this))
					.setNegativeButton(R.string.No, null)
					.show();
		}
	}
}
