/*
 * A country list whose add and edit action opens a two-field dialog for name and code. On confirm,
 * it inserts a new Countries row or updates the existing one, then reloads the list with that row
 * selected.
 */
package com.teltaria.vvsorders;

import android.content.ContentValues;

public class CountryList extends SimpleList {

	@Override
	public void editItem(final long lId) {

		String strName = "";
		String strCode = "";
		// An id of -1 means a new country, so the dialog opens with empty fields. Otherwise both
		// fields are read from the existing row.
		if (lId != -1) {
			strName = BarList.database.getFieldValue("Countries", "_id", String.valueOf(lId), "country_name");
			strCode = BarList.database.getFieldValue("Countries", "_id", String.valueOf(lId), "country_code");
		} 

	    StringPairListener listener = new StringPairListener() {
	        @Override
	        public void onValuesEntered(String value1, String value2) {
	        	ContentValues values = new ContentValues();
	        	values.put("country_name", value1); 
	        	values.put("country_code", value2); 
	    		// Any negative id inserts a row, and the id returned by insert becomes the
	    		// selection. An existing id is updated in place and stays selected.
	    		if ( lId < 0 ) {
	    			selectedId = (int)BarList.database.db.insert("Countries", null, values);
	    		} else {
	    			selectedId = lId;
	    			BarList.database.db.update("Countries", values, "_id = ?", new String[] {String.valueOf(lId)});
	    		} 
	    		 
	    		reloadList( selectedId );        

	        }                
	   };  

		TwoStringDialog dlg = new TwoStringDialog(this, R.string.item_title_country, strName, strCode, listener);  
	    dlg.show();
	}
}
