/*
 * Lists accounts from the app database, filtered by an account type picked in a navigation drawer
 * and by a name typed in a search box. The drawer is filled from the accounts_query resource. The
 * main list is rebuilt by FactoryAdapterTask, using an adapter made by an inline factory. Tapping
 * an account either passes its id to an itemSelectedListener set by subclasses or opens the
 * editor, and a saved edit reloads the list and scrolls to that row. currType links the drawer,
 * the query, the editor intent, printing and preferences. It is saved in onStop and restored in
 * onCreate. Free users also get an upgrade button or a banner ad.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;

@SuppressLint("NewApi")
public class AccountsActivity extends AppCompatActivity {

	public ListView listView;
	private TextView groupTitleView;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private Toolbar toolbar ;
	private ActionBar actionBar ;
	private ActionBarDrawerToggle drawerToggle ;
	private final boolean active = true;
	/**
	 * Current account type filter. Negative means all types: reloadAccounts and printing add no
	 * type condition for it, and a negative drawer id shows the AllAcoounts title.
	 */
	private int currType;
	/**
	 * Cursor behind the drawer adapter, owned by this activity and closed in onDestroy.
	 * highlightAccount reads column 0 as the title and column 1 as the type id.
	 */
	private Cursor cursor;
	/**
	 * When non-null, a chosen account's id goes here instead of opening the editor. Subclasses set
	 * it after super.onCreate returns.
	 */
	private LongCallback itemSelectedListener;
	private EditText searchEdit;
	private Button searchButton;
	/**
	 * Last text the search watcher acted on, so a change event carrying the same text triggers no
	 * reload.
	 */
	private String lastSearch = "";
	private AdView adView = null;
	/**
	 * Row index found by scrollToAccount and read later by its posted runnable, so it must outlive
	 * that method call.
	 */
	int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts);
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		itemSelectedListener = null;

		// -1 marks "no extra". An intent that asks for -1 (all types) also falls through to the
		// preference saved in onStop, which defaults to 0.
		currType = -1;
		if (getIntent().getExtras() !=null ) {
			currType = getIntent().getExtras().getInt("currType", -1);
		}
		if (currType == -1)
			currType = getPreferences(Context.MODE_PRIVATE).getInt("currTypeAccount", 0);

		setTitle("");
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);

		loadDrawerList();

		// enabling action bar app icon and behaving it as toggle button
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			groupTitleView = (TextView)findViewById(R.id.groupTitle);
			if (groupTitleView != null) {
				groupTitleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drawerLayout.openDrawer(drawerList);
					}
				});

			}
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

			// The toggle ties the toolbar's drawer icon to the drawer. Opening or closing the
			// drawer rebuilds the options menu.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,toolbar,
					R.string.drawer_open,
					R.string.drawer_close){

				/** Called when a drawer has settled in a completely closed state */
				@Override
				public void onDrawerClosed(View view) {
					supportInvalidateOptionsMenu(); // refresh the options menu
				}

				/** Called when a drawer has settled in a completely open state */
				@Override
				public void onDrawerOpened(View drawerView) {
					supportInvalidateOptionsMenu(); // refresh the options menu
				}
			};

			drawerLayout.setDrawerListener(drawerToggle);

			// loadDrawerList ran before groupTitleView was found, so this second pass is what sets
			// the title text, also when the screen is recreated.
			highlightAccount(currType);
		}

		listView = (ListView) findViewById(R.id.listViewAccounts);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// In picker mode the id is only passed on once the list has an adapter, so taps
				// made before the first load finishes are ignored.
				if (itemSelectedListener != null) {
					SimpleCursorAdapter adapter = (SimpleCursorAdapter)listView.getAdapter();
					if (adapter == null)
						return;
					itemSelectedListener.onResult(id);
				} else
					openAccountEditor(id);
			}
		});

		listView.setOnItemLongClickListener(new AccountLongClickListener(this));
		// A negative selectId means no scroll callback is attached, so the first load keeps the
		// list at the top.
		reloadAccounts(-1);

		searchEdit = (EditText)findViewById(R.id.editText1);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				final String key = s.toString();

				// Repeated events with unchanged text are skipped, which avoids starting another
				// load task.
				if ( key.equals(lastSearch)) {
					return;
				}

				lastSearch = key;
				reloadAccounts(-4); // -4 is not used
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchButton = (Button)findViewById(R.id.button1);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher above, which reloads the unfiltered list
				// before the keyboard is requested.
				searchEdit.setText("");

				InputMethodManager imm =
						(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		// Keeps the keyboard hidden on entry, even though the search box may take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// A null purchaseLevel is passed to checkPreview. A level of zero or below shows the
		// upgrade button and requests a banner ad. A positive level shows neither.
		if (MainActivity.purchaseLevel == null) {
			DateAndRoundingUtils.checkPreview(this, null);
		} else if (MainActivity.purchaseLevel <= 0) {
			LinearLayout fl = (LinearLayout) findViewById(R.id.go_pro_button_2);
			fl.setVisibility(View.VISIBLE);
			fl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DateAndRoundingUtils.openRegistration(AccountsActivity.this);
				}
			});

			adView = new AdView(this);
			adView.setAdUnitId(DateAndRoundingUtils.getAdUnitId());
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(View.GONE);
			LinearLayout adValuesList = (LinearLayout) findViewById(R.id.advLayout);
			adValuesList.addView(adView);

			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
			// The upgrade button stays visible until an ad actually loads, then the two swap. If
			// loading fails, the button remains.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					findViewById(R.id.go_pro_button_2).setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			});
		}
	}

	/**
	 * Walks the drawer cursor from its first row to find the row whose column 1 equals id. It
	 * checks that row, closes the drawer and sets the title from column 0. For example, id 3 found
	 * on the third row checks item 2. With no match, nothing changes.
	 */
	private void highlightAccount(long id) {
		if (cursor == null)
			return;

		if (cursor.moveToFirst()) {
			// The index i counts rows in step with the cursor, so it matches the drawer's list
			// position.
			for (int i = 0; !cursor.isAfterLast(); i++) {
				long currId = cursor.getLong(1);
				if (currId == id) {
					drawerList.setItemChecked(i, true);
					drawerLayout.closeDrawer(drawerList);
					if (groupTitleView != null)
						groupTitleView.setText(cursor.getString(0));

					break;
				}

				if (!cursor.moveToNext())
					break;
			}
		}
	}

	/**
	 * Finds the list position of the row whose _id equals id by scanning the adapter's current
	 * cursor, then selects it. Returns early when there is no adapter, no cursor or no rows.
	 */
	private void scrollToAccount(final long id) {
		if (listView.getAdapter() == null)
			return;

		SimpleCursorAdapter adapter = (SimpleCursorAdapter)listView.getAdapter();
		Cursor c = adapter.getCursor();

		if (c == null)
			return;

		if (!c.moveToFirst())
			return;

		position = 0;
		do {
			long currId = c.getLong(c.getColumnIndex("_id"));
			if (currId == id) {
				System.out.println("Fonud pos: " + position);
				break;
			}

			position++;
		} while(c.moveToNext());

		listView.clearFocus();

		// Selection is posted to run later on the UI thread's queue, after the list has handled
		// the new adapter and the cleared focus.
		listView.post(new Runnable() {

			@Override
			public void run() {
				listView.setSelection(position);
			}
		});
	}

	/**
	 * When getProLevel returns 0, adding is capped. With 45 or more accounts it is always refused.
	 * With 26 to 44 accounts, an attempt is refused when the current millisecond count is
	 * divisible by 5, about one attempt in five. For example, with 30 accounts and a time ending
	 * in 5 or 0, the dialog is shown.
	 */
	public void addNewAccount() {
		int nLeft = MainActivity.getProLevel(this);
		if (nLeft == 0)	{
			long nCnt = DbUtils.countRows("accounts");
			if ( nCnt> 25) {
				if (nCnt >= 45) {
					MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
					return;
				}

				long millis = System.currentTimeMillis() % 5;
				if (millis == 0){
					MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
					return;
				}
			}
		}

		openAccountEditor(-1);
	}

	/**
	 * Request code 12 is what onActivityResult matches to reload. An id of -1 opens the editor for
	 * a new account, and the current type is passed along with it.
	 */
	public void openAccountEditor(long id) {
		Intent i = new Intent(this, EditAccount2.class);
		i.putExtra("currId", id);
		i.putExtra("currType", currType);

		startActivityForResult(i, 12);
	}

	/**
	 * Builds the drawer from the accounts_query result. It returns quietly when the database
	 * cannot be opened, when the layout has no drawer, or when the query fails; in that last case
	 * the cursor keeps its previous value. CursorAdapter needs an _id column, and that column
	 * supplies the id given to item clicks.
	 */
	void loadDrawerList() {
		if (!BarList.openDatabase(getApplicationContext()))
			return;

		if (drawerList == null)
			return;

		SQLiteDatabase db = BarList.database.db;
		if (db == null)
			return;


		String[] fromFieldNames = new String[] {"type_name"};
		int[] toViewIds = new int[] {android.R.id.text1};

		try {
			cursor = db.rawQuery(getString(R.string.accounts_query), null);
		} catch (SQLException e) {
			System.out.println("Database error: " + e.getMessage());
			return;
		}

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.fragment_items_list_new2, cursor, fromFieldNames, toViewIds, 0);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// The clicked row's _id becomes the type filter. The title comes from
				// account_types, or becomes AllAcoounts for negative ids. The list is then
				// reloaded with no scroll target.
				currType = (int)id;
				drawerList.setItemChecked(position, true);
				drawerLayout.closeDrawer(drawerList);
				if (groupTitleView != null) {
					if (id >= 0)
						groupTitleView.setText(DbUtils.getStringWhere("account_types", "_id",
								String.valueOf(id), "type_name"));
					else
						groupTitleView.setText(R.string.AllAcoounts);
				}

				reloadAccounts(-1);
			}
		});

		highlightAccount(currType);
	}

	/**
	 * Starts a FactoryAdapterTask with the current search text. The factory reads the activity's
	 * currType field, not its own currType parameter. When selectId is zero or more, the list
	 * scrolls to that account once the task's callback runs.
	 */
	void reloadAccounts(final long selectId) {
		if (!BarList.openDatabase(getApplicationContext()))
			return;

		String search = "";
		if ( searchEdit != null) {
			search = searchEdit.getText().toString();
		}

		FactoryAdapterTask task = new FactoryAdapterTask(this, search, currType, listView, 0);
		task.setFactory(new AdapterFactory() {

			@Override
			public ListAdapter create(Context context, String search, long currType, int sortMode) {

				try {
					String typeCondition = "";
					if (AccountsActivity.this.currType >= 0) {
						typeCondition = " where account_type = " + String.valueOf(AccountsActivity.this.currType);
					}
					String sql = "select accounts._id, account_name, account_code, account_address"
							+ " as full_address, account_phone from accounts ";
					// Example: type 2 and search "ab" give "... from accounts  where account_type
					// = 2 and UPPER(account_name) like UPPER(?)  order by account_name", with the
					// argument "%ab%". The search text is bound, so quotes in it need no escaping.
					if (search != null && search.length() > 0) {
						if (typeCondition.length() != 0) {
							sql = sql + typeCondition + " and ";
						} else {
							sql += " where ";
						}
						sql += "UPPER(account_name) like UPPER(?) ";
					} else {
						sql += typeCondition;
					}

					sql += " order by account_name";

					Cursor accounts = null;
					if (search != null && search.length() > 0) {
						accounts = BarList.database.rawQueryFirst(sql,
								new String[]{"%" + search + "%"});
					} else {
						accounts = BarList.database.rawQueryFirst(sql,
								null);
					}

					// A null cursor makes the factory return a null adapter. Any exception is
					// printed and also yields null.
					if (accounts == null) {
						System.out.println("No selected records!");
						return null;
					}

					String[] fromFieldNames = new String[]{
							"account_name",
							"full_address",
							"account_phone",
							"account_code",
					};
					int[] toViewIds = new int[]{R.id.acc_name, R.id.acc_address, R.id.acc_phone, R.id.acc_code};

					return new SimpleCursorAdapter(context, R.layout.item_partner_list, accounts,
							fromFieldNames, toViewIds, 0);
				} catch (Exception e) {
					System.out.println(e.getMessage());
					return null;
				}
			}
		});

		if (selectId >= 0) {
			task.setCallback(new SimpleActionListener() {

				@Override
				public void onAction() {
					scrollToAccount(selectId);
				}
			});
		}

		task.execute();
	}

	/*
	 * Sets the listener called when an account is chosen.
	 *
	 */
	public void setItemSelectedListener(LongCallback listener) {
		itemSelectedListener = listener;
	}

	/*
	 * Reloads the accounts list after an account is edited and handles barcode scan results.
	 *
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Editor results carry the saved row in item_id, and the list reloads and scrolls to it. A
		// cancelled edit changes nothing.
		if (resultCode == RESULT_OK && intent != null) {
			if (requestCode == 12) {
				Bundle extras = intent.getExtras();
				long savedId = extras.getLong("item_id");
				reloadAccounts(savedId);
			}
		}

		// parseActivityResult returns non-null only for its own scan request code, so editor
		// results are not treated as scans here. The scanned text is looked up as an account_code.
		if (IntentIntegrator.parseActivityResult(requestCode, resultCode, intent) != null && intent != null) {
			final String code = intent.getStringExtra("SCAN_RESULT");
			Integer accountId = DbUtils.getIntegerWhere("accounts", "account_code",
					code, "_id");

			if (accountId != null) {
				// The found account is highlighted in the list, then handled just like a tap: the
				// picker listener is used if one is set, otherwise the editor opens.
				DateAndRoundingUtils.selectListItemById(listView, accountId);

				if (itemSelectedListener != null) {
					itemSelectedListener.onResult(accountId);
				} else
					openAccountEditor(accountId);
			} else {
				TextInputDialog.showInfo(this, "", String.format(
						getString(R.string.account_not_found_mess), code));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.accounts, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		if ( adView != null) {
			adView.destroy();
		}
		// The drawer cursor is closed here because this activity created it and the drawer adapter
		// does not outlive the activity.
		if (cursor != null) cursor.close();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		switch (item.getItemId()) {
			case R.id.search:
				// Jumping to the last row brings the search box, at the end of the layout, into
				// view.
				listView.setSelection(listView.getCount()-1);
				return true;

			case android.R.id.home:
				finish();
				return true;

			case R.id.newAccount:
				addNewAccount();
				return true;

			case R.id.findByCode: {
				StringCallback callback = new StringCallback() {

					@Override
					public void onValue(String value) {
						Integer accountId = DbUtils.getIntegerWhere("accounts",
								"account_code", value, "_id");
						if (accountId != null) {
							DateAndRoundingUtils.selectListItemById(listView, accountId);
							if (itemSelectedListener != null)
								itemSelectedListener.onResult(accountId);
							else
								openAccountEditor(accountId);
						} else {
							TextInputDialog.showInfo(AccountsActivity.this, "",
									String.format(
											getString(R.string.account_not_found_mess),
											value));
						}
					}
				};

				final TextInputDialog dlg = new TextInputDialog(this, "", R.string.code_find, 0,
						R.string.Ok, R.string.Cancel, callback);
				dlg.show2();
				return true;
			}
			case R.id.findByCamera: {
				IntentIntegrator scanner = new IntentIntegrator(this);
				scanner.initiateScan();
				return true;
			}

			case R.id.action_help:
				i = new Intent(this, Help.class);
				String hlp = getString(R.string.HelpAccList);
				i.putExtra("hlpFile", hlp);

				startActivity(i);
				return true;

			case R.id.action_print: {
				String search = "";
				if (searchEdit != null)
					search = searchEdit.getText().toString();

				String clause = "";
				// Unlike the list query, this filter is passed as raw SQL text, so single quotes
				// in the search are doubled to keep the literal valid. For example, O'Neil becomes
				// UPPER('%O''Neil%').
				if (currType >= 0) {
					clause = "account_type = " + String.valueOf(currType);
				}

				if (search != null && search.length() > 0) {
					if (clause.length() > 0) {
						clause += " and ";
					}

					search = search.replace("'", "''");
					clause += "UPPER(account_name) like UPPER('%" + search + "%') ";
				}

				// "1=1" is used so the clause handed to PrintDocList is never empty.
				if (clause.length() == 0)
					clause = "1=1";

				PrintDocList.startForDocs(this, 16, currType, clause);
			}
			return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * commit writes synchronously, so the next onCreate without a currType extra sees this type.
	 */
	@Override
	protected void onStop() {
		// Remember the selected account type
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("currTypeAccount", currType);
		editor.commit();

		super.onStop();
	}
}
