/*
 * Edits rows of the units table through a two-field dialog. It either inserts a new row or updates
 * an existing one, then reloads the inherited list with that row as current.
 */
package com.teltaria.vvsorders;

import android.content.ContentValues;

public class UnitList extends SimpleList {

	@Override
	public void editItem(final long id) {
		String unitName = "";
		String unitCode = "";
		// An id of -1 opens the dialog empty for a new unit; any other id loads both columns of
		// that row.
		if (id != -1) {
			unitName = BarList.database.getFieldValue("units", "_id", String.valueOf(id), "unit_name");
			unitCode = BarList.database.getFieldValue("units", "_id", String.valueOf(id), "unit_code");
		}

		final TwoStringDialog dialog = new TwoStringDialog(this, R.string.edit_item_unit, unitName, unitCode,
				new StringPairListener() {
					public void onValuesEntered(String name, String code) {
						ContentValues cv = new ContentValues();
						cv.put("unit_name", name);
						cv.put("unit_code", code);
						// A negative id inserts a row, and its new row id becomes currentId so
						// that reloadList can select it.
						if (id < 0) { 
							currentId = (int) BarList.database.db.insert("units", null, cv);
						} else {
							currentId = id;
							BarList.database.db.update("units", cv, "_id = ?", new String[]{String.valueOf(id)});
						}
						reloadList(currentId);
				}});
		dialog.show();
	}
}
