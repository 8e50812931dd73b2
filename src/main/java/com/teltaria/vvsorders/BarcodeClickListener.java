/*
 * Asks before deleting one barcode row of the item being edited. On Yes it removes the code taken
 * from the clicked button's tag through the owner's database, then rebuilds the owner's barcode
 * list inside rowView.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class BarcodeClickListener implements View.OnClickListener {
	final EditItem2 owner;
	final View rowView;
	String barcodeCode;
    View clickedView;
	 
	BarcodeClickListener(EditItem2 owner, View rowView){
		this.owner = owner;  
		this.rowView = rowView;  
	}  

 	@Override  
 	public void onClick(View view) {
		 // Stored in a field, so the Yes handler deletes the code of whichever button was clicked
		 // last.
		 barcodeCode = (String) view.getTag(); 
	  clickedView = view;
	  new AlertDialog.Builder(owner)
	  .setIcon(android.R.drawable.ic_menu_delete)
	  .setTitle(R.string.delete_title)
	  .setMessage(R.string.delete_mess_barcode)
	  .setPositiveButton(R.string.Yes, 
			  new DialogInterface.OnClickListener(){
	      	    public void onClick(DialogInterface dialog, int which) {
					owner.database.
	      	    		deleteBarcode(barcodeCode);
					owner.loadBarcodes(rowView);
				}            	    
	      	    })
	  .setNegativeButton(R.string.No, null)
       .show();
 	}


}
