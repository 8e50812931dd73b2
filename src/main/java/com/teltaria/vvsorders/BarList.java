/*
 * Runs the screen for editing one order (invoice) held in the shared orders database. It loads the
 * order header and its lines, shows a running total, and lets the user add goods by typing a code,
 * by camera scan, or from a hardware scanner broadcast. Each code first passes through
 * handleSpecialCode. It then either opens the quantity editor (processScannedCode) or adds a line
 * at once (addScannedItem), falling back to a partner lookup or item creation when nothing
 * matches. Child screens report back through onActivityResult, which refreshes the list and sum,
 * sets the changed flag and restarts the input that was in use. Accepting goes through saveOrder
 * and saveAndRefresh, which update stock and lock editing; finishWithResult reports the order id
 * to the caller only when something changed.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;

import filedialog.FileDialog;
import filedialog.FileDialogMode;
import filedialog.FileSelectedListener;
import app.banks.JsNumberHolder;

/**
 * Expects the order id in the currId intent extra (-1 when absent) and an optional isChange flag.
 * createOrder writes both back into the activity's own intent, so a recreated activity reopens the
 * same order. Most fields below are filled by loadOrder and gate later actions.
 */
@SuppressLint("NewApi")
public class BarList extends AppCompatActivity {

    /**
     * Request code for items entered in the manual input dialog. Results with this code reopen
     * that dialog, so codes can be entered one after another.
     */
    private final int keycode = 123;
    /**
     * Request code for camera scans; results with it relaunch the camera scan for the next code.
     */
    private final int clickcode = 125;
    /**
     * Request code for editing an existing line picked from the list; its result is refused once
     * the order is accepted.
     */
    private final int code_edit_num = 124;
    /**
     * Request code for OrderOptions; only a RESULT_OK reply reloads the order.
     */
    private final int to_options = 130;
    /**
     * Request code for picking a partner when a new order has no default partner; a RESULT_OK
     * reply creates the order.
     */
    private final int to_accounts_message = 131;
    /**
     * Request code for the print list; its reply reloads the order whatever the result code.
     */
    private final int print_order_result_code = 132;
    /**
     * Request code used by ScanReceiver for hardware scans. Results with it add the item but
     * restart neither the manual dialog nor the camera.
     */
    private final int to_full_version_key = 126;

    /**
     * Single connection shared by every instance and by the static helpers. openDatabase creates
     * it lazily and replaces it whenever its handle is null.
     */
    public static OrdersDatabase database;
    
    /**
     * Same as openDatabase, using the application context kept by MainActivity.
     */
    public static boolean isDatabaseReady(){
    	return openDatabase(null);
    }

    /**
     * Opens the current base if needed and reports whether a usable open handle exists. The base
     * name comes from MainActivity.currentBaseName, else from CurrBaseName in the Database
     * preferences (orders.base when unset). A new OrdersDatabase is built only when none exists or
     * its handle is null. Each false return prints its own console message (1, 2 or 3), which
     * shows which check failed.
     */
    public static boolean openDatabase(Context context){

        // A null context falls back to the application context, so static callers can pass null.
        if (context == null)
            context = MainActivity.applicationContext;

    	String baseName = MainActivity.currentBaseName;
    	
    	if (database == null || database.db == null) {
            if (baseName == null  && context != null) {
    			SharedPreferences prefs = context.getSharedPreferences("Database",MODE_PRIVATE);
    			baseName = prefs.getString("CurrBaseName", "orders.base");
    		}

            database = new OrdersDatabase(context, baseName);
    		database.openDatabase();
    	}
    	
        if (database == null) {
            System.out.println("Not opened database 1");
            return false;
        }
        if (database.db == null) {
            System.out.println("Not opened database 2");
            return false;
        }
        // A handle that exists but was closed is reopened once; if it is still closed the method
        // reports false.
        if (!database.db.isOpen())
        	database.openDatabase();
        
        if (!database.db.isOpen()) {
            System.out.println("Not opened database 3");
            return false;
        }
        
        return true;
    }

    /** After the database file was closed and deleted or replaced: open the current base again. */
    public static boolean reopenDatabase(){
        // Dropping the old object makes openDatabase build a new one from the current base name
        // instead of reusing a stale handle.
        database = null;
        return openDatabase(MainActivity.applicationContext);
    }

    /**
     * Exposes the static actionsEnabled flag that also gates clearing, downloading, listing and
     * both input methods here.
     */
    public static boolean isEditAllowed(){
        return actionsEnabled;
    }

    /**
     * Order kind read from inv_type. loadOrder labels 0 to 3 with the buy_from, sale_to,
     * return_to_suppliers and return_from_buyers strings. The value selects prices, stock
     * colouring and the stock direction passed to saveAndRefresh.
     */
    int orderType;

    private long partnerId;
    /**
     * Discount percent shown in the header. applyPartnerByCode also applies it to the lines when
     * it is above zero.
     */
    private double partnerDiscount;

    private TextView sumText;
    private CheckBox numCheck;

    private long payTypeId;
    /**
     * Pay type for the next order created, or null for none. newOrder fills or clears it, and
     * acceptOrder resets it.
     */
    private Long newPayTypeId = null;

    /**
     * Acceptance state from inv_accept: 0 means open. Above 0 the order is locked, and scanKey,
     * scanClick, listItems, clearAll and line editing refuse to act.
     */
    int acceptState;
    private long orderId;
    private long statusId;

    private Spinner statusSpinner;
    private CheckBox activeCheck;

    /**
     * Guards receiver registration in onCreate, unregistration in onDestroy and the scanner
     * broadcasts in onPause/onResume, so it must keep one value for the activity's whole life.
     */
    boolean scannerEnabled = true;

    String invoiceNumber;
    String invoiceDate;
    
	/**
	 * Records whether the manual dialog or the camera started a command code, so the same kind of
	 * input resumes when the action's result comes back. createOrder and onActivityResult consume
	 * and clear these flags.
	 */
	private boolean pendingKeyScan;
	private boolean pendingClickScan;

    /**
     * Список товаров в документе
     */
    private ListView itemList;

    /**
     * Static, so the radio choice in createNewItemDialog is remembered for the next new item, even
     * in another instance.
     */
    static boolean newCodeSelected = false;

    private ScanReceiver myReceiver;

    private ActionBar actionBar;

    /**
     * Adapter whose cursor addItem and the list-items result requery in place. When it is null,
     * those paths rebuild the list with loadItems instead.
     */
    public SimpleCursorAdapter listAdapter;

    // Receives barcodes broadcast by the DataWedge scanner service
    private class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra key under which the scanner service puts its decoded text.
            String scanbarcode = intent.getStringExtra("com.hht.emdk.datawedge.data_string");

            // Hardware scans carry to_full_version_key, so after a command code or an added item
            // no dialog or camera is restarted.
            if (handleSpecialCode(scanbarcode, to_full_version_key)) return;

            // A checked numCheck means the quantity is asked for in EditNum; unchecked means the
            // line is added at once.
            if (numCheck.isChecked()) {
                processScannedCode(scanbarcode, to_full_version_key);
            } else {
                addScannedItem(scanbarcode, to_full_version_key);
            }
            scrollToBottom();
        }
    }
    /**
     * Builds the line list off the UI thread through FactoryAdapterTask; the factory loads the
     * invoice lines and binds them to R.layout.item. A currId of 0 or more selects that line once
     * loading ends, and -1 skips selection. Nothing happens when the database can't be opened.
     */
    private void loadItems(final long currId){
        if (!openDatabase(getApplicationContext()))
            return;

        final FactoryAdapterTask task = new FactoryAdapterTask(this, "", orderId, itemList, 0);

        task.setFactory(new AdapterFactory() {
            @Override
            public ListAdapter create(Context context, String filterText, long invoiceId, int sortMode) {
                try {
                    final Cursor cursor = database.loadInvoiceLines(invoiceId);

                    // A null cursor yields a null adapter, which leaves the list empty.
                    if (cursor == null) {
                        System.out.println("No selected records!");
                        return null;
                    }

                    // Columns map by position onto the views in the to array, e.g. outprice to
                    // R.id.item_price and invcitem_total to R.id.item_total.
                    String[] columns = new String[]{"code", "num", "item_name" , "outprice", "item_num", "unit_name", "invcitem_total" };
                    int[] to = new int[]{R.id.code, R.id.item_num,  R.id.item_name ,
                            R.id.item_price,
                            R.id.store,
                            R.id.unit, R.id.item_total };

                    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.item, cursor, columns, to, 0);
                    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Cursor row, int column) {
                            // Binder indexes refer to cursor columns, not to the columns array.
                            // Cursor columns 6 and 11 are drawn as money: 1234.5 becomes 1,234.50,
                            // with grouping from the default locale.
                            if (column==6 || column == 11) {
                                double amount = row.getDouble(column);
                                ((TextView)view).setText(String.format("%,4.2f",amount));
                                return true;
                            }
                            if (column == 8 || column == 9) {
                                // When cursor column 10 holds 1, column 8 shows the service label
                                // and column 9 is blanked. Returning true stops the default
                                // binding from overwriting them.
                                if (row.getInt(10)==1) { // услуга
                                    TextView textView = ((TextView) view);
                                    if (column == 8)
                                        textView.setText(R.string.service);
                                    else
                                        textView.setText("");

                                    return true;
                                } else {
                                    // For open orders of type 1 or 3, the text turns red when the
                                    // line quantity in column 2 exceeds the stock in column 8
                                    // (e.g. 5 against 3). Only the colour is set here; falling
                                    // through to false lets the adapter still write the text.
                                    if ((orderType == 1 || orderType == 3 ) && acceptState == 0) {
                                        double stock = row.getDouble(8);
                                        double qty =  row.getDouble(2);
                                        ((TextView) view).setTextColor(qty > stock ? Color.RED : Color.BLACK);
                                    }
                                }
                            }

                            return false;

                        }
                    });
                    return adapter;
                } catch (Exception e) {
                    System.out.println(e.getMessage());

                    return null;
                }
            }
        });
        if (currId >= 0)
            task.setCallback(new SimpleActionListener() {
                    @Override
                    public void onAction() {
                        DateAndRoundingUtils.selectListItemById(itemList,currId);
                    }
                });

        task.execute();

    }
    /**
     * Shows the total of all lines of the current order in the same format as the line totals.
     * Needs sumText bound and the database open.
     */
    private void updateSum(){
    	double sum = database.sumInvoiceTotal(orderId);
    	sumText.setText(String.format("%,4.2f", sum));
    }
    /**
     * Starts EditNum for one line and delivers its result to the caller's onActivityResult under
     * intentcode. lineId goes out under invc_id, or -1 when a new line is wanted. num is the
     * proposed quantity and oldNum the quantity already in the invoice; isAdd and isNew tell the
     * editor whether to add to a line or create one.
     */
    public static void openEditNum(Activity context,long item_id, long inv_id
    		,long lineId, double num, double oldNum, double price, int intentcode, boolean isAdd, boolean isNew){
    	final Intent intent = new Intent(context, EditNum.class);
		Bundle extras = new Bundle();
		extras.putDouble("num", num);
        extras.putDouble("oldNum", oldNum);
		extras.putLong("item_id", item_id);
		extras.putLong("inv_id", inv_id);
		extras.putLong("invc_id", lineId);
		extras.putDouble("price", price);
		extras.putBoolean("isAdd", isAdd);
		extras.putBoolean("isNew", isNew);
		intent.putExtras(extras);
		context.startActivityForResult(intent, intentcode);

    }

    /**
     * Loads the header row for orderId and copies its state into fields and header views. A null
     * cursor ends the load with every field unchanged. The acceptance state and type read here
     * gate most later actions, so callers reload after anything that changes the row.
     */
    private void loadOrder(){
        if (!isDatabaseReady())
            return;

        // The left joins bring the partner and pay type names with the row, and still return the
        // row when either id has no match.
        Cursor invRec = database.rawQueryFirst("select invoices.*, account_name, paytypes_name from invoices"
                        + " left outer join accounts on accounts._id = inv_partner_id"
                        + " left outer join paytypes on paytypes._id = inv_pay_type"
                        + " where invoices._id = ?", new String[]{String.valueOf(orderId)});
        if (invRec == null)
            return;

        invoiceNumber = invRec.getString(invRec.getColumnIndex("inv_num"));

        invoiceDate   = DateAndRoundingUtils.formatDateLocal(invRec.getString(invRec.getColumnIndex("inv_date")));

        acceptState   = invRec.getInt(invRec.getColumnIndex("inv_accept"));
        orderType     = invRec.getInt(invRec.getColumnIndex("inv_type"));
        payTypeId     = invRec.getLong(invRec.getColumnIndex("inv_pay_type"));

        statusId      = invRec.getInt(invRec.getColumnIndex("inv_status_id"));
        if (statusSpinner!= null) {
            // The union adds a row with _id 0 and an empty name so that "no status" can be chosen.
            // Ordering by name puts that blank row ahead of the named statuses.
            Cursor statuses = database.rawQueryFirst("select 0 as _id, '' as status_name "
                            + " union select _id, status_name from status order by status_name"
                    , null);
            DateAndRoundingUtils.setupSpinnerSelection(statuses,this,statusSpinner,statusId,"status_name","_id");
        }

        if (activeCheck!= null)
            activeCheck.setChecked(invRec.getInt(invRec.getColumnIndex("inv_active")) == 1);

        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        TextView typeText = (TextView) findViewById(R.id.order_type);
        TextView partnerText = (TextView) findViewById(R.id.order_partner);
        partnerId = invRec.getLong(invRec.getColumnIndex("inv_partner_id"));
        if (partnerText != null)
            partnerText.setText(invRec.getString(invRec.getColumnIndex("account_name")));

        TextView payTypeText = (TextView) findViewById(R.id.order_paytype);

        if (payTypeText != null)
            payTypeText.setText(invRec.getString(invRec.getColumnIndex("paytypes_name")));

        // Each order type gets its own label and light header tint; a type outside 0 to 3 leaves
        // the label and colour as they were.
        if (orderType == 0) {
            if (typeText != null)
                typeText.setText(R.string.buy_from);

            header.setBackgroundColor(Color.rgb(230, 250, 230));

        } else if (orderType == 1) {
            if (typeText!= null)
                typeText.setText(R.string.sale_to);

            header.setBackgroundColor(Color.rgb(230, 230, 255));

        } else if (orderType == 2) {
            if (typeText!= null)
                typeText.setText(R.string.return_to_suppliers);

            header.setBackgroundColor(Color.rgb(255, 250, 230));

        } else if (orderType == 3) {
            if (typeText!= null)
                typeText.setText(R.string.return_from_buyers);

            header.setBackgroundColor(Color.rgb(255, 230, 255));

        }

        // A zero discount leaves the discount view empty rather than showing 0%.
        partnerDiscount = invRec.getDouble(invRec.getColumnIndex("inv_discount"));
        TextView discountText = (TextView) findViewById(R.id.order_discount);
        discountText.setText(partnerDiscount != 0 ?DateAndRoundingUtils.formatNumber(partnerDiscount)+"%" : "");

        // The cursor is closed only after every column taken from it has been read.
        invRec.close();

        // Before the options menu exists, as on the first load from onCreate, this returns early;
        // onPrepareOptionsMenu sets the icon then.
        updateAcceptIcon();
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The title is filled with the invoice number and the local date.
            actionBar.setTitle(String.format(getString(R.string.order_edit_title1),invoiceNumber,invoiceDate));
        }
    }
    /**
     * Stores a line and refreshes the view. With no DiscountBatch, the item is added with num, or
     * with quantity 1 when num is null; otherwise the batch is stored as given. The list is
     * rebuilt when no adapter or cursor exists. Otherwise the cursor is requeried in place, and
     * the new line is selected.
     */
    private void addItem(long item_id, DiscountBatch line, Double num){

        long lineId ;
        if (line == null)
            lineId = database.addItemToInvoice(orderId, item_id, num==null ? 1 : num);
        else
            lineId = database.addInvoiceLine(line);

        updateSum();
        changed  = true;

        if (listAdapter == null) {
            loadItems(lineId );
        } else  {
            Cursor c = listAdapter.getCursor();
            if (listAdapter==null || c == null) {
                loadItems(lineId );
            }else {
                listAdapter.getCursor().requery();
                DateAndRoundingUtils.selectListItemById(itemList, lineId);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Tells the scanner service to disable the trigger button and then its input plugin, so scans
     * stop arriving while this screen is paused.
     */
    public static void disableScanner(Context context){
        Intent intent = new Intent();
        intent.setAction("com.hht.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
        intent.putExtra("com.hht.emdk.datawedge.api.EXTRA_PARAMETER", "DISABLE_TRIGGERBUTTON");
        context.sendBroadcast(intent);

        //Turn off scanner input plugin:
        intent = new Intent();
        intent.setAction("com.hht.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
        intent.putExtra("com.hht.emdk.datawedge.api.EXTRA_PARAMETER", "DISABLE_PLUGIN");
        context.sendBroadcast(intent);

    }

    /**
     * Reverse of disableScanner: the input plugin is turned on first and then the trigger button,
     * so scans reach ScanReceiver again.
     */
    public static void enableScanner(Context context){
        Intent intent = new Intent();
        intent.setAction("com.hht.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
        intent.putExtra("com.hht.emdk.datawedge.api.EXTRA_PARAMETER", "ENABLE_PLUGIN");
        context.sendBroadcast(intent);

        intent = new Intent();
        intent.setAction("com.hht.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
        intent.putExtra("com.hht.emdk.datawedge.api.EXTRA_PARAMETER", "ENABLE_TRIGGERBUTTON");
        context.sendBroadcast(intent);
    }

    /**
     * Entry point for accepting or reopening the order. With ask_neworder_accept on and the order
     * open, it accepts without asking. Otherwise a Yes/No dialog, worded by acceptState, leads to
     * acceptOrder, which toggles the state either way.
     */
    private void confirmAccept(){

        if (DateAndRoundingUtils.getBooleanPref(this,"ask_neworder_accept",false) && acceptState == 0 ) {
            acceptOrder();
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setIcon(R.drawable.ic_launcher);
        alert.setTitle(acceptState == 0 ? R.string.accept_order_title : R.string.accept_order_title_no);

        alert.setMessage(acceptState == 0 ? R.string.accept_order_mess : R.string.accept_order_mess_no );
        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                acceptOrder();
            }
        });

        alert.setNegativeButton(R.string.No, null);

        alert.show();
    }

    /**
     * Set whenever the order or its lines are written. finishWithResult returns RESULT_OK with the
     * order id only when this is true.
     */
    private boolean changed;

    /**
     * Static counterpart of processScannedCode for other screens; it needs the shared database
     * already open. Nothing opens when the item has no record or is not found. A missing invoice
     * type counts as 1, so pricing follows the non-vendor rule. EditNum opens with quantity 1
     * under intentcode.
     */
    public static void openInvoiceItem(final Activity context,
     		final long inv_id,
     		final long item_id ,
     		final int intentcode){

    	OrdersDatabase.ItemRecord rec = database.loadInvoiceItem(inv_id, item_id);
    	
    	if (rec == null)
    		return;

        if (!rec.found) {
            return;
        }
		
        String typeText = DbUtils.getStringWhere("invoices","_id", String.valueOf(inv_id), "inv_type");
        final int invoiceType = typeText == null ? 1 : Integer.valueOf(typeText);


        // A line already in the invoice keeps its invoice price. Otherwise types 0 and 2 use the
        // vendor price and every other type uses the item price.
        double price;
    	if (rec.inInvoice)
        	price = rec.invcPrice;
    	else if ((invoiceType == 0 || invoiceType == 2 )) {
            price = rec.vendorPrice;
        } else
            price = rec.price;

        // With duplicateItems on, the editor gets line id -1 and isNew true, so every scan makes a
        // separate line. Otherwise it edits the existing line, and isNew is true only when the
        // item isn't in the invoice yet.
        boolean duplicateItems = DateAndRoundingUtils.getBooleanPref(null,"duplicateItems",false);

        openEditNum(context, item_id, inv_id,
                duplicateItems ?  -1 : rec.lineId,
                1, rec.invcQty,
                price,
                intentcode, true, duplicateItems ? duplicateItems : !rec.inInvoice );
    }
	/**
	 * Looks up the code for the current order and opens EditNum so the user confirms the quantity;
	 * the result comes back under requestCode. An unknown code is tried as a partner account code,
	 * and if no account matches the new-item dialog is offered.
	 */
	private void processScannedCode(String scanbarcode, final int requestCode) {
		OrdersDatabase.ItemRecord rec = database.loadItem(orderId, scanbarcode);
				if (rec == null )
				    return;

				if (!rec.found){
			
					String mess = String.format(getString(R.string.order_not_found_mess),scanbarcode);
					String titlemess = getString(R.string.order_not_found_title);
					
					// On a partner match, an info dialog shows the partner's name and discount;
					// closing it restarts the same kind of input.
					if (applyPartnerByCode(scanbarcode)) {
						TextInputDialog.showInfoWithListener(this,getString(R.string.inv_mess_cust1)
	    							,String.format(getString(R.string.inv_mess_cust2)
	    							, DbUtils.getStringField("accounts", partnerId,"account_name") 
	    	    							, partnerDiscount), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
						            if (requestCode == keycode)
						            	scanKey(null);
						            else if 	(requestCode == clickcode) {
						                scanClick(null);
						            }
								}
							});
						
					} else
						createNewItemDialog(scanbarcode, requestCode);
					
					return;
				}
				
			double price;
				if (rec.inInvoice)
		        	price = rec.invcPrice;
		    	else if ((orderType == 0 || orderType == 2 )) {
		            price = rec.vendorPrice;
		        } else
		            price = rec.price;
				
			// Proposed quantity: 1 by default, the pack size for pack codes (1 if that size is 0
			// or less), and any positive parsed amount wins over both. A pack of 12 gives 12; the
			// same code with a parsed amount of 3 gives 3.
			double amount = 1;
			
			boolean isPack = rec.isPack;

			if (isPack)
				amount = rec.packSize > 0 ? rec.packSize : 1;
			
			double parsed = rec.parsedAmount;
			
			amount = parsed > 0 ? parsed : amount;
					
			boolean duplicateItems = DateAndRoundingUtils.getBooleanPref(null,"duplicateItems",false);

			openEditNum(this, rec.id, orderId,
					duplicateItems ? -1 : rec.lineId,
					amount,rec.invcQty,
					price, requestCode, true, duplicateItems ? duplicateItems : !rec.inInvoice );

	}

	/**
	 * Asks for a pay type first only when the order is open, has none, and ask_paytype_accept is
	 * on. The choice is written straight to the invoice row, and saveAndRefresh reloads it into
	 * payTypeId. Otherwise it saves at once and stays on this screen.
	 */
	public void acceptOrder(){

        if (acceptState <= 0 && payTypeId <= 0 && DateAndRoundingUtils.getBooleanPref(this,"ask_paytype_accept",false)){
            // Any earlier fragment tagged dialog is removed in the same transaction so only one
            // chooser shows; the back-stack entry lets Back dismiss it.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            SimpleListDialogFragment dlg = SimpleListDialogFragment.newInstance(
                    R.string.order_pay_type,
                    "paytypes",
                    "paytypes_name",
                    -1);
            dlg.setItemClickListener(new PartnerIdCallback() {
                @Override
                public void onId(long chosenId) {
                    DbUtils.updateStringField("invoices",orderId,"inv_pay_type",String.valueOf(chosenId));
                    saveOrder(false);

                }
            });
            dlg.show(ft, "dialog");

        } else{
            newPayTypeId = null;
            saveOrder(false);
        }
	}

    /**
     * Same flow as acceptOrder, but passes close=true, so the activity finishes after saving.
     */
    public void acceptAndClose() {
        if (acceptState <= 0 && payTypeId <= 0 && DateAndRoundingUtils.getBooleanPref(this, "ask_paytype_accept", false)){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            SimpleListDialogFragment dlg = SimpleListDialogFragment.newInstance(
                    R.string.order_pay_type,
                    "paytypes",
                    "paytypes_name",
                    -1);
            dlg.setItemClickListener(new PartnerIdCallback() {
                @Override
                public void onId(long chosenId) {
                    DbUtils.updateStringField("invoices",orderId,"inv_pay_type",String.valueOf(chosenId));
                    saveOrder(true);
                }
            });
            dlg.show(ft, "dialog");

        } else{
            newPayTypeId = null;
            saveOrder(true);
        }
    }

    /**
     * Treats the code as an account code. When an account matches and the invoice row takes the
     * new partner, its discount is applied to the lines (only when above zero) and the header is
     * reloaded. Returns true then. False means no account matched or the update failed, so the
     * caller offers item creation instead.
     */
    private boolean applyPartnerByCode(String code){
		
		Integer partner_id = 
					DbUtils.getIntegerWhere("accounts","account_code",code, "_id");
		
		if (partner_id != null){
			long partner = partner_id.intValue();
			partnerDiscount = DbUtils.getDoubleField("accounts", partner, "account_discount");
			if (DbUtils.updateRecord("invoices", orderId, "inv_partner_id", partner)){
				if (partnerDiscount > 0) {
					DbUtils.applyInvoiceDiscount(orderId, partnerDiscount);
					loadItems(-1);
					updateSum();
					partnerId = partner;
				}
				// loadOrder rereads partnerId from the invoice row, so the field is current even
				// when the discount step above is skipped.
				loadOrder();
				
				changed = true;
				
				return true;
				
			}
		}
		return false;
	}

    /**
     * Selects the last row so the newest line comes into view.
     */
    private void scrollToBottom() {
        final int indexToSelect = itemList.getCount();
        itemList.setSelection(indexToSelect-1);
    }

	/**
	 * Adds the scanned item directly, with no quantity dialog. The amount holder starts at 1 and
	 * is passed to findItemId; whatever value it holds afterwards becomes the quantity. A negative
	 * id means no item was found. The code is then tried as a partner code, else the new-item
	 * dialog opens, and false is returned.
	 */
	private boolean addScannedItem(String scanbarcode, int requestCode){
		
		JsNumberHolder amount = new JsNumberHolder(1);

		
		long itemId = database.findItemId(scanbarcode, amount);
				
		if (itemId < 0) {
			if (applyPartnerByCode(scanbarcode)) {
				TextInputDialog.showInfoWithListener(this,getString(R.string.inv_mess_cust1)
    							,String.format(getString(R.string.inv_mess_cust2)
    							, DbUtils.getStringField("accounts", partnerId,"account_name") 
    	    							, partnerDiscount), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

					            if (requestCode == keycode) 
					            	scanKey(null);
					            else if 	(requestCode == clickcode) 
					                scanClick(null);
							}
						});
				
			} else
				createNewItemDialog(scanbarcode, requestCode);
			
			return false;
		}

		addItem(itemId,null,amount.getValue());
        scrollToBottom();

		// After a successful add, the same input kind restarts for the next code.
		if (requestCode == keycode)
        	scanKey(null);
        else if 	(requestCode == clickcode)
                scanClick(null);

		return true;
	}
	
	/**
	 * Offers to create an item for an unknown code when create_new_items is on, which is its
	 * default. When it is off, the dialog only reports the miss and input resumes after it is
	 * closed.
	 */
	private void createNewItemDialog(final String code, final int requestCode){
		DateAndRoundingUtils.hideKeyboard(this);

		String mess = String.format(getString(R.string.order_not_found_mess),code);
		String titlemess = getString(R.string.order_not_found_title);

        if (DateAndRoundingUtils.getBooleanPref(this,"create_new_items",true)) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(mess);

            alert.setIcon(R.drawable.ic_edit_black_48dp);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView v = new TextView(this);
            v.setText(R.string.new_item_mess);
            // API 23 introduced the one-argument setTextAppearance; older devices need the
            // overload that takes a context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                v.setTextAppearance(android.R.style.TextAppearance_Medium);
            }
            else {
                v.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            }
            v.setTextColor(Color.parseColor("#000080"));

            layout.addView(v);

            final EditText nameEdit = new EditText(this);

            layout.addView(nameEdit);

            alert.setView(layout);
            RadioGroup.LayoutParams radioparams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT
                    , RadioGroup.LayoutParams.WRAP_CONTENT);

            RadioGroup codeGroup = new RadioGroup(this);

            final RadioButton newCodeButton = new RadioButton(this);
            newCodeButton.setId(R.id.radioButtonId1);
            newCodeButton.setText(R.string.new_code);
            codeGroup.addView(newCodeButton, radioparams);

            final RadioButton newBarcodeButton = new RadioButton(this);
            newBarcodeButton.setId(R.id.radioButtonId2);
            newBarcodeButton.setText(R.string.new_barcode);
            codeGroup.addView(newBarcodeButton, radioparams);

            // Preselects the choice made the last time a new item was created.
            if (newCodeSelected)
                newCodeButton.setChecked(true);
            else
                newBarcodeButton.setChecked(true);

            layout.addView(codeGroup);

            alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // With the new-code option, the scanned text becomes item_code. With the
                    // barcode option, item_code comes from nextNumber(1) and the scanned text is
                    // saved as a barcode of the new item. newCodeSelected keeps whichever option
                    // was chosen.
                    String itemCode = code;
                    if (!(newCodeSelected = newCodeButton.isChecked()))
                        itemCode = database.nextNumber(1);

                    ContentValues values = new ContentValues();
                    values.put("item_code", itemCode);
                    values.put("item_name", nameEdit.getText().toString());
                    values.put("item_vat", DbUtils.getFloatNumber(6));

                    long id = database.db.insert("items", null, values);

                    if (!newCodeSelected) {
                        database.saveBarcode(code, id, false);
                    }

                    // The same code is then handled again, so the new item is found and added
                    // through the normal path.
                    if (numCheck.isChecked()) {

                        processScannedCode(code, requestCode);
                    } else {
                        addScannedItem(code, requestCode);
                    }
                }
            });

            alert.setNegativeButton(R.string.Cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dlg = alert.create();
            // Shows the soft keyboard together with the dialog so the name can be typed at once.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dlg.show();
        }
        else {
            TextInputDialog.showInfoWithListener(this,titlemess, mess, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (requestCode == keycode)
                        scanKey(null);
                    else if 	(requestCode == clickcode)
                        scanClick(null);

                }
            });
        }
	}

    /**
     * Shows a closed lock for accepted orders and an open one otherwise. Does nothing before the
     * menu exists or when the menu has no accept item.
     */
    void updateAcceptIcon()
    {
        if (optionsMenu == null)
            return;

        MenuItem itemAccept = optionsMenu.findItem(R.id.action_accept);

        if (itemAccept == null)
            return;
        itemAccept.setIcon(acceptState > 0 ? R.drawable.ic_lock_black_48dp
                :R.drawable.ic_lock_open_black_48dp);

    }

    private  Menu optionsMenu;

	/**
	 * Opens the print list for this order; its result under print_order_result_code reloads the
	 * screen.
	 */
	public void printOrder(){
        PrintDocList.startForDocsForResult(this,orderType,orderId,"",print_order_result_code);

    }

    /**
     * Compares a scanned or typed text with fixed command codes that run screen actions instead of
     * adding goods. Before each action it records whether the text came from the manual dialog or
     * the camera, so that input resumes when the action returns. Returns true for a command, so
     * callers stop processing the text. A null text throws, because contentEquals is called on it.
     */
    boolean handleSpecialCode(String scanresult, int requestCode ){

        if (scanresult.contentEquals("000000000001") ) { //New document
            pendingKeyScan      = requestCode == keycode;
            pendingClickScan    = requestCode == clickcode;

            newOrder(null);
            return true;
        }

        if (scanresult.contentEquals("000000000002")) { //Accept
            pendingKeyScan   = requestCode == keycode;
            pendingClickScan  = requestCode == clickcode;

            confirmAccept();
            return  true;
        }

        if (scanresult.contentEquals("000000000003")) { //Print
            pendingKeyScan   = requestCode == keycode;
            pendingClickScan  = requestCode == clickcode;

            printOrder();
            return  true;
        }

        if (scanresult.contentEquals("000000000006")) { //List items
            pendingKeyScan   = requestCode == keycode;
            pendingClickScan  = requestCode == clickcode;

            listItems(null);
            return  true;
        }

        if (scanresult.contentEquals("000000000008")) { //Options
            pendingKeyScan   = requestCode == keycode;
            pendingClickScan  = requestCode == clickcode;

            editOptions(null);
            return  true;
        }

        if (scanresult.contentEquals("000000000009")) { //Clear
            pendingKeyScan   = requestCode == keycode;
            pendingClickScan  = requestCode == clickcode;

            clearAll(null);
            return  true;
        }

        return false;
    }

	/**
	 * Deletes every line of the current order after confirmation. Refused when actions are
	 * disabled or the order is accepted.
	 */
	public void clearAll(View v){
        if (!actionsEnabled)
            return;
		if (acceptState > 0) {
            TextInputDialog.showInfo(this,getString(R.string.accept_cannot_title),
                    getString(R.string.accept_cannot_mess));
            return;
        }

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        alert.setIcon(R.drawable.ic_launcher);
        alert.setTitle(R.string.clear_title);
        
        alert.setMessage(R.string.clear_mess );
        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				database.deleteInvoiceLines(orderId);

                // The adapter is dropped and detached so loadItems builds a fresh one for the
                // now-empty order.
                listAdapter = null;
                itemList.setAdapter(listAdapter);
                loadItems(-1);
                updateSum();

                changed = true;

				if (listAdapter!=null) listAdapter.notifyDataSetChanged();
    
			}
		});
		   
		alert.setNegativeButton(R.string.No, null);
	        
		alert.show();
	}

	/**
	 * After confirmation, calls deleteOrphans and rebuilds the line list from a detached adapter.
	 */
	public void clearItems(View v){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.clear_items_title);

		alert.setMessage(R.string.clear_items_mess );
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				database.deleteOrphans();
                itemList.setAdapter(null);
                loadItems(-1);
                if (listAdapter!=null) listAdapter.notifyDataSetChanged();
			}
		});

		alert.setNegativeButton(R.string.No, null);

		alert.show();
	}
	/**
	 * After confirmation, starts OrderUploadTask in mode 1 for this order. Host and port come from
	 * the IP and Port keys of the default preferences, with built-in defaults when unset. The port
	 * string goes through Integer.valueOf, so a non-numeric value throws.
	 */
	public void download(View v){
        if (!actionsEnabled)
            return;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.action_download);

		alert.setMessage(R.string.download_mess);
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BarList.this);

                String host = prefs.getString("IP", "192.168.1.3");
                int port = Integer.valueOf(prefs.getString("Port", "1024"));

				new OrderUploadTask(BarList.this, host, port,database, 1,orderId).execute();
			}
		});

		alert.setNegativeButton(R.string.No, null);

		alert.show();

	}


    /**
     * Opens the order's options screen; a RESULT_OK reply reloads lines, header and sum and
     * resumes any pending input.
     */
    public void editOptions(View v){

		final Intent intent = new Intent(this, OrderOptions.class);
		intent.putExtra("inv_id", orderId);
    	startActivityForResult(intent, to_options);

    }

    /**
     * Starts another order of the same type. With ask_paytype_new on, the pay type chooser runs
     * first and its choice is kept in newPayTypeId for createOrder. Otherwise newPayTypeId is
     * cleared.
     */
    public void newOrder(View v) {

        if (!DateAndRoundingUtils.getBooleanPref( this,"ask_paytype_new",false)){
            newPayTypeId = null;
            newOrderFlow();
        } else{
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            SimpleListDialogFragment dlg = SimpleListDialogFragment.newInstance(
                    R.string.order_pay_type,
                    "paytypes",
                    "paytypes_name",
                    -1);
            dlg.setItemClickListener(new PartnerIdCallback() {
                @Override
                public void onId(long chosenId) {
                    newPayTypeId = chosenId;
                    newOrderFlow();
                }
            });
            dlg.show(ft, "dialog");
        }

    }

    /**
     * Takes a default partner id from stored number 7 for type 0 orders, or 8 for other types. A
     * positive value creates the order at once. Otherwise the accounts screen opens with currType
     * 1 for type 0 and 0 otherwise, and its reply arrives under to_accounts_message.
     */
    void newOrderFlow() {
        long partnerId = (long) DbUtils.getFloatNumber(orderType == 0?7:8);

        if (partnerId > 0){
            createOrder(partnerId);

        } else {
            Intent intent = new Intent(BarList.this, AccountsActivityForId.class);
            intent.putExtra("currType", orderType == 0 ? 1:0);
            startActivityForResult(intent, to_accounts_message);
        }
    }

    /**
     * Opens the developer's store listing. If no app handles that link, the error appears in a
     * toast and the web page is tried instead; a second failure is only printed.
     */
    public void launchMarket(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(developerUrl));
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            // Может быть не установлен магазин приложений Android, и тогда открываем в браузере
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fallbackStoreUrl));
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                startActivity(intent);
            } catch (Exception er) {
                System.out.println(er.getMessage());
            }
        }
    }



    private  String marketUrl;
    private String storeUrl;
    private String developerUrl;
    private String fallbackStoreUrl;


    private final int list_items_key = 162;
    private AdView adView = null;

    /**
     * True unless checkPreview reports a level of 0 or less. While it is false, scanKey, scanClick
     * and listItems check the line count first.
     */
    private boolean unlimitedItems = true;

    /**
     * Opens the item catalogue for this invoice; its RESULT_OK under list_items_key refreshes the
     * lines and sum. Refused when actions are disabled, the line limit applies, or the order is
     * accepted.
     */
    public void listItems(View v){
        if (!actionsEnabled)
            return;

        // While items are limited, a count of invcitem rows above 250 shows the limit dialog and
        // stops.
        if (!unlimitedItems) {
            long items = DbUtils.countRows("invcitem");

            if (items > 250) {
                if (items >= 200) {

                    MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
                    return;
                } else {
                    int rand1 = (int) (System.currentTimeMillis() % 5);
                    if (rand1 == 0) {
                        MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
                        return;
                    }
                }
            }
        }

        if (acceptState > 0) {
            TextInputDialog.showInfo(this, getString(R.string.accept_cannot_title),
                    getString(R.string.accept_cannot_mess));
            return;
        }

		final Intent intent = new Intent(this, ItemListActivity2.class);
		intent.putExtra("invId", orderId);
		
        startActivityForResult(intent, list_items_key);
    }
	/**
	 * Creates an invoice of the current type for partnerId, using newPayTypeId, and switches this
	 * screen to it. A negative id shows an error toast, and -2 also shows the limit dialog.
	 */
	void createOrder(long partnerId){
		long currId = DbUtils.createInvoice(orderType, partnerId, null, newPayTypeId);
		if (currId < 0 ) {
			Toast.makeText(this, "Error add new order!", Toast.LENGTH_LONG).show();

            if (currId == -2)
                MainActivity.showNoViewDialog(this,R.string.NoViewMessage2);

            return;
		}

		orderId = currId;

        // Writing currId and isChange into the activity's own intent makes onCreate reopen this
        // new order after recreation.
        getIntent().putExtra("currId", currId);

		loadItems(-1);
        loadOrder();
        updateSum();
        changed = true;

        getIntent().putExtra("isChange", changed);

        // Resumes the input kind recorded when the new-order command code was entered.
        if (pendingKeyScan) {
            pendingKeyScan = false;
            scanKey(null);
        } else if (pendingClickScan) {
            pendingClickScan = false;
            scanClick(null);
        }


	}
	
	/**
	 * Confirms, then starts DataExchangeTask in mode 0 for this order; the message names
	 * barcodes.txt in the public Downloads folder.
	 */
	void exportAll(){
        if (!actionsEnabled)
            return;

		new AlertDialog.Builder(this)
        .setIcon(R.drawable.ic_launcher)
        .setTitle(R.string.exp_all_title)
        .setMessage(getString(R.string.exp_all_mess)+ " "
        		+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/barcodes.txt?")
        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new DataExchangeTask(BarList.this, 0, null, orderId).execute();
			}
		}).setNegativeButton(R.string.No, null).show();
	}

    /**
     * Runs DataExchangeTask in mode 2 on the chosen file. Its callback reloads the lines and sum
     * and marks the order changed.
     */
    FileSelectedListener fileLoadListener = new FileSelectedListener() {
        @Override
        public void onFileSelected(String filename) {
            DataExchangeTask task = new DataExchangeTask(BarList.this, 2, filename,orderId);
            task.setExchangeListener(new IdCallback() {
                @Override
                public void accept(long id) {
                    loadItems(-1);
                    updateSum();
                    changed = true;
                }
            });
            task.execute();
        }
    };
    /**
     * Opens the file chooser in load mode on the public Downloads folder, proposing barcodes.txt
     * with .txt and all-files filters.
     */
    void importFile(){
        if (!actionsEnabled)
            return;

            String[] extension = {".txt", "*.*"};
            new FileDialog(this, FileDialogMode.LOAD, fileLoadListener, extension,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "barcodes.txt" ).show();
    }

    /**
     * Opens EditNum on an existing line, with its quantity as both new and old value and its
     * stored price. isAdd and isNew are false, so the editor changes the line instead of adding
     * one. Nothing happens when no line has that id.
     */
    private void editInvoiceLine(long lineId) {
        Cursor line = database.rawQueryFirst("select * from invcitem where _id = ?", new String[]{String.valueOf(lineId)});
        if (line == null)
            return;

        openEditNum(this, line.getLong(line.getColumnIndex("invcitem_item_id")), orderId, lineId,
                line.getDouble(line.getColumnIndex("invcitem_qty")),
                line.getDouble(line.getColumnIndex("invcitem_qty")),
                line.getDouble(line.getColumnIndex("invcitem_price")), code_edit_num, false, false);
        line.close();
    }

    /**
     * Обработка результатов вызванных активностей и сканера
     * @param requestCode номер функции
     * @param resultCode код результата
     * @param intent     аргумент
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Each request code has its own branch, and their order matters. The list-items and
        // accounts branches don't return, so they fall through to the camera check and to the
        // shared tail that scrolls and resumes pending input.
        super.onActivityResult(requestCode, resultCode, intent);

        // Quantity confirmed in EditNum for a scanned or typed code. A null intent means the
        // editor was cancelled, so nothing is added and input isn't restarted. Otherwise the line
        // is stored and the same input kind restarts.
        if (requestCode == keycode || requestCode == clickcode||requestCode == to_full_version_key) {
            if (intent != null) {
                long item_id = intent.getExtras().getLong("item_id");
                addItem(item_id, (DiscountBatch)intent.getSerializableExtra("iData"),null);

                if (requestCode == keycode)
                    scanKey(null);
                else if (requestCode == clickcode)
                    scanClick(null);
            }
            return;
        }

        // Edits of existing lines are refused once the order is accepted, even if the editor
        // returned data.
        if (requestCode == code_edit_num) {
            if (intent != null) {
                if (acceptState > 0) {
                    TextInputDialog.showInfo(this,getString(R.string.accept_cannot_title),
                            getString(R.string.accept_cannot_mess));
                    return;
                }
                addItem(intent.getExtras().getLong("item_id"),(DiscountBatch) intent.getSerializableExtra("iData"), null);
            }
            return;
        }
        if (requestCode == to_options && resultCode == RESULT_OK) {
            loadItems(-1);
            loadOrder();
            updateSum();
            changed = true;
            if (pendingKeyScan) {
                pendingKeyScan = false;
                scanKey(null);
            } else if (pendingClickScan) {
                pendingClickScan = false;
                scanClick(null);
            }

            return;
        }

        // Print replies reload everything regardless of resultCode, then resume any pending input.
        if (requestCode == print_order_result_code) {
                loadItems(-1);
                loadOrder();
                updateSum();
                changed = true;
                if (pendingKeyScan) {
                    pendingKeyScan = false;
                    scanKey(null);
                } else if (pendingClickScan) {
                    pendingClickScan = false;
                    scanClick(null);
                }

            return;
        }

        // After the catalogue, the cursor is requeried in place when an adapter exists; otherwise
        // the list is rebuilt and the tail below is skipped.
        if (requestCode ==  list_items_key && resultCode == RESULT_OK) { // list items procedure

            if (listAdapter == null) {
                loadItems(-1);
                updateSum();
                changed = true;
                return;
            }

            Cursor c = listAdapter.getCursor();
            if (listAdapter==null || c == null) {
                System.out.println("No cursor");
                loadItems(-1);
            } else
                listAdapter.getCursor().requery();

            if (listAdapter!=null) listAdapter.notifyDataSetChanged();

            scrollToBottom();
            updateSum();
            changed = true;

            if (pendingKeyScan) {
                pendingKeyScan = false;
                scanKey(null);
            } else if (pendingClickScan) {
                pendingClickScan = false;
                scanClick(null);
            }
        }

        // A chosen account creates the new order, and createOrder consumes any pending input flag.
        if (requestCode == to_accounts_message && resultCode == RESULT_OK) {
            long partner = intent.getExtras().getLong("id", -1);
            if (partner >= 0)
                createOrder(partner);
        }

        // parseActivityResult returns non-null only for the camera scanner's own request code; the
        // intent check skips a cancelled scan with no data.
        if (IntentIntegrator.parseActivityResult(requestCode, resultCode, intent) != null && intent != null) {
            String scanbarcode = intent.getStringExtra("SCAN_RESULT");

            if (handleSpecialCode(scanbarcode, clickcode))
                return;

            if (numCheck.isChecked()) {
                processScannedCode(scanbarcode, clickcode );
                scrollToBottom();
            } else {
                // An unknown code returns here so the tail doesn't scroll or restart input over
                // the dialog just shown.
                if (!addScannedItem(scanbarcode, clickcode ))
                    return;
            }
        }

        // Shared tail: any reply that reaches this point scrolls to the last line and resumes a
        // pending input kind.
        scrollToBottom();

        if (pendingKeyScan) {
            pendingKeyScan = false;
            scanKey(null);
        } else if (pendingClickScan) {
            pendingClickScan = false;
            scanClick(null);
        }

    }

    /**
     * Leaving an open order asks whether to accept it, unless it is already accepted or
     * dont_confirm_accept is set through don't-show-again. Yes accepts through acceptAndClose when
     * ask_paytype_accept is on, else through saveOrder(true); both finish after saving. No leaves
     * without accepting.
     */
    @Override
    public void onBackPressed() {

        if (acceptState > 0|| DateAndRoundingUtils.getBooleanPref(this,"dont_confirm_accept",false)) {
            finishWithResult();
            return;
        }

        TextInputDialog.showWithDontShowAgain(this,R.string.accept_order_title
                , R.string.accept_order_mess
                , R.drawable.ic_lock_black_48dp
                , "dont_confirm_accept"
                , R.string.accept_order_title
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean closeAndConfirm = DateAndRoundingUtils.getBooleanPref(BarList.this, "ask_paytype_accept",false);

                if (closeAndConfirm)
                    acceptAndClose();
                else
                    saveOrder(true);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithResult();
            }
        });

    }

    /**
     * Binds views and loads the order given by the currId extra. The order of steps matters:
     * statusSpinner and activeCheck are bound before loadOrder fills them, itemList before
     * loadItems, and sumText before updateSum. Afterwards the upgrade button and ad banner are set
     * up for free users and the scanner receiver is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingKeyScan = false;
        pendingClickScan = false;
        setContentView(R.layout.activity_bar_list);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));

        if (getIntent().getBooleanExtra("EXIT", false))
            finish();

        orderId = getIntent().getLongExtra("currId", -1);

        statusSpinner = (Spinner) findViewById(R.id.order_status);
        if (statusSpinner != null) {
            // The spinner also fires when loadOrder sets its selection; comparing with statusId
            // stops that from marking the order changed. Picking the blank row (_id 0) stores
            // NULL. Nothing is written before an order exists, i.e. while orderId is 0 or less.
            statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Cursor c = (Cursor) parent.getItemAtPosition(position);
                    long newStatusId = c.getLong(c.getColumnIndexOrThrow("_id"));
                    if (newStatusId != statusId && orderId > 0) {
                        changed = true;
                        statusId = newStatusId;
                        DbUtils.updateStringField("invoices", orderId, "inv_status_id",
                                statusId == 0 ? null : String.valueOf(statusId));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        activeCheck = (CheckBox) findViewById(R.id.order_active);
        // Each click writes the active flag to the invoice immediately.
        activeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                DbUtils.setInvoiceActive(orderId, cb.isChecked());
                changed = true;
            }
        });

        loadOrder();

        marketUrl = "market://details?id=" + getPackageName();
        storeUrl = "http://play.google.com/store/apps/details?id=" + getPackageName();
        developerUrl = "market://search?q=pub:Example Developer";
        fallbackStoreUrl = "http://play.google.com/store/apps/details?id=" + getPackageName();

        itemList = (ListView) findViewById(R.id.listView1);
        loadItems(-1);

        numCheck = (CheckBox) findViewById(R.id.CheckNum);
        // The quantity-dialog choice is kept in this activity's own preferences; onStop saves it.
        boolean isNum = getPreferences(MODE_PRIVATE).getBoolean("isNum", true);
        numCheck.setChecked(isNum);

        sumText = (TextView) findViewById(R.id.textSum);

        itemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        itemList.setItemsCanFocus(true);
        itemList.setLongClickable(true);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id handed to the click listener is the cursor's _id, the invoice line
                // id.
                editInvoiceLine((int) id);
            }
        });
        // A long press offers edit or delete. Delete is refused on accepted orders and otherwise
        // confirmed; afterwards the adapter is dropped and the list rebuilt.
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                final Context ctx = view.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.title_ask_what_do);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setItems(R.array.ChooseInvcitem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            editInvoiceLine((int) id);
                        } else if (which == 1) {
                            if (acceptState > 0) {
                                TextInputDialog.showInfo(BarList.this, getString(R.string.accept_cannot_title),
                                        getString(R.string.accept_cannot_mess));
                                return;
                            }
                            new AlertDialog.Builder(ctx)
                                    .setIcon(R.drawable.ic_launcher)
                                    .setTitle(R.string.delete_title)
                                    .setMessage(R.string.delete_mess)
                                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            database.deleteInvoiceLine(orderId, id);
                                            listAdapter = null;
                                            itemList.setAdapter(null);
                                            loadItems(-1);
                                            updateSum();
                                            changed = true;
                                        }
                                    }).setNegativeButton(R.string.No, null).show();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        updateSum();
        changed = false;
        // The changed flag survives recreation through the isChange extra that createOrder writes.
        changed = getIntent().getBooleanExtra("isChange", false);

        // checkPreview reports a level; any level above 0 lifts the line limit in scanKey,
        // scanClick and listItems.
        DateAndRoundingUtils.checkPreview(this, new IntChangeListener() {
            @Override
            public void onValueChanged(int level) {
                unlimitedItems = level > 0;
            }
        });

        // Only a known purchase level of 0 or less shows the upgrade button and an ad banner; a
        // null level shows neither. The banner stays hidden until an ad loads, then takes the
        // upgrade button's place.
        Integer level = MainActivity.purchaseLevel;
        if (level != null && level <= 0) {
            LinearLayout goPro = (LinearLayout) findViewById(R.id.go_pro_button_2);
            goPro.setVisibility(View.VISIBLE);
            goPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateAndRoundingUtils.openRegistration(BarList.this);
                }
            });

            adView = new AdView(this);
            adView.setAdUnitId(DateAndRoundingUtils.getAdUnitId());
            adView.setAdSize(AdSize.BANNER);
            adView.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.advLayout)).addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ((LinearLayout) findViewById(R.id.go_pro_button_2)).setVisibility(View.GONE);
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }

        // ScanReceiver handles the DATA_SCAN broadcasts that carry hardware scans.
        if (scannerEnabled) {
            IntentFilter filter = new IntentFilter("DATA_SCAN");
            // The scans come from the DataWedge service, another app: on Android 13+ the receiver must be exported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(myReceiver = new ScanReceiver(), filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(myReceiver = new ScanReceiver(), filter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that updateAcceptIcon can change the accept icon after loadOrder runs.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.bar_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregistering must pair with the registration in onCreate under the same scannerEnabled
        // check, because unregistering a receiver that was never registered throws.
        if (adView != null)
            adView.destroy();
        if (scannerEnabled)
            unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    /**
     * The toolbar home arrow goes through onBackPressed, so leaving asks about acceptance just as
     * Back does. Other items call their handlers and then fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_about:
                showAbout();
                break;
            case R.id.action_accept:
                confirmAccept();
                break;
            case R.id.action_clear:
                clearAll(null);
                break;
            case R.id.action_download:
                download(null);
                break;
            case R.id.action_download_file:
                importFile();
                break;
            case R.id.action_help:
                showHelp();
                break;
            case R.id.action_input:
                scanKey(null);
                break;
            case R.id.action_list:
                listItems(null);
                break;
            case R.id.action_new_order:
                newOrder(null);
                break;
            case R.id.action_order_options:
                editOptions(null);
                break;
            case R.id.action_print:
                printOrder();
                break;
            case R.id.action_scan:
                scanClick(null);
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivityVvs.class));
                break;
            case R.id.action_upload:
                upload(null);
                break;
            case R.id.action_upload_file:
                exportAll();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Turns the hardware scanner off while the screen is not in front; onResume turns it back
        // on.
        if (scannerEnabled)
            disableScanner(this);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets the lock icon from acceptState each time the menu is prepared.
        menu.findItem(R.id.action_accept).setIcon(acceptState > 0 ? R.drawable.ic_lock_black_48dp
                : R.drawable.ic_lock_open_black_48dp);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag that makes onResume reopen the manual input dialog.
        scanDialog = savedInstanceState.getBoolean("isShowDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the hardware scanner paused in onPause.
        if (scannerEnabled)
            enableScanner(this);
        // Reopen the manual input dialog that was showing before recreation
        if (scanDialog)
            scanKey(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records whether the manual input dialog is on screen, so that onRestoreInstanceState and
        // onResume can show it again after recreation.
        super.onSaveInstanceState(outState);
        scanDialog = false;
        if (inputDialog != null && inputDialog.isShowing())
            scanDialog = true;
        if (outState != null)
            outState.putBoolean("isShowDialog", scanDialog);
    }

    @Override
    protected void onStop() {
        // commit writes the numCheck choice synchronously. The input dialog is dismissed and
        // dropped so its window doesn't outlive the activity; scanKey builds a new one next time.
        super.onStop();
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("isNum", numCheck.isChecked());
        editor.commit();
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    /**
     * Without changes no result is set, so the caller receives the default cancelled result.
     */
    private void finishWithResult() {
        if (changed) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("currId",orderId);
            setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();

    }

    /**
     * When accepting (state 0) and stored number 9 is positive, that value goes to
     * PrintDocList.printForm as the form. The save runs only if the print dialog reports index 1;
     * any other index leaves the order unchanged. Reopening an accepted order skips printing.
     */
    private void saveOrder(final boolean close) {
        if (acceptState == 0) {

            long printForm = (long) DbUtils.getFloatNumber(9) ;

            if (printForm > 0) {
                PrintDocList.printForm(this,printForm,orderId,"",new IntSelectListener() {
                    @Override
                    public void onIndexSelected(int index) {
                        if (index == 1)
                            saveAndRefresh(close);
                    }
                });
                return;
            }
        }

        saveAndRefresh(close);
    }

    /**
     * Applies or reverts the stock movement and toggles acceptance. The direction flag is true for
     * types 0 and 3 and flips when undoing an accepted order. The last argument is the new state:
     * 1 when accepting, 0 otherwise. A type 1 order at state 0 passes false and 1; reopening it at
     * state 1 passes true and 0.
     */
    private void saveAndRefresh(boolean close) {
        changed = true;

        boolean decrease = orderType == 0 || orderType == 3;

        // state keeps the value from before the update, because loadOrder below rereads
        // acceptState.
        int state = acceptState;

        if (state == 1)
            decrease = !decrease;

        database.updateStock(orderId,decrease, state == 0 ? 1:0);

        loadOrder();
        loadItems(-1);
        // After accepting without closing, ask_neworder_accept starts a new order straight away.
        if (close)
            finishWithResult();
        else if (state == 0 && DateAndRoundingUtils.getBooleanPref(this,"ask_neworder_accept",false))
            newOrder(null);

    }

    /**
     * Shows the manual code dialog. Refused when actions are disabled, the line limit applies, or
     * the order is accepted.
     */
    public void scanKey(View v) {
        if (!actionsEnabled)
            return;
        // While items are limited, a count of invcitem rows above 250 shows the limit dialog and
        // stops.
        if (!unlimitedItems) {
            long items = DbUtils.countRows("invcitem");

            if (items > 250) {
                if (items >= 200) {

                    MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
                    return;
                } else {
                    int rand1 = (int) (System.currentTimeMillis() % 5);
                    if (rand1 == 0) {
                        MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
                        return;
                    }
                }
            }
        }

        if (acceptState > 0) {
            TextInputDialog.showInfo(this,getString(R.string.accept_cannot_title),
                    getString(R.string.accept_cannot_mess));
            return;
        }


        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.barlist_input_title);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);

        // input_code_num_only, on by default, gives a phone-style keypad suited to numeric codes.
        if (DateAndRoundingUtils.getBooleanPref(this, "input_code_num_only", true)) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        input.setFocusableInTouchMode(true);
        input.requestFocus();

        // Enter on a hardware keyboard presses OK. inputDialog is assigned before the dialog
        // shows, so it is set by the time a key arrives.
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputDialog
                            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }

                return false;
            }
        });

        alert.setView(input);

        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String scanbarcode = input.getText().toString();

                if (handleSpecialCode(scanbarcode, keycode))
                    return;

                // After processScannedCode, the quantity editor returns under keycode and reopens
                // this dialog; addScannedItem reopens it itself.
                if (numCheck.isChecked()) {
                    processScannedCode(scanbarcode, keycode);
                    scrollToBottom();
                } else {
                    addScannedItem(scanbarcode, keycode);

                }

            }
        });

        alert.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Kept in a field so onSaveInstanceState can tell whether it is showing and onStop can
        // dismiss it.
        inputDialog = alert.create();
        inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        inputDialog.show();

        System.out.println("Exit scan key function");

    }

    /**
     * The dialog shown by scanKey, or null after onStop.
     */
    AlertDialog inputDialog;
    /**
     * True when the manual dialog was showing at save time; onResume reopens it.
     */
    boolean scanDialog = false;

    // Start the barcode activity
    public void scanClick(View v) {
        // Same gates as scanKey: disabled actions, the line limit, then acceptance.
        if (!actionsEnabled)
            return;
        if (!unlimitedItems) {
            long items = DbUtils.countRows("invcitem");

            if (items > 250) {
                if (items >= 200) {

                    MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
                    return;
                } else {
                    int rand1 = (int) (System.currentTimeMillis() % 5);
                    if (rand1 == 0) {
                        MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
                        return;
                    }
                }
            }
        }
        if (acceptState > 0) {
            TextInputDialog.showInfo(this, getString(R.string.accept_cannot_title),
                    getString(R.string.accept_cannot_mess));
            return;
        }

        // The scan result returns through onActivityResult, where
        // IntentIntegrator.parseActivityResult recognises it and it is handled under clickcode.
        IntentIntegrator integrator = new IntentIntegrator(this);

        integrator.initiateScan();

    }

    /**
     * Same flow as download but runs OrderUploadTask in mode 0.
     */
    public void upload(View v){
        if (!actionsEnabled)
            return;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setIcon(R.drawable.ic_launcher);
        alert.setTitle(R.string.action_upload);

        alert.setMessage(R.string.upload_mess);
        alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BarList.this);

                String host = prefs.getString("IP", "192.168.1.3");
                int port = Integer.valueOf(prefs.getString("Port", "1024"));

                new OrderUploadTask(BarList.this, host, port, database, 0, orderId).execute();
            }
        });

        alert.setNegativeButton(R.string.No, null);

        alert.show();
    }

    public void showAbout() {
        startActivity(new Intent(this, About.class));
    }

    public void showHelp() {
        Intent intent = new Intent(this, Help.class);
        // The help screen opens the file named by the HelpBarList string.
        intent.putExtra("hlpFile", getString(R.string.HelpBarList));
        startActivity(intent);
    }

    /**
     * Static switch read by isEditAllowed and checked at the start of most edit actions; nothing
     * in this class assigns it.
     */
    private static boolean actionsEnabled = true;
}
