/*
 * An account picker for the orders filter: the chosen id goes into OrdersActivity's shared
 * filterHelper, its partner checkbox is ticked when present, and the screen closes without setting
 * a result.
 */
package com.teltaria.vvsorders;

import android.os.Bundle;

public class AccountsActivityForId2 extends AccountsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setItemSelectedListener(new LongCallback() {

			@Override
			public void onResult(long id) {
				if (OrdersActivity.filterHelper != null) {
					OrdersActivity.filterHelper.setPartnerId(id);
					if (OrdersActivity.filterHelper.partnerCheckBox !=null )
						OrdersActivity.filterHelper.partnerCheckBox.setChecked(true);
				}

				finish();
			}
		});
	}
}
