/*
 * Shows the list of goods, narrowed by the group picked in a side drawer, by the text typed in the
 * search box and by a stored filter condition, and refills it through CursorAdapterTask whenever
 * any of these or the sort order changes. The drawer's group cursor is kept in a field so that
 * selectItemById can walk it to mark the current group and show its name. Editing and adding go to
 * EditItem2 with request codes 12 and 13, and onActivityResult then patches the adapter's rows in
 * place instead of reloading everything. A handler polls every 100 ms so that typing triggers a
 * reload only after a pause. The current group and sort type are saved in onStop and read back in
 * onCreate; the image switch and image size live in the "Options" preferences.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import filedialog.FileDialog;
import filedialog.FileDialogMode;
import filedialog.FileSelectedListener;

import java.io.File;

@SuppressLint("NewApi")
public class ItemListActivity extends AppCompatActivity {
	 
	public ListView listView;
    /**
     * Static, so other code can read it. Set to the clicked group's row id; when it is 0 or less,
     * no group name is looked up and the "all goods" title is shown, and the print condition drops
     * the group test.
     */
    public static long currGroupId=0;
	private Cursor cursor;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private TextView groupTitleView;
	private EditText searchEdit;
	private Button clearButton;
	private android.os.Handler handler;
	private Runnable refreshTask;
	/**
	 * Debounce counter for the search box: 0 means idle, a keystroke sets it to 1, and refreshTask
	 * counts it up until it passes 10.
	 */
	private int refreshTicks;
	public ItemListAdapter adapter;
	private boolean pendingLoad;
	/**
	 * 0 sorts by name, 1 by code, 2 by price, 3 by position number, as set in
	 * onOptionsItemSelected.
	 */
	private int sortType=0; //по наименованию
	ProgressCallback itemPickListener;
	
	/**
	 * Built by ItemFilter.buildWhereClause; null means no filter. It also picks the search icon
	 * and is appended to the print condition.
	 */
	public static String searchText=null; //условие фильтра поиска
	
	private ActionBar actionBar;
	private Toolbar toolbar;

	private int imageSize; //размер изображения в списке
	
	
	private boolean showImage; //показывать изображение
	
	private Menu optionsMenu;
	
	private final String adUnitId="ca-app-pub-0000000000000000/0000000000";
	private AdView adView=null;

	/**
	 * Called after a row is appended to the adapter, so the new item comes into view.
	 */
	void scrollToLast() {
		int size=listView.getCount();
		listView.setSelection(size - 1);
	}

	
	//перечитываем позиции согласно списку, текущей группе и условию поиска
   void reloadItems()
    {
	  // Stays null when there is no search box, so the task then gets only the stored filter
	  // condition and the group.
	  String textLike=null;
	  if (searchEdit!=null) textLike = searchEdit.getText().toString();
	  // The task runs asynchronously, so the list changes after this method returns.
	  CursorAdapterTask adapterTask=new CursorAdapterTask(this, searchText,currGroupId,listView,0,sortType,textLike);
	  adapterTask.execute();
    }
      
   //выбираем у себя группу
    private void selectItemById(long groupId)
    {
        if (cursor==null) return;
        cursor.moveToFirst();
        int position=0;
        while (cursor.isAfterLast()==false)
        {
        	long id=cursor.getLong(1);
        	if (id==groupId)
        	{
        		this.drawerList.setItemChecked(position, true);
    			this.drawerLayout.closeDrawer(this.drawerList); //закрываем его
    			if (groupTitleView!=null)
    			{
    				String name=cursor.getString(0);
    				groupTitleView.setText(name);
    			}
        		break;
        	}
        	boolean resMove=cursor.moveToNext();
        	if (resMove==true) ++position;
        	else break;
        }
    }
	   
	//перечитываем список групп
	void loadGroups()
    {
       // Returns early without a drawer or an open database; otherwise the cursor field is
       // replaced on every call.
       if (drawerList==null) return; //нет списка с группами
	   //загрузить список групп
	   String[] from = new String[] { "group_name" };
	   int[] to = new int[] { android.R.id.text1 };
	   if (BarList.openDatabase(this.getApplicationContext())==false) return;
	   if ((BarList.database==null) && (BarList.isDatabaseReady()==false)) return; //база данных еще не окрыта
	   this.cursor=BarList.database.queryGroups(this);
	   if (cursor==null) return;
	   ListAdapter groupAdapter = new SimpleCursorAdapter( this,
	            com.teltaria.vvsorders.R.layout.fragment_items_list_new2,cursor,from, to, 0);
	    this.drawerList.setAdapter(groupAdapter);
	   this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id here is the group's row id from the cursor adapter; it becomes the group
				// used by reloadItems.
				currGroupId=id;
				drawerList.setItemChecked(position, true);
				drawerLayout.closeDrawer(drawerList); //закрываем его
				if (groupTitleView!=null)
				{
					TextView t=groupTitleView;
					// A positive id has its name read from the groups table; any other id shows
					// the "all goods" string.
					if (id>0)
					{
						String s= DbUtils.getStringWhere("groups", "_id", String.valueOf(id), "group_name");
						t.setText(s);
					}
					else t.setText(com.teltaria.vvsorders.R.string.AllGoods);
				}
				reloadItems();
			}
		});
	   // Marks the current group again, since the adapter and its checked state were just
	   // replaced.
	   selectItemById(currGroupId);
    }


	void addItem(View view)
	{
		// Free level limit: up to 50 items nothing is refused; from 51 to 69 the add is refused
		// when the current millisecond count divides by 5, for example count 60 at a time ending
		// in 5; at 70 or more it is always refused.
		if (MainActivity.getProLevel(this)==0)
		{
			long count=DbUtils.countRows("items");
			if (count>50) 
			{
				if (count>=70)
				{
					MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
					return;
				}
				long coTime=System.currentTimeMillis();
				if ((coTime % 5)==0)
				{
					MainActivity.showNoViewDialog(this, R.string.NoViewMessage2);
					return;
				}
			}
		}
		// A new item is opened with the current group preset; request 13 makes onActivityResult
		// append the row.
		Intent intent=new Intent(this,EditItem2.class);
		intent.putExtra("isNew", true);
		intent.putExtra("groupId", currGroupId);
		startActivityForResult(intent,13);
	}

	FileSelectedListener fileLoadListener=new FileSelectedListener() {
		@Override
		public void onFileSelected(final String path) {
			// Direction 1 loads from the file, as the comment says. When the exchange finishes,
			// both groups and items are reread, since an import can change either.
			int direction=1; //load
			DataExchangeTask dataTask=new DataExchangeTask(ItemListActivity.this,direction,path,-1);
			dataTask.setExchangeListener(new IdCallback() {
				@Override
				public void accept(long value) {
					loadGroups();
					reloadItems();
				}
			});
			dataTask.execute();
		}
	};

	void loadFromFile()
	{
		// Offered to the file dialog, which opens in the public Downloads folder.
		String[] extArray={".txt","*.*"};
		File extDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		FileDialog dlg=new FileDialog(this, FileDialogMode.LOAD, fileLoadListener, extArray,extDir,null);
		dlg.show();
	}


	public void clearItems(View view)
	{
		new AlertDialog.Builder(this)
		.setIcon(com.teltaria.vvsorders.R.drawable.ic_launcher)
		.setTitle(com.teltaria.vvsorders.R.string.clear_items_title)
		.setMessage(com.teltaria.vvsorders.R.string.clear_items_mess)
		.setPositiveButton(com.teltaria.vvsorders.R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// After the user confirms, deleteOrphans runs on the database, and then both the
				// drawer and the list are refreshed.
				BarList.database.deleteOrphans();
				loadGroups();
				reloadItems();

			}

		})
		.setNegativeButton(com.teltaria.vvsorders.R.string.No, null).show();
	}

	
	//запускается мастер помощи
	public void openHelp()
	{
		Intent intent=new Intent(this,Help.class);	
		intent.putExtra("hlpFile",this.getString(com.teltaria.vvsorders.R.string.HelpItemList));
		startActivity(intent); 
	}

	public void download(View view)
	{
		new AlertDialog.Builder(this)
		.setIcon(com.teltaria.vvsorders.R.drawable.ic_launcher)
		.setTitle(com.teltaria.vvsorders.R.string.action_download)
		.setMessage(com.teltaria.vvsorders.R.string.download_mess)
		.setPositiveButton(com.teltaria.vvsorders.R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Context context=ItemListActivity.this;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				// The server address and port come from the default preferences, with fallbacks
				// when they are not set.
				String ip=sharedPref.getString("IP", "192.168.1.3");
				int port=Integer.parseInt(sharedPref.getString("Port","1024"));
				OrderUploadTask uploadTask=new OrderUploadTask(ItemListActivity.this,ip,port,BarList.database,1,-1);
				uploadTask.setResultListener(new IdCallback() {
					@Override
					public void accept(long value) {
						// A negative result skips the refresh; zero or more rereads groups and
						// items.
						if (value>=0)
						{
							loadGroups();
							reloadItems();
						}
					}
				});
				uploadTask.execute();
			}})
		.setNegativeButton(com.teltaria.vvsorders.R.string.No, null).show();
	}

	public void filterClick(View view)
	{
		// ItemFilter fills the dialog from its saved preferences. Search saves the fields and
		// turns them into the where clause in searchText; the neutral button clears searchText.
		// Both then update the icon and reload.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(com.teltaria.vvsorders.R.string.search_title);
		final ItemFilter filter=new ItemFilter(this);
		final ScrollView v=(ScrollView)getLayoutInflater().inflate(com.teltaria.vvsorders.R.layout.filter_items, null);
		filter.loadPreferences();
		filter.bindToView(v);
		builder.setView(v);
		builder.setPositiveButton(com.teltaria.vvsorders.R.string.search_button1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				filter.readFromView(v);
				filter.savePreferences();
				ItemListActivity.searchText=filter.buildWhereClause();
				updateSearchIcon();
				reloadItems();

			}
		});
		builder.setNegativeButton(com.teltaria.vvsorders.R.string.Close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	}
		});
		builder.setNeutralButton(com.teltaria.vvsorders.R.string.search_button2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ItemListActivity.searchText=null;
				updateSearchIcon();
				reloadItems();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// The dialog is stretched to full screen after it is shown.
		WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
		lp.height=WindowManager.LayoutParams.MATCH_PARENT;
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
	}

	public void setItemPickListener(ProgressCallback listener)
	{
		itemPickListener=listener;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only successful results with data are handled. Code 12 refreshes the edited row at the
		// returned position; code 13 appends the new row and scrolls to it. Either one rereads the
		// drawer only when the editor reports a new group; any other code returns.
		if (resultCode==RESULT_OK) 
		{ //создаем новую позицию в списке
			if (data==null) return;		
			if (requestCode==12)	
			{ //получили отредактированную позицию
				ItemListAdapter adapter=(ItemListAdapter)listView.getAdapter(); 
				if (adapter==null) return;
				if (adapter.items==null) return;
				long currItemId=data.getExtras().getLong("item_id");
				int position=data.getExtras().getInt("position");
				ItemRow row= adapter.items.get(position);
				row.refresh();
				adapter.notifyDataSetChanged(); 
				boolean isNewGroup=data.getExtras().getBoolean("isNewGroup",false);
				if (isNewGroup==false) return;
			}
			else if (requestCode==13) 
			{ 
				ItemListAdapter adapter=(ItemListAdapter)listView.getAdapter(); 
				// Without an adapter or its rows there is nothing to append to, so a full reload
				// is done instead.
				if (adapter==null) {reloadItems(); return;}
				if (adapter.items==null) {reloadItems(); return;}
				long currItemId=data.getExtras().getLong("item_id");
				// Only the id is known here; the other fields start empty and refresh is called on
				// the row before it is added.
				ItemRow row=new ItemRow(currItemId, null, 0, 0, null, null, false, null, null, null, 0);
				row.refresh();
				adapter.items.add(row);
				adapter.notifyDataSetChanged();  
				this.scrollToLast();
				boolean isNewGroup=data.getExtras().getBoolean("isNewGroup",false);
				
				if (isNewGroup==false) return;
			}
			else return;
			loadGroups(); 
		}
	}

	
	//переопределить нажатие кнопки назад
	@Override
	public void onBackPressed() 
	{ 
		// An open drawer is closed first, and Back goes no further.
		if (drawerList!=null)
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) //если панель открыта
			{
				drawerLayout.closeDrawers();
				return;
			}
		super.onBackPressed();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.teltaria.vvsorders.R.layout.activity_item_list);
		this.listView=(ListView)findViewById(com.teltaria.vvsorders.R.id.listView1);
		itemPickListener=null; //по умолчанию это не режим выбора позиции
		currGroupId=0;	
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Restores the group and sort order saved in onStop.
		currGroupId=preferences.getLong("idCurrGroup", 0);
		sortType=preferences.getInt("typeSorting", 0);
		setTitle("");
		//инициализация компонентов для выпадающей панели групп
		toolbar =(Toolbar)findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.drawerList = (ListView) findViewById(R.id.left_drawer);
		// Groups must be loaded before selectItemById, which walks this.cursor. The title view is
		// found first so the group name is shown after a rotation too.
		groupTitleView=(TextView)findViewById(R.id.groupTitle);
		this.loadGroups(); //читаем курсор с группами
		actionBar=getSupportActionBar();
		if (actionBar!=null)
		{
			groupTitleView=(TextView)findViewById(R.id.groupTitle);
			if (groupTitleView!=null)
			{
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
			this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, toolbar, com.teltaria.vvsorders.R.string.drawer_open, com.teltaria.vvsorders.R.string.drawer_close)
			{
				@Override
				public void onDrawerClosed(View view)
				{
					ItemListActivity.this.supportInvalidateOptionsMenu();
				}
				   
				@Override
				public void onDrawerOpened(View view)
				{
					ItemListActivity.this.supportInvalidateOptionsMenu();
				}
			}; 
			this.drawerLayout.setDrawerListener(drawerToggle);
			
			// loadGroups has already selected the group; this runs only on a fresh start.
			if (savedInstanceState==null)
			{
				this.selectItemById(currGroupId); //выделяется текущая строка
			}
		}
		pendingLoad = false;
		
		if (actionBar!=null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			searchEdit=(EditText)findViewById(R.id.editText1);
			searchEdit.addTextChangedListener(new TextWatcher() {
		           public void afterTextChanged(Editable s) {} 
		           public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		           public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	   // Any edit restarts the debounce count at 1, so refreshTask waits again
		        	   // before reloading.
		        	   refreshTicks=1;
		        	  }
		        });
			clearButton=(Button)findViewById(R.id.button1);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchEdit.setText("");
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// After clearing the search box, the soft keyboard is requested again.
					imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//добавляем реакцию на короткое нажатие на позицию в списке
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				adapter=(ItemListAdapter)listView.getAdapter(); 
				if (adapter==null) return;
				if (adapter.items==null) return;
				// In pick mode, a set listener gets the item id and position; otherwise a tap
				// opens the editor with request code 12.
				if (itemPickListener!=null) //если выбрана позиция в одноименной таблице
				{  
					itemPickListener.onProgress(adapter.items.get(position).itemId,position);
				}
				else
					{ //редактируем позицию в списке
					Intent intent=new Intent(ItemListActivity.this,EditItem2.class);
					adapter=(ItemListAdapter)listView.getAdapter(); 
					if (adapter==null) return;
					if (adapter.items==null) return;
					intent.putExtra("currId", adapter.items.get(position).itemId);
					intent.putExtra("position", position);
					startActivityForResult(intent,12);
					}
			}
	    });
		listView.setOnItemLongClickListener(new ItemLongClickListener(this));
		Integer purchaseLevel=MainActivity.purchaseLevel;
		// An unknown purchase level only runs checkPreview. A level of 0 or less adds a banner
		// that stays hidden while the go-pro button shows; onAdLoaded then swaps them.
		if (purchaseLevel==null) //неизвестно
			DateAndRoundingUtils.checkPreview(this,null);
		else if (purchaseLevel.intValue()<=0) //бесплатная версия
		{
			adView = new AdView(this);
			adView.setAdUnitId(DateAndRoundingUtils.getAdUnitId());
			adView.setAdSize(AdSize.BANNER);
			adView.setVisibility(View.GONE);
			LinearLayout buttonLayout=(LinearLayout)findViewById(R.id.go_pro_button_2);
			buttonLayout.setVisibility(View.VISIBLE);
			buttonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					  DateAndRoundingUtils.openRegistration(ItemListActivity.this);
				 }
			 });
			LinearLayout advLayout=(LinearLayout)findViewById(R.id.advLayout);
			advLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					LinearLayout buttonLayout=(LinearLayout)findViewById(R.id.go_pro_button_2);
					buttonLayout.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				} 
			});
		}
		
		SharedPreferences options = getSharedPreferences("Options", MODE_PRIVATE);
		if (options != null) 
			showImage=options.getBoolean("showImage", true);
		// Defaults to 120 when no size has been stored.
		imageSize=options.getInt("sizeImageInList",120);
		reloadItems(); //перечитываем товары
		
		refreshTicks=0;
		handler=new Handler();
		handler.postDelayed(refreshTask, 100); //задержка на 0.1 секунду
		// Every 100 ms, a nonzero count goes up by one; once it passes 10 it is reset and the list
		// reloaded. A keystroke sets it to 1, so the reload comes about 1 s after the last
		// keystroke.
		refreshTask=new Runnable() { 
			   @Override
			   public void run() 
			   {
				  if (refreshTicks>0)
				  {
				   if (refreshTicks>10) //секунда
				   {
					   refreshTicks=0;
					   reloadItems();
				   }
				   else refreshTicks=refreshTicks+1;
				  }
			      handler.postDelayed(this, 100); //повторить проверку каждые 0.1 секунды
			   }
			  };
			  // Runs the first check at once; each run posts itself again.
			  refreshTask.run();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(com.teltaria.vvsorders.R.menu.item_list, menu);
		optionsMenu=menu;
		return true;
	}
	
	@Override
	public void onDestroy() {
	  if (adView != null) {
	    adView.destroy();
	  }
	  // Removing the pending callback stops the polling loop, which would otherwise repost itself
	  // forever.
	  if (handler != null) handler.removeCallbacks(refreshTask);
	  super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				// Home closes this screen instead of opening the drawer.
				this.finish();
				return true;
			case com.teltaria.vvsorders.R.id.newItem: 
				addItem(null);
				break;
			case com.teltaria.vvsorders.R.id.action_download: 
				download(null);
				break;
			case com.teltaria.vvsorders.R.id.action_download_file:
				loadFromFile();
				break;
			case com.teltaria.vvsorders.R.id.action_clearitems: 
				clearItems(null);
				break;
			// Each sort choice reloads at once; it is persisted only in onStop.
			case com.teltaria.vvsorders.R.id.action_sort_name: 
				this.sortType=0; //сортировка по наименованию
				reloadItems();
				break;
			case com.teltaria.vvsorders.R.id.action_sort_code: 
				this.sortType=1; //сортировка по артикулу
				reloadItems();
				break;
			case com.teltaria.vvsorders.R.id.action_sort_price: 
				this.sortType=2; //сортировка по цене
				reloadItems();
				break;
			case com.teltaria.vvsorders.R.id.action_sort_num: 
				this.sortType=3; //сортировка по номеру позиции
				reloadItems();
				break;
			case com.teltaria.vvsorders.R.id.search: { 
				filterClick(null);
				break; }
			case com.teltaria.vvsorders.R.id.action_help: openHelp();
				break;
			case com.teltaria.vvsorders.R.id.action_print: {
				//условие отбора: текущая группа и фильтр поиска
				String where;
				// Joins the group test and the search clause with "and". For example, group 5 with
				// searchText "price>10" gives " item_group_id = 5 and price>10"; with neither, the
				// condition is "1=1".
				if (currGroupId>0) where=" item_group_id = "+String.valueOf(currGroupId);
				else where="";
				if ((searchText!=null)&&(searchText.length()>0))
				{
					if (where.length()>0) where=where+" and ";
					where=where+searchText;
				}
				String condition=(where.length()==0) ? "1=1" : where;
				PrintDocList.startForDocs(this,11,currGroupId,condition);
				break; }
			case com.teltaria.vvsorders.R.id.setting_sizeimage: 
				TextInputDialog dialog=new TextInputDialog(this,String.valueOf(imageSize),R.string.setting_imagesize,0,R.string.Ok,R.string.Cancel,
						new StringCallback() {
							@Override
							public void onValue(String value) {
								int size;
								try {
									// Input that is not a number is ignored.
									size=Integer.parseInt(value);
								} catch (NumberFormatException e) {
									return;
								}
								// Only sizes from 11 to 999 are stored and applied.
								if ((size>10)&&(size<1000))
								{
									imageSize=size;
									SharedPreferences options = getSharedPreferences("Options",MODE_PRIVATE);
									if (options != null) {
										SharedPreferences.Editor ed = options.edit();
										ed.putInt("sizeImageInList",imageSize);
										ed.commit();
									}
									reloadItems(); //перечитываем товары
								}
								}});
				dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
				dialog.show2();
				break;
				
			case com.teltaria.vvsorders.R.id.setting_showimage:
				// Toggles the image switch, saves it and updates the menu check before reloading.
				showImage=!showImage;
				SharedPreferences options = getSharedPreferences("Options", MODE_PRIVATE);
				if (options != null) {
					SharedPreferences.Editor ed = options.edit();
					ed.putBoolean("showImage", showImage);
					ed.commit();
					}
				this.updateSearchIcon();
				reloadItems(); //перечитываем товары
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem searchItem=menu.findItem(com.teltaria.vvsorders.R.id.search);
		if (searchItem!=null)
		{
			int icon;
			// The second icon marks an active search filter.
			if (searchText==null) icon=com.teltaria.vvsorders.R.drawable.ic_search_black_48dp;
			else icon=com.teltaria.vvsorders.R.drawable.ic_search_black_48dp2;
			searchItem.setIcon(icon);
			
		}
		MenuItem imageItem=menu.findItem(com.teltaria.vvsorders.R.id.setting_showimage);
		if (imageItem!=null)
		{
			imageItem.setChecked(showImage);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void updateSearchIcon()
	 {
		// Works on the menu kept by onCreateOptionsMenu, so it depends on that having run.
		MenuItem searchItem=optionsMenu.findItem(com.teltaria.vvsorders.R.id.search);
		if (searchItem==null) return;
		int icon;
		if (searchText==null) icon=com.teltaria.vvsorders.R.drawable.ic_search_black_48dp;
		else icon=com.teltaria.vvsorders.R.drawable.ic_search_black_48dp2;
		searchItem.setIcon(icon);
		MenuItem imageItem=optionsMenu.findItem(com.teltaria.vvsorders.R.id.setting_showimage);
		if (imageItem!=null)
		{
			imageItem.setChecked(showImage);
		}
	 }
	
	@Override
	protected void onStop() {
		super.onStop();

		SharedPreferences.Editor ed;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		ed = preferences.edit();
		ed.putLong("idCurrGroup", currGroupId);
		ed.putInt("typeSorting", sortType);
		ed.commit();

		SharedPreferences options = getSharedPreferences("Options", MODE_PRIVATE);
		if (options != null) {
			ed = options.edit();
			ed.putBoolean("showImage", showImage);
			ed.commit();
		}
	}
}
