package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

/**
 * A long press opens a list of actions for the pressed account. The position is carried along so
 * the list can reselect near it after a delete.
 */
class AccountLongClickListener implements AdapterView.OnItemLongClickListener {
	final AccountsActivity activity;

	AccountLongClickListener(AccountsActivity activity) {
		this.activity = activity;
	}

	//item long click
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, final long id) {
		final Context context = v.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle(R.string.title_ask_what_do);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setItems(R.array.ChooseItem, new ItemActionListener(this, id, context, position));
		builder.show();
		// Returning true consumes the long press, so no item click follows.
		return true;
	}
}
