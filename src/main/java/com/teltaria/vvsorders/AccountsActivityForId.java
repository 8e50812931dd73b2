/*
 * An account picker: choosing an account by tap, code entry or scan returns its id in the result's
 * "id" extra with RESULT_OK, then closes the screen.
 */
package com.teltaria.vvsorders;

import android.content.Intent;
import android.os.Bundle;

public class AccountsActivityForId extends AccountsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setItemSelectedListener(new LongCallback() {

			@Override
			public void onResult(long id) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("id", id);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
	}
}
