/*
 * Runs when the user confirms a delete: removes the barcode recorded by the DeleteBarcodeListener,
 * then rebuilds the item's barcode rows.
 */
package com.teltaria.vvsorders;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

	ConfirmDeleteListener(DeleteBarcodeListener listener) {
		this.listener = listener;
	}

	final DeleteBarcodeListener listener;
	
	@Override 
	public void onClick(DialogInterface dialog, int which) {
		listener.item.ordersDb.deleteBarcode(listener.barcode);
		listener.item.refreshBarcodes();
	}
}
