/*
 * Edits one row of the accounts table. onCreate reads the id and type extras. loadAccount fills
 * the fields from the row and only then installs the listeners that set hasChanges. saveAccount
 * writes every field back, as an update or, for a new account, an insert. applyClick saves and
 * always finishes with RESULT_OK and the account id. Back or Home asks before dropping unsaved
 * changes, and the Save menu item goes through applyClick.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Account editor, the sibling of EditItem2. Extras: "currId" (accounts._id, -1 for a new account)
 * and "currType" (account type of a new account). Returns RESULT_OK with "item_id".
 */
public class EditAccount2 extends AppCompatActivity {

	/** Text columns of accounts and the EditTexts that edit them, index by index. */
	private static final String[] textColumns = new String[]{
			"account_name", "account_code", "account_address", "account_phone",
			"account_fullname", "account_legaladdress", "account_inn", "account_kpp",
			"account_okpo", "account_ogrn", "account_bank", "account_bankcity", "account_bik",
			"account_accnum", "account_corrnum", "account_swift", "account_iban",
			"account_contract", "account_email", "account_www", "account_fax",
			"account_person", "account_person1", "account_person2",
			"account_note", "account_description"};
	/**
	 * Must stay the same length and order as textColumns, because loading and saving index both
	 * arrays by the same position.
	 */
	private static final int[] textIds = new int[]{
			R.id.acc_edit_name, R.id.acc_edit_code, R.id.acc_edit_address, R.id.acc_edit_phone,
			R.id.acc_edit_fullname, R.id.acc_edit_legaladdress, R.id.acc_edit_inn, R.id.acc_edit_kpp,
			R.id.acc_edit_okpo, R.id.acc_edit_ogrn, R.id.acc_edit_bank, R.id.acc_edit_bankcity, R.id.acc_edit_bik,
			R.id.acc_edit_accnum, R.id.acc_edit_corrnum, R.id.acc_edit_swift, R.id.acc_edit_iban,
			R.id.acc_edit_contract, R.id.acc_edit_email, R.id.acc_edit_www, R.id.acc_edit_fax,
			R.id.acc_edit_person, R.id.acc_edit_person1, R.id.acc_edit_person2,
			R.id.acc_edit_note, R.id.acc_edit_desc};

	/**
	 * The row id being edited, where a value that is not positive means a new account. After an
	 * insert it holds the new row id, or -1 when the insert fails.
	 */
	long accountId;
	long accountType;
	/**
	 * Set by the field listeners and cleared after loading or after a successful save;
	 * onBackPressed asks only while it is true.
	 */
	boolean hasChanges;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_account2);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// Without a currId extra the id is -1, and the editor opens for a new account.
		accountId = getIntent().getLongExtra("currId", -1);
		// A negative type (all accounts in the list) gives a new account type 0.
		accountType = Math.max(getIntent().getIntExtra("currType", 0), 0);
		if (accountId <= 0)
			setTitle(R.string.new_account_title);

		loadAccount();
	}

	void loadAccount() {
		// When the database cannot be opened, the form stays empty and no listeners are installed,
		// so hasChanges stays false.
		if (!BarList.openDatabase(getApplicationContext()))
			return;

		Cursor c = null;
		if (accountId > 0)
			c = BarList.database.rawQueryFirst("select * from accounts where _id = ?",
					new String[]{String.valueOf(accountId)});
		// c is null for a new account. For an existing account, the stored type replaces the one
		// taken from the extras.
		if (c != null) {
			for (int i = 0; i < textColumns.length; i++)
				DateAndRoundingUtils.setEditText(this, textIds[i], c.getString(c.getColumnIndex(textColumns[i])));
			DateAndRoundingUtils.setEditText(this, R.id.acc_edit_discount,
					DateAndRoundingUtils.formatNumber(c.getDouble(c.getColumnIndex("account_discount"))));
			((CheckBox) findViewById(R.id.acc_edit_discount_price)).setChecked(
					c.getInt(c.getColumnIndex("account_discount_price")) > 0);
			((CheckBox) findViewById(R.id.acc_edit_no_vat)).setChecked(
					c.getInt(c.getColumnIndex("account_no_vat")) > 0);
			accountType = c.getLong(c.getColumnIndex("account_type"));
			c.close();
		}

		Spinner typeSpinner = (Spinner) findViewById(R.id.acc_edit_type);
		Cursor types = BarList.database.rawQueryFirst("select _id, type_name from account_types order by type_name", null);
		DateAndRoundingUtils.setupSpinnerSelection(types, this, typeSpinner, accountType, "type_name", "_id");

		// Listeners are added after the fields are filled, so loading is not a change.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				hasChanges = true;
			}
		};
		DateAndRoundingUtils.addWatcherToEditTexts(watcher, (ViewGroup) findViewById(R.id.acc_edit_layout));
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hasChanges = true;
			}
		};
		((CheckBox) findViewById(R.id.acc_edit_discount_price)).setOnCheckedChangeListener(checkListener);
		((CheckBox) findViewById(R.id.acc_edit_no_vat)).setOnCheckedChangeListener(checkListener);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a type different from the loaded one counts, so a selection report of the
				// current type, such as the spinner's first one, leaves hasChanges alone.
				if (id != accountType)
					hasChanges = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Cleared last, so that callbacks fired while the listeners were being wired do not mark a
		// freshly loaded form as changed.
		hasChanges = false;
	}

	/** Updates the row, or inserts a new one; a blank code takes the next number of nums 2. */
	private void saveAccount() {
		ContentValues values = new ContentValues();
		for (int i = 0; i < textColumns.length; i++)
			values.put(textColumns[i], DateAndRoundingUtils.getEditTextValue(this, textIds[i]));
		values.put("account_discount", DateAndRoundingUtils.getDoubleValue((EditText) findViewById(R.id.acc_edit_discount)));
		values.put("account_discount_price", ((CheckBox) findViewById(R.id.acc_edit_discount_price)).isChecked() ? 1 : 0);
		values.put("account_no_vat", ((CheckBox) findViewById(R.id.acc_edit_no_vat)).isChecked() ? 1 : 0);
		// The selected item is read as a Cursor on the chosen type row. With nothing selected, the
		// loaded type or the type from the extras is kept.
		Cursor type = (Cursor) ((Spinner) findViewById(R.id.acc_edit_type)).getSelectedItem();
		if (type != null)
			accountType = type.getLong(type.getColumnIndex("_id"));
		values.put("account_type", accountType);

		// Row ids start at 1, so an id of 0 (an org never set) also makes a new account.
		if (accountId > 0) {
			// hasChanges is cleared only when at least one row was updated, so a save that changed
			// nothing still prompts on Back.
			if (BarList.database.db.update("accounts", values, "_id = ?",
					new String[]{String.valueOf(accountId)}) > 0)
				hasChanges = false;
		} else {
			// Only new accounts get an automatic code, and it is also written into the field so
			// the user sees it.
			if (DateAndRoundingUtils.getEditTextValue(this, R.id.acc_edit_code).equals("")) {
				String newCode = BarList.database.nextNumber(2);
				values.put("account_code", newCode);
				DateAndRoundingUtils.setEditText(this, R.id.acc_edit_code, newCode);
			}
			accountId = BarList.database.db.insert("accounts", null, values);
			// SQLiteDatabase.insert returns -1 on failure, which leaves hasChanges set and
			// accountId negative.
			if (accountId >= 0)
				hasChanges = false;
		}
	}

	/**
	 * Always finishes with RESULT_OK and accountId as item_id. v is not read, so the menu and the
	 * Back dialog pass null.
	 */
	public void applyClick(View v) {
		saveAccount();
		Intent respIntent = new Intent();
		respIntent.putExtra("item_id", accountId);
		setResult(RESULT_OK, respIntent);
		finish();
	}

	/** Yes saves and returns the result, No closes without one, Cancel stays. */
	@Override
	public void onBackPressed() {
		// Without changes, Back closes at once and sets no result.
		if (!hasChanges) {
			finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.changes_title)
				.setMessage(R.string.changes_mess)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						applyClick(null);
					}
				})
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNeutralButton(R.string.Cancel, null)
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_account2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				applyClick(null);
				return true;
			case android.R.id.home:
				// Home goes through onBackPressed, so it also asks about unsaved changes.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
