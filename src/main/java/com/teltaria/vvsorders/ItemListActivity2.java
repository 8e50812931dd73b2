package com.teltaria.vvsorders;

import android.content.Intent;
import android.os.Bundle;

/**
 * The goods catalogue as a picker for the open invoice (BarList's "list" action, extra "invId").
 * A tap opens the line editor EditNum for the item; the applied line is written to the invoice
 * here, the row then shows the quantity already picked, and the caller gets RESULT_OK.
 */
public class ItemListActivity2 extends ItemListActivity {

	static final int EDIT_LINE_REQUEST = 14;
	long invId;
	int pickedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		invId = getIntent().getLongExtra("invId", -1);
		setItemPickListener(new ProgressCallback() {
			@Override
			public void onProgress(long itemId, int position) {
				pickedPosition = position;
				BarList.openInvoiceItem(ItemListActivity2.this, invId, itemId, EDIT_LINE_REQUEST);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != EDIT_LINE_REQUEST) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (resultCode != RESULT_OK || data == null) return;
		// EditNum writes nothing itself: the line is added (or merged) here, as BarList.addItem does.
		DiscountBatch line = (DiscountBatch) data.getSerializableExtra("iData");
		if (line != null) BarList.database.addInvoiceLine(line);
		else BarList.database.addItemToInvoice(invId, data.getLongExtra("item_id", -1), data.getDoubleExtra("Num", 1));
		ItemListAdapter adapter = (ItemListAdapter) listView.getAdapter();
		if (adapter != null && adapter.items != null && pickedPosition >= 0 && pickedPosition < adapter.items.size()) {
			adapter.items.get(pickedPosition).refresh();
			adapter.notifyDataSetChanged();
		}
		setResult(RESULT_OK);
	}
}
