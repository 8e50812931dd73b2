package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Editor of a one-field reference list (units, countries, status, account types, groups, vendors,
 * pay types). The extras "Table" and "Field" name the table and its name column, "Title" and "Icon"
 * dress the action bar. A tap edits a row, a long press offers edit or delete, the menu adds a row.
 * Subclasses override editItem (two-field dialogs) and deleteItem (extra checks).
 */
public class SimpleList extends AppCompatActivity {

	protected String tableName;
	protected String fieldName;
	ListView listView;
	/** The row to select after a reload (CountryList names it selectedId, UnitList currentId). */
	public long selectedId = -1;
	public long currentId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		Bundle extras = getIntent().getExtras();
		tableName = extras.getString("Table");
		fieldName = extras.getString("Field");
		setTitle(extras.getString("Title"));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			int icon = extras.getInt("Icon", 0);
			if (icon != 0) actionBar.setIcon(icon);
		}

		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editItem(id);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				new AlertDialog.Builder(SimpleList.this)
						.setTitle(R.string.title_ask_what_do)
						.setIcon(R.drawable.ic_launcher)
						.setItems(R.array.SimpleListActions, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) editItem(id);
								else if (which == 1) deleteItem(id);
							}
						}).show();
				return true;
			}
		});
		reloadList(-1);
	}

	/**
	 * Re-reads "select _id, Field from Table order by Field" into the list and selects the row id
	 * when it is 0 or more.
	 */
	public void reloadList(long id) {
		if (!BarList.openDatabase(getApplicationContext())) return;
		Cursor cursor = BarList.database.db.rawQuery("select _id, " + fieldName + " from " + tableName
				+ " order by " + fieldName, null);
		listView.setAdapter(new SimpleCursorAdapter(this, R.layout.simple_list_item, cursor,
				new String[]{fieldName}, new int[]{android.R.id.text1}, 0));
		if (id >= 0) DateAndRoundingUtils.selectListItemById(listView, id);
	}

	/**
	 * Edits the name of row id in a text dialog; id -1 adds a row. An empty name is not saved, as
	 * the database's getOrInsert helpers refuse it too.
	 */
	public void editItem(final long id) {
		String value = "";
		if (id >= 0) {
			value = BarList.database.getFieldValue(tableName, "_id", String.valueOf(id), fieldName);
			if (value == null) value = "";
		}
		new TextInputDialog(this, value, id < 0 ? R.string.simple_list_new : R.string.simple_list_edit, 0,
				R.string.Ok, R.string.Cancel, new StringCallback() {
			@Override
			public void onValue(String newValue) {
				if (newValue.trim().length() == 0) return;
				ContentValues values = new ContentValues();
				values.put(fieldName, newValue);
				if (id < 0) {
					selectedId = BarList.database.db.insert(tableName, null, values);
				} else {
					selectedId = id;
					BarList.database.db.update(tableName, values, "_id = ?", new String[]{String.valueOf(id)});
				}
				reloadList(selectedId);
			}
		}).show2();
	}

	/**
	 * Asks, then deletes row id. A row that other rows still refer to (foreign keys are on) is
	 * kept, and a message says so.
	 */
	public void deleteItem(final long id) {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.delete_title)
				.setMessage(R.string.delete_mess)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							BarList.database.db.delete(tableName, "_id = ?", new String[]{String.valueOf(id)});
						} catch (SQLException e) {
							TextInputDialog.showInfo(SimpleList.this, getString(R.string.acc_delete_err_title),
									getString(R.string.list_delete_error));
						}
						reloadList(-1);
					}
				})
				.setNegativeButton(R.string.No, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.simple_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else if (itemId == R.id.simple_list_add) {
			editItem(-1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
