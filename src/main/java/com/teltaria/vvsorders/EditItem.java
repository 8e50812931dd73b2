/*
 * Activity that edits one item: name, code, price, pack count, service flag, group, unit and its
 * barcodes. onCreate reads the extras isNew, currId and position and opens the shared database
 * through BarList. loadItem then fills the form and both spinners, and refreshBarcodes lists the
 * stored barcodes. Text edits, spinner changes and checkbox toggles set the changed flag, which
 * onBackPressed uses to offer saving. Adding a barcode to a new item saves the item first, so the
 * barcode can point at a stored row. applyClick saves and returns item_id, position and isNewGroup
 * to the caller.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.google.zxing.integration.android.IntentIntegrator;

@SuppressLint("NewApi")
public class EditItem extends AppCompatActivity {

	/**
	 * Shared database taken from BarList.database in onCreate. ConfirmDeleteListener also reaches
	 * it through this field.
	 */
	OrdersDatabase ordersDb;
	
	private EditText	 nameEdit;
	private Spinner 	 groupSpinner;
	private Spinner 	 unitSpinner;
	private EditText	 priceEdit;
	private CheckBox  serviceCheck;
	private ImageButton addGroupButton;
	private ImageButton addUnitButton;
	private ImageButton addBarcodeButton;
	/**
	 * Cursors behind the group and unit spinners. They stay open while the adapters use them, are
	 * requeried when a group or unit is added, and are closed in onDestroy.
	 */
	private	Cursor	  groupCursor;
	private	Cursor	  unitCursor;
	/**
	 * Row id of the item. It is -1 when the intent has no currId, and it takes the inserted id
	 * after the first save of a new item. Barcodes are stored against this id.
	 */
	private long itemId;
	private long unitId;
	private long groupId;
	/**
	 * True until saveItem inserts the row. After that, later saves update the row instead of
	 * inserting another.
	 */
	private boolean isNew;
	/**
	 * Marks user edits. onCreate clears it after filling the form, so loading values does not
	 * count as a change.
	 */
	private boolean changed;
	/**
	 * Set only by addGroup and reported back as isNewGroup.
	 */
	private boolean newGroup;
	/**
	 * Passed through unchanged from the intent extras to the result.
	 */
	private int position;
	
	/**
	 * Rebuilds the barcode rows from scratch: it clears the container, then inflates one item_bar
	 * row per stored code. All rows share one DeleteBarcodeListener, and each delete button
	 * carries its barcode in its tag, which the listener reads on click.
	 */
	final void refreshBarcodes() {
		LinearLayout linear = (LinearLayout) findViewById(R.id.list_recycled_parts);
	    linear.removeAllViews();
	
		// The code is aliased as _id so the loop can read it by BaseColumns._ID.
		String sql = "select code as _id from barcodes where item_id = ?";
		
		Cursor cur = ordersDb.rawQueryFirst(sql, new String[] { String.valueOf(itemId) });

		// A null or empty result leaves the container empty. The cursor is still closed below.
		if ((cur != null) && (cur.getCount() > 0)){
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			DeleteBarcodeListener deleteListener = new DeleteBarcodeListener(this);
			
			cur.moveToFirst();		
			while (!cur.isAfterLast()) {
				String barcode = (cur.getString(cur.getColumnIndex(BaseColumns._ID)));
					View customView = inflater.inflate(R.layout.item_bar, null);
					TextView textView = (TextView) customView.findViewById(android.R.id.text1);
					textView.setText(barcode);
					linear.addView(customView);
					ImageButton button = (ImageButton) customView.findViewById(R.id.imageButton1);
					button.setOnClickListener(deleteListener);
					button.setTag(barcode);
				cur.moveToNext();
			}
		}
		if (cur != null) cur.close();
		
	}
	
	/**
	 * Binds the cursor to the spinner, showing textField, and selects the row whose valueField
	 * equals selectedValue. A null or empty cursor leaves the spinner untouched. The loop does not
	 * stop at a match, so with duplicate values the last match wins. With no match, the spinner
	 * keeps its default first row.
	 */
	public static void populateSpinner(Cursor cur, Context context, Spinner spinner, 
			                           long selectedValue, final String textField, final String valueField) {
		if ((cur != null) && (cur.getCount() != 0)) {
			
			String[] from = { textField};  
			int[] to = { android.R.id.text1 };     

			ResourceCursorAdapter cursorAdapter = new SimpleCursorAdapter(
				      context, android.R.layout.simple_spinner_item,  
				      cur, 
				      from, 
				      to, 0);

			cursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(cursorAdapter);		
		
			for (int pos = 0; pos < spinner.getCount(); pos++) {
				// Each item is the adapter's cursor moved to row pos, so valueField is read from
				// that row.
				Cursor item = (Cursor) spinner.getItemAtPosition(pos);
				long currCode = item.getLong(item.getColumnIndex(valueField)); 
				if (currCode == selectedValue) {
					spinner.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Writes the form to the items table. It updates the existing row, or inserts a new one and
	 * keeps its id so later saves update that row. It does nothing when BarList.openDatabase
	 * fails.
	 */
	private void saveItem(){
		if (!BarList.openDatabase(getApplicationContext())) return;
		
		ContentValues itemRecord = new ContentValues();
		itemRecord.put("item_name", nameEdit.getText().toString());
		itemRecord.put("item_price", priceEdit.getText().toString());
		// With no unit selected, the column is left out, so an update keeps the stored unit.
		Cursor selectedUnit = (Cursor) unitSpinner.getSelectedItem();
		if (selectedUnit != null) {
			unitId = selectedUnit.getInt(selectedUnit.getColumnIndex(BaseColumns._ID));
			itemRecord.put("item_unit_id", unitId);
		}
		// A group id of 0 or below means no group, and the column is left out.
		if (groupId > 0){
			itemRecord.put("item_group_id", groupId);
		}
		itemRecord.put("item_changed", 1);
		itemRecord.put("item_code", DateAndRoundingUtils.getEditTextValue(this, R.id.edit_item_code));
		itemRecord.put("item_num_in_pack", DateAndRoundingUtils.getEditTextValue(this, R.id.edit_item_in_pack));
		itemRecord.put("item_is_service", serviceCheck.isChecked()? 1 : 0);

		// Only a stored item with a positive id is updated. Anything else is inserted.
		if (itemId > 0 && !isNew){
			ordersDb.db.update("items", itemRecord, BaseColumns._ID + " = ?", new String[] { String.valueOf(itemId) });		
		} else {
			// A new item with an empty code field gets a generated number from the database
			// instead.
			if (DateAndRoundingUtils.getEditTextValue(this, R.id.edit_item_code).equals("")){
				itemRecord.put("item_code", BarList.database.nextNumber(1));
			}
			// Keeping the returned row id is what lets later saves and barcode inserts refer to
			// this row.
			itemId = (int) ordersDb.db.insert("items", null, itemRecord);
			isNew = false;
		}
	}
    
	/**
	 * Starts a ZXing scan whose result arrives in onActivityResult. A new item is saved first so
	 * the scanned barcode has a row id to attach to. onCreate reads currId and isNew from the
	 * intent, so writing them back keeps a recreated activity on the saved row.
	 */
	void scanBarcode(View v) {  
		if (isNew) {
			saveItem(); 
		}
		this.getIntent().putExtra("currId", itemId);
		this.getIntent().putExtra("isNew", isNew);
   		IntentIntegrator qrScannerObj = new IntentIntegrator(EditItem.this);
        qrScannerObj.initiateScan();
	}
	
	/**
	 * Prompts for a barcode typed by hand, saving a new item first as scanBarcode does. The list
	 * is rebuilt only when saveBarcode returns true.
	 */
	void addBarcodeManually(View v) {
		if (isNew) {
			saveItem(); 
		}
    	final EditItem theOuter = this;
    	new TextInputDialog(this, "", R.string.new_code_title, 0, R.string.Ok, R.string.Cancel, 
    		new StringCallback() {
				@Override
				public void onValue(String value) {
			    	if (ordersDb.saveBarcode(value, itemId, false)) {
			    		theOuter.refreshBarcodes();  
			    	}
				}				
			}).show2();
	}
    
	/**
	 * Saves, returns the result and closes. The view is not used, so the menu and the back dialog
	 * call this with null.
	 */
	public void applyClick(View v) { 
		saveItem(); 

		Intent resultIntent = new Intent();
		resultIntent.putExtra("item_id", itemId);
		resultIntent.putExtra("position", position);
		resultIntent.putExtra("isNewGroup", newGroup);  
		setResult(Activity.RESULT_OK, resultIntent); 
		finish();
	}
	
	/**
	 * Prompts for a group name. getOrInsertGroup yields its id, and only a positive id is applied.
	 * The existing cursor is requeried so the new group appears in the spinner, or a cursor is
	 * created if none exists yet. The new group is then preselected, and both changed and newGroup
	 * are set.
	 */
	void addGroup(View v) {
    	new TextInputDialog(this, "", R.string.new_group_title, 0, R.string.Ok, R.string.Cancel,
    		new StringCallback() {
				@Override
				public void onValue(String value) {
		        	long id = ordersDb.getOrInsertGroup(value); 
			       	if (id > 0) {
			       		groupId = id;
			    		if (groupCursor != null) groupCursor.requery();
			    		else groupCursor  = ordersDb.rawQueryFirst("select _id, group_name from groups", null);
			    		populateSpinner(groupCursor, EditItem.this, groupSpinner, groupId, "group_name", BaseColumns._ID); 
			    		changed = true;
			    		newGroup = true;
			    	}
				}
    	}).show2();
	}

	/**
	 * Same flow as addGroup, for units. It does not touch newGroup.
	 */
	void addUnit(View v) {
    	new TextInputDialog(this, "", R.string.new_unit_title, 0, R.string.Ok, R.string.Cancel,
    		new StringCallback() {
				@Override
				public void onValue(String value) {
			       	long id = ordersDb.getOrInsertUnit(value); 
			       	if (id > 0) {
			       		unitId = id;
			    		if (unitCursor != null) unitCursor.requery();
			    		else unitCursor = ordersDb.rawQueryFirst("select _id, unit_name from units", null);
			    		populateSpinner(unitCursor, EditItem.this, unitSpinner, unitId, "unit_name", BaseColumns._ID); 
			    		changed = true;
			    	}
				}
    	}).show2();
	}
    
	/**
	 * For a stored item, fills the form from its items row. For a new item, takes groupId from the
	 * groupId extra, where a missing extra reads as 0. Then it loads both spinners with the
	 * current ids preselected and attaches listeners that mark changes.
	 */
	void loadItem() { 	
		if (!BarList.openDatabase(getApplicationContext())) return;
		
		Cursor itemCursor;
		
		if (itemId >=0 && !isNew){ 
			
			// This local shadows the field but refers to the same BarList.database object.
			OrdersDatabase ordersDb = BarList.database;
			
			itemCursor = ordersDb.rawQueryFirst("select * from items where _id = ?", new String[] { String.valueOf(itemId) });
		
		    if (itemCursor != null) {
		    	if (itemCursor.moveToFirst()) {
		    		DateAndRoundingUtils.setEditText(this, R.id.edit_item_name, itemCursor.getString(itemCursor.getColumnIndex("item_name")));
		    		DateAndRoundingUtils.setEditText(this, R.id.edit_item_code, itemCursor.getString(itemCursor.getColumnIndex("item_code")));
		    		// A zero price or pack count leaves the field empty instead of showing 0.
		    		if (itemCursor.getDouble(itemCursor.getColumnIndex("item_price")) != 0)
		    			DateAndRoundingUtils.setEditText(this, R.id.edit_item_price, itemCursor.getString(itemCursor.getColumnIndex("item_price")));
		    		if (itemCursor.getDouble(itemCursor.getColumnIndex("item_num_in_pack")) != 0)
		    			DateAndRoundingUtils.setEditText(this, R.id.edit_item_in_pack, itemCursor.getString(itemCursor.getColumnIndex("item_num_in_pack")));
		    		groupId = itemCursor.getInt(itemCursor.getColumnIndex("item_group_id"));
		    		unitId = itemCursor.getInt(itemCursor.getColumnIndex("item_unit_id"));
		    		serviceCheck.setChecked(itemCursor.getInt(itemCursor.getColumnIndex("item_is_service"))>0);
		    	}
		        itemCursor.close();
		    }
		} else {
			groupId = getIntent().getExtras().getLong("groupId");
		}
		
    	groupCursor = ordersDb.rawQueryFirst("select _id, group_name from groups", null); 
		populateSpinner(groupCursor, this, groupSpinner, groupId, "group_name", BaseColumns._ID); 
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view,
					int pos, long id) { 
				Cursor group = (Cursor) parent.getItemAtPosition(pos);
				long selectedId = group.getInt(group.getColumnIndexOrThrow(BaseColumns._ID));
				// Only a selection that differs from the stored id counts as a change. So the
				// spinner reporting its preselected row does not set changed.
				if (selectedId != groupId) {
					changed = true;
					groupId = selectedId;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}  			
		});
		
    	unitCursor  = ordersDb.rawQueryFirst("select _id, unit_name from units", null);
		populateSpinner(unitCursor, this, unitSpinner, unitId, "unit_name", BaseColumns._ID); 
		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view,
					int pos, long id) { 
				Cursor unit = (Cursor) parent.getItemAtPosition(pos);
				long selectedId = unit.getInt(unit.getColumnIndexOrThrow(BaseColumns._ID));
				if (selectedId != unitId) {
					changed = true;
					unitId = selectedId;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}  			
		});

		// Any toggle of the checkbox, in either direction, counts as a change.
		serviceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changed = true;
			}
		});
    }

	/**
	 * Opens the Help activity and names the help file through the hlpFile extra.
	 */
	public void showHelp(){
    	Intent intent = new Intent(this, Help.class);
    	intent.putExtra("hlpFile", this.getString(R.string.HelpEditItem));
    	startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("requestCode "+String.valueOf(requestCode), String.valueOf(resultCode));
        // parseActivityResult returns null for results that are not from the scanner, so other
        // results are ignored. The scanned text comes from the SCAN_RESULT extra and is stored for
        // the current itemId.
        if (IntentIntegrator.parseActivityResult(requestCode, resultCode, intent) != null) {           
            if (intent != null) {
                final String barcode = intent.getStringExtra("SCAN_RESULT");
		    	if (ordersDb.saveBarcode(barcode, itemId, false)) {
		    		refreshBarcodes();  
		    	}
            }
        } 
    }
	
	@Override
	public void onBackPressed(){
		// With no changes, the activity closes at once. Otherwise Yes saves through applyClick, No
		// closes without saving, and Cancel stays on the form.
		if (!changed) finish();
		else
			  new AlertDialog.Builder(this)
		        .setIcon(R.drawable.ic_launcher)
		        .setTitle(R.string.changes_title) 
		        .setMessage(R.string.changes_mess)
		        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		            	applyClick(null);
		            }
		        })
		        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() { 
		        	
		    		public void onClick(DialogInterface dialog, int which) {
		    			finish();
		    		}
				}).setNeutralButton(R.string.Cancel, null).show(); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_item);
		
		nameEdit = (EditText) findViewById(R.id.edit_item_name);
		groupSpinner = (Spinner) findViewById(R.id.spin_group);
		unitSpinner = (Spinner) findViewById(R.id.spin_unit);
		priceEdit = (EditText) findViewById(R.id.edit_item_price);
		serviceCheck = (CheckBox) findViewById(R.id.edit_item_service);
		
		changed = false;
		newGroup = false;
		
		// Extras are read before the database opens. If openDatabase fails, onCreate returns here
		// with no listeners, action bar or barcode list set up.
		isNew  = getIntent().getExtras().getBoolean("isNew");
		if (isNew) setTitle(R.string.new_item_title);
		// -1 marks a missing id. loadItem still queries an id of -1 when isNew is false, and
		// saveItem then inserts, because its test needs an id above 0.
		itemId = getIntent().getExtras().getLong("currId", -1);
		position = getIntent().getExtras().getInt("position");
		
		if (!BarList.openDatabase(getApplicationContext())) return;
		ordersDb = BarList.database;
		loadItem();
		// Clears any flag raised while loadItem filled the spinners and fields.
		changed = false;
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.goods);
		}
		
		
		// One watcher shared by every text field; any keystroke sets changed.
		TextWatcher textWatcher = new TextWatcher(){  
		    public void afterTextChanged(Editable s) {  
		    } 
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		  
		    public void onTextChanged(CharSequence s, int start,
		              int before, int count) { 
		    	changed  =true; 
		    }  
		}; 
		
		nameEdit.addTextChangedListener(textWatcher);
		priceEdit.addTextChangedListener(textWatcher);
		ViewGroup containerView = (ViewGroup) findViewById(R.id.edit_item_layout);
		// Passes the same watcher to DateAndRoundingUtils for the edit texts inside the item
		// layout.
		DateAndRoundingUtils.addWatcherToEditTexts(textWatcher, containerView);
		
		refreshBarcodes();
		// Cleared again after the barcode list is built, before the user can act.
		changed = false;
		
		addGroupButton   = (ImageButton) findViewById(R.id.but_add_group);
		addUnitButton    = (ImageButton) findViewById(R.id.but_add_unit);
		addBarcodeButton = (ImageButton) findViewById(R.id.but_add_barcode);
		// This button starts a camera scan, while but_add_barcode opens manual entry.
		ImageButton addBarcodeButton2 = (ImageButton) findViewById(R.id.but_add_barcode2);
		addBarcodeButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scanBarcode(view);
			}
		});
		addGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addGroup(view);
			}
		});
		addUnitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addUnit(view);
			}
		});
		addBarcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addBarcodeManually(view);
			}
		});
		
		// Keeps the soft keyboard hidden when the form opens.
		EditItem.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_item, menu);
		return true;
	}
	

	@Override
	protected void onDestroy() {
		// The spinner cursors are closed here because the adapters used them until now.
		if (groupCursor != null) groupCursor.close();
		if (unitCursor != null) unitCursor.close();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_save:
			applyClick(null);
			return true;
		case R.id.action_help:
			showHelp();
			return true;
		// The home arrow goes through onBackPressed, so unsaved changes still prompt. The default
		// case returns true as well, so every menu item counts as handled.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return true;
		}
	}
}
