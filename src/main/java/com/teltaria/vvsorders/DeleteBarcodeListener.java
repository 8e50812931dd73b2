/*
 * One click handler shared by every barcode row's delete button; it asks for confirmation before
 * anything is deleted.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.view.View;

class DeleteBarcodeListener implements android.view.View.OnClickListener {

	DeleteBarcodeListener(EditItem item) {
		this.item = item;
	}

	final EditItem item;
	String barcode;
	View view;

	@Override
	public void onClick(View v) {
		// The tag holds the row's barcode, and these fields are overwritten on each click, so the
		// confirm step deletes the row tapped last.
		barcode = (String) v.getTag(); 
		view = v;
		new AlertDialog.Builder(item)
		.setIcon(android.R.drawable.ic_menu_delete)
		.setTitle(R.string.delete_title).setMessage(R.string.delete_mess)
		.setPositiveButton(R.string.Yes, new ConfirmDeleteListener(this))
		.setNegativeButton(R.string.No, null).show();
	}

}
