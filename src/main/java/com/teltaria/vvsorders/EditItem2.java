/*
 * Edits one row of the items table in three pager tabs: main fields with barcodes, extra fields
 * with vendor, country and expiry, and the item image. onCreate reads isNew, currId and position
 * from the launching intent; each tab's fragment then calls initTab, which reloads the row, fills
 * that tab and wires its spinners through setupSpinners. Edits set hasChanges, which saveItem
 * clears after a successful update or insert built from whichever tab views exist. Scanned
 * barcodes, picked images and camera photos return through onActivityResult; preferences keep the
 * last tab and the image settings.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;

@SuppressLint("NewApi")
public class EditItem2 extends AppCompatActivity implements StringCallback {

    private EditText nameEdit ;
    private Spinner groupSpinner;
    private Spinner unitSpinner;
    private Spinner vendorSpinner;
    private Spinner countrySpinner;
    private EditText priceEdit;
    private CheckBox serviceCheck;

    private ImageButton addGroupButton;
    private ImageButton addUnitButton;
    private ImageButton addBarcodeButton;
    private ImageButton addImageButton;
    private ImageButton cameraButton;
    private ImageButton clearImageButton;
    private ImageButton settingsButton;
    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;

    /**
     * Row id being edited; -1 when the intent carries no currId, and replaced by the insert result
     * after a new item's first save.
     */
    private long itemId;
    private long groupId;
    private long unitId;
    private long vendorId;
    private long countryId;
    /**
     * Dirty flag read by onBackPressed: set by the text watcher, checkboxes, spinners and image
     * actions, cleared after every tab load and after a save that changed a row.
     */
    private boolean hasChanges;
    /**
     * Chooses insert over update in saveItem; cleared once an insert returns a non-negative id, so
     * later saves update that row.
     */
    private boolean isNew;
    OrdersDatabase database;
    /**
     * Spinner cursors are kept so the add dialogs can requery them and show a newly inserted name.
     */
    private Cursor groupCursor;
    private Cursor unitCursor;
    private Cursor vendorCursor;
    private Cursor countryCursor;
    /**
     * One watcher shared by every EditText of tabs 1 and 2; it is attached only after initTab
     * fills the fields, so loading does not count as an edit.
     */
    private TextWatcher textWatcher;
    /**
     * Tab root views stay null until their fragment is created; saveItem reads only the fields of
     * tabs whose view is set, leaving the other columns as stored.
     */
    private View itemView;
    private View extraView;
    private View imageTabView;
    private ImageView imageView;
    ActionBar actionBar;
    /**
     * Image shown on tab 3; saveItem hands it to DbUtils.saveItemImage only while imageChanged is
     * true, including a null bitmap after a clear.
     */
    private Bitmap bitmap;
    private boolean imageChanged;
    /**
     * Null means no expiry date and is saved as a NULL item_expiry.
     */
    private Date expiryDate;
    private TextView expiryText;
    PagerTabStrip pagerTabStrip;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;

    /**
     * The extra row with _id 0 and an empty name sorts first and gives unit, vendor and country an
     * empty choice; saveItem turns a selected 0 into NULL. The groups list has no such row.
     */
    final String unitsQuery = "select 0 as _id, '' as unit_name " +
            " union select _id, unit_name from units order by unit_name" ;
    final String groupsQuery = "select _id, group_name from groups "+
            " order by group_name" ;
    final String vendorsQuery = "select 0 as _id, '' as vendor_name " +
            " union select _id, vendor_name from vendors order by vendor_name" ;
    final String countriesQuery = "select 0 as _id, '' as country_name " +
            " union select _id, country_name from countries order by country_name" ;

	/**
	 * List position from the intent, handed back unchanged in the result of applyClick.
	 */
	private int position;
    /**
     * Set once a group is added from this screen and returned to the caller in applyClick's
     * result.
     */
    private boolean isNewGroup=false;
    /**
     * BitmapFactory inSampleSize for decoding picked or captured photos; settingsImage offers 8,
     * 4, 2 and 1. With 4, a 4000x3000 file decodes to about 1000x750.
     */
    private int imgScale=4;
    /**
     * Quality passed to DbUtils.saveItemImage, kept within 0..100 by settingsImage.
     */
    private int imgQuality=50;
    /**
     * Longest side after scaleBitmap; values below 8 turn the scaling off.
     */
    private int imgMaxSize=640;
    /**
     * Index of item_max_discount in the items cursor, or -1 when the column is missing, which
     * makes initTab add the columns.
     */
    private int maxDiscountColumn=-1;


    /**
     * One fragment class serves all three tabs; the section number argument, 1 to 3, picks the
     * layout and the initTab section, and only section 1 gets the banner.
     */
    static public class PlaceholderFragment extends Fragment {


        private AdView layoutHelper=null;
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // Kept in the arguments bundle so a fragment recreated by the framework still knows
            // its section.
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = null;
            // A missing argument reads as 0, matches no case and yields a null view.
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER,0);
            switch (sectionNumber) {
                case 1:
                    // Each case inflates its tab and hands it to the activity's initTab, so the
                    // host must be an EditItem2.
                    rootView = inflater.inflate(R.layout.fragment_edit_item1, container, false);
                    ((EditItem2) getActivity()).initTab(rootView, 1);
                    DateAndRoundingUtils.showBannerIn(getActivity(), layoutHelper, rootView);
                    break;

                case 2:
                    rootView = inflater.inflate(R.layout.fragment_edit_item2, container, false);
                    ((EditItem2) getActivity()).initTab(rootView, 2);
                    break;

                case 3:
                    rootView = inflater.inflate(R.layout.fragment_edit_item3, container, false);
                    ((EditItem2) getActivity()).initTab(rootView, 3);
                    break;
            }
            return rootView;
        }
        @Override
        public void onDestroy() {
            if( layoutHelper != null ) layoutHelper.destroy();
            super.onDestroy();
        }

    }

    /**
     * Inner rather than static so getPageTitle can call the activity's getString; pages 0..2 map
     * to sections 1..3.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the three sections handled by PlaceholderFragment.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0: return getString(R.string.edit_item_tab1).toUpperCase(l);
                case 1: return getString(R.string.edit_item_tab2).toUpperCase(l);
                case 2: return getString(R.string.edit_item_tab3).toUpperCase(l);
            }
            // Positions outside 0..2 have no title.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position + 1);
        }
    }



	/**
	 * Rebuilds the barcode rows inside list_recycled_parts of a tab 1 view from the barcodes table
	 * for itemId. A null view, as when tab 1 has not been created yet, leaves nothing to fill.
	 * Pack flags are written to the database at once, while deletions go through one
	 * BarcodeClickListener shared by every row.
	 */
	final void loadBarcodes(View view) {
		if (view == null) return;
		
	    final LinearLayout barcodeList = (LinearLayout) view.findViewById(R.id.list_recycled_parts);
	    // Clearing first lets the list be rebuilt after each add or delete without duplicate rows.
	    barcodeList.removeAllViews();
	    // The code column is aliased to _id; both columns are read by name below.
	    Cursor innerCur = database.rawQueryFirst("select code as _id, is_pack from barcodes where item_id = ?",
	    		new String[]{String.valueOf(itemId)});
	    if (innerCur != null) {
	        if (innerCur.getCount() > 0) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        	BarcodeClickListener deleteListener = new BarcodeClickListener(this, view);
	            innerCur.moveToFirst();
	            while ((!innerCur.isAfterLast())) {
	                String barcode = innerCur.getString(innerCur.
	                		getColumnIndex("_id"));
					View layout = inflater.inflate(R.layout.item_bar, null);

					TextView description = (TextView) layout
                            .findViewById(android.R.id.text1);
					description.setText(barcode);
	                final int isPack = innerCur.getInt(
	                		innerCur.getColumnIndex("is_pack"));
					CheckBox chk = (CheckBox) layout.findViewById(R.id.checkForPack);
					chk.setChecked(isPack>0);
					chk.setTag(barcode);
					// Every row is inflated from the same layout and would carry the same checkbox
					// id; clearing it keeps per-id saved view state from being applied across
					// rows.
					chk.setId(View.NO_ID);
					chk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox chk = (CheckBox) v;
							String code = (String) chk.getTag();
							System.out.println("updateField Code: "+code+" is_pack= "+String.valueOf(chk.isChecked() ? 1 : 0));
							if (code != null) {
								// Writes is_pack as 1 or 0 for this code immediately, outside
								// saveItem and without setting hasChanges.
								DbUtils.updateWhere("barcodes", "code", code,  "is_pack",  String.valueOf(chk.isChecked() ? 1 : 0));
							}
						}
					});

	                barcodeList.addView(layout);
					ImageButton deleteButton = (ImageButton) layout.findViewById(R.id.imageButton1);
	                deleteButton.setOnClickListener(deleteListener);
	                // BarcodeClickListener reads the code to delete from this tag.
	                deleteButton.setTag(barcode);
	                innerCur.moveToNext();
	            }
	            innerCur.close();
	        }
	    }
	}
	
	/**
	 * Builds the toolbar and pager, then reads the intent extras; getExtras must not be null,
	 * since isNew, currId and position are read from it without a check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_item2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);

        // mark the tab strip as a decor view of the pager
        ViewPager.LayoutParams params =((ViewPager.LayoutParams) pagerTabStrip.getLayoutParams());
        params.isDecor = true;
        actionBar =  getSupportActionBar();
        if (actionBar != null) {
	        actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 3 keeps all three tabs built, so itemView, extraView and imageTabView stay
        // set and saveItem can read every tab after any swipe.
        viewPager.setOffscreenPageLimit(3);
        // binding the viewPager with adapter
        viewPager.setAdapter(pagerAdapter);
        viewPager.clearOnPageChangeListeners();
        hasChanges = false;
        isNewGroup = false;
        imageChanged = false;
		isNew = getIntent().getExtras().getBoolean("isNew");
		if (isNew){
			setTitle(R.string.new_item_title);
		}
		// -1 marks no existing row; initTab then takes groupId from the extras.
		itemId = getIntent().getExtras().getLong("currId",-1);
		position = getIntent().getExtras().getInt("position");
		
		// Shares the database object held by BarList.
		database = BarList.database;
		hasChanges = false;
		textWatcher = new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

            public void onTextChanged(CharSequence s, int start, int before, int count){
            	hasChanges = true;
            }
		};

        viewPager.setCurrentItem(0, true);

        SharedPreferences psettings = getPreferences(MODE_PRIVATE);
        int currentPage = psettings.getInt("ItemNumSec",0);
        // Existing items reopen on the tab saved by onStop and start with the keyboard hidden; new
        // items stay on the first tab.
        if(!isNew) {
            viewPager.setCurrentItem(currentPage);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Image settings saved by settingsImage; the defaults 4, 50 and 640 apply until the user
        // changes them.
        imgScale = psettings.getInt("imgScale", 4);
        imgQuality = psettings.getInt("imgQuality", 50);
        imgMaxSize = psettings.getInt("imgMaxSize", 640);
	}

	/**
	 * Called from each tab fragment's onCreateView with section 1 to 3. It returns early, leaving
	 * the view unfilled, when BarList cannot open the database. For an existing item it reads the
	 * items row on every call, and a missing row acts like a new item. New items take groupId from
	 * the intent and unitId from the stored value DbUtils.getFloatNumber(25), truncated to a long.
	 */
	void initTab(View rootView, int section){
		hasChanges = false;
		if(!BarList.openDatabase(getApplicationContext())){
			return;
		}
		Cursor cursor = null;
		
		if (itemId >=0  && !isNew) {
			cursor = BarList.database.rawQueryFirst(
					"select * from items where _id = ?", new String[] {String.valueOf(itemId)});
			if (cursor != null)	{
				// No matching row: close and drop the cursor so the tab is left blank.
				if( !cursor.moveToFirst() ) {
					cursor.close();
					cursor = null;
				}
			}
		} else {
			// getLong returns 0 when the extra is absent, and saveItem writes no group for 0.
			groupId = getIntent().getExtras().getLong("groupId");
			this.unitId = (long)DbUtils.getFloatNumber(25);
		}
		
		switch (section){
			case 1:
				itemView = rootView;
				nameEdit = (EditText) rootView.findViewById(R.id.edit_item_name);
				priceEdit = (EditText) rootView.findViewById(R.id.edit_item_price);
				serviceCheck = (CheckBox) rootView.findViewById(R.id.edit_item_service);

				loadBarcodes(rootView);
				addGroupButton = (ImageButton) rootView.findViewById(R.id.but_add_group);
				addUnitButton = (ImageButton) rootView.findViewById(R.id.but_add_unit);
				addBarcodeButton = (ImageButton) rootView.findViewById(R.id.but_add_barcode);
				ImageButton addBarcodeButton2 = (ImageButton) rootView.findViewById(R.id.but_add_barcode2);
				// The second barcode button starts the camera scanner, the first asks for a typed
				// code.
				addBarcodeButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddBarcodeClick(v);
					}
				});

				addGroupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddGroupClick(v);
					}
				});
				addUnitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddUnitClick(v);
					}
				});
				addBarcodeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddCodeClick(v);
					}
				});

				if(cursor != null){
					DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_name,cursor.getString(cursor.getColumnIndex("item_name")));
					DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_code,cursor.getString(cursor.getColumnIndex("item_code")));
					double price = cursor.getDouble(cursor.getColumnIndex("item_price"));
					// Zero prices are left blank rather than shown as 0; item_price is shown as
					// stored, the other prices through formatNumber.
					if( price!=0 ) DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_price,cursor.getString(cursor.getColumnIndex("item_price")));
					double price2 = cursor.getDouble(cursor.getColumnIndex("item_price_vendor"));
					if( price2!=0 ) DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_price_in,DateAndRoundingUtils.formatNumber(price2));
					price2 = cursor.getDouble(cursor.getColumnIndex("item_price_discount"));
					if( price2!=0 ) DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_price_discount,DateAndRoundingUtils.formatNumber(price2));
					price2 = cursor.getDouble(cursor.getColumnIndex("item_price_partner"));
					if( price2!=0 ) DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_price_partner,DateAndRoundingUtils.formatNumber(price2));
					price2 = cursor.getDouble(cursor.getColumnIndex("item_price_megapartner"));
					if( price2!=0 ) DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_price_megapartner,DateAndRoundingUtils.formatNumber(price2));

					if( cursor.getDouble(cursor.getColumnIndex("item_num_in_pack"))!=0 )
					  DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_in_pack,cursor.getString(cursor.getColumnIndex("item_num_in_pack")));

					// These ids are applied to the spinners by setupSpinners at the end of this
					// call.
					this.groupId = cursor.getLong(cursor.getColumnIndex("item_group_id"));
					this.unitId = cursor.getLong(cursor.getColumnIndex("item_unit_id"));
					serviceCheck.setChecked(cursor.getInt(
							cursor.getColumnIndex("item_is_service")) > 0);
					DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_art,cursor.getString(cursor.getColumnIndex("item_art")));
					CheckBox nodiscountCheck = (CheckBox) rootView.findViewById(R.id.edit_item_nodiscount);
					nodiscountCheck.setChecked(cursor.getInt(
							cursor.getColumnIndex("item_nodiscount")) > 0);
					// Attached after setChecked so loading the stored value does not mark a
					// change.
					nodiscountCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							hasChanges = true;
                    	}
                    });
					// An index of -1 means this items table has no item_max_discount; the four
					// ALTER TABLE statements then add it and three more columns to items, invoices
					// and qty_store, and the field stays empty for this load because the cursor
					// was read before.
					maxDiscountColumn = cursor.getColumnIndex("item_max_discount");
					if( maxDiscountColumn >= 0 ) {
						int codeId = cursor.getColumnIndex("item_max_discount");
						double maxDiscount = cursor.getDouble(codeId);
						if( maxDiscount!=0 ) DateAndRoundingUtils.setEditTextInView(itemView,R.id.edit_item_max_discount,DateAndRoundingUtils.formatNumber(maxDiscount));
					} else {
						// older databases lack these columns
						BarList.database.rawQueryFirst("ALTER TABLE items ADD COLUMN item_max_discount NUMERIC(4,2) NULL;",null);
						BarList.database.rawQueryFirst("ALTER TABLE items ADD COLUMN item_options INTEGER NULL;",null);
						BarList.database.rawQueryFirst("ALTER TABLE invoices ADD COLUMN inv_reserve INTEGER NULL;",null);
						BarList.database.rawQueryFirst("ALTER TABLE qty_store ADD COLUMN qty_reserve NUMERIC(20,4) NULL;",null);
					}
				}
				// Attached after the fields are filled so the text set above does not count as an
				// edit.
				DateAndRoundingUtils.addWatcherToEditTexts(textWatcher,(ViewGroup) itemView);
				hasChanges = false;
				break;
			case 2:
				extraView = rootView;
				ImageButton addVendor = (ImageButton) rootView.findViewById(R.id.but_add_vendor);
				addVendor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddVendorClick(v);
					}
				});
				ImageButton addCountry = (ImageButton) rootView.findViewById(R.id.but_add_country);
				addCountry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddCountryClick(v);
					}
				});
				expiryText = (TextView) extraView.findViewById(R.id.item_edit_expirydate);
				if(cursor != null){
					this.vendorId = cursor.getLong(cursor.getColumnIndex("item_vendor_id"));
				  DateAndRoundingUtils.setEditTextInView(extraView,R.id.item_edit_note,cursor.getString(cursor.getColumnIndex("item_note")));
				  DateAndRoundingUtils.setEditTextInView(extraView,R.id.item_edit_vcode,cursor.getString(cursor.getColumnIndex("item_vendor_code")));
				  DateAndRoundingUtils.setEditTextInView(extraView,R.id.item_edit_desc,cursor.getString(cursor.getColumnIndex("item_description")));
					if( cursor.getDouble(cursor.getColumnIndex("item_weight"))!=0 ) 
					  DateAndRoundingUtils.setEditTextInView(extraView,R.id.item_edit_weight,cursor.getString(cursor.getColumnIndex("item_weight")));
					if( cursor.getDouble(cursor.getColumnIndex("item_vat"))!=0 ) 
					  DateAndRoundingUtils.setEditTextInView(extraView,R.id.item_edit_vat,cursor.getString(cursor.getColumnIndex("item_vat")));
					if( cursor.getDouble(cursor.getColumnIndex("item_min"))!=0 )
					  DateAndRoundingUtils.setEditTextInView(extraView,R.id.item_edit_min,cursor.getString(cursor.getColumnIndex("item_min")));
					DateAndRoundingUtils.setEditTextInView(extraView,R.id.item_edit_gtd,cursor.getString(cursor.getColumnIndex("item_gtd")));
					this.countryId = cursor.getLong(cursor.getColumnIndex("item_country_id"));
					// item_expiry is stored as an ISO date string and shown in local format.
					expiryDate = DateAndRoundingUtils.parseIsoDate(cursor.getString(cursor.getColumnIndex("item_expiry")));
					expiryText.setText(DateAndRoundingUtils.formatLocalDate(expiryDate));
				} else {
					// New items start with the VAT field set from the stored value
					// DbUtils.getFloatNumber(6), unless it is 0.
					float vatNds = DbUtils.getFloatNumber(6);
					if( vatNds!=0 )
					  DateAndRoundingUtils.setEditTextInView(extraView,R.id.item_edit_vat,String.valueOf(vatNds));
					expiryText.setText("");
				}
				DateAndRoundingUtils.addWatcherToEditTexts(textWatcher,(ViewGroup) extraView);
				hasChanges = false;
				break;
			case 3:
				
				imageTabView = rootView;
				imageView=(ImageView)rootView.findViewById(R.id.item_edit_image);
				TextView imgText=(TextView)rootView.findViewById(R.id.img_text);
				// The caption shows the item name only when a row was loaded.
				if(imgText!=null && cursor!=null) {
                    imgText.setText( cursor.getString(cursor.getColumnIndex("item_name")) );
                }

				if( !android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED) ){
				    Log.d("MyApp", "No SDCARD");
				} else {
				    File directory = new File(Environment.getExternalStorageDirectory()+File.separator+"MyAppFolder");
				}

				addImageButton = (ImageButton) rootView.findViewById(R.id.but_add_img);
				addImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectImage(v);
					}
				});
				cameraButton = (ImageButton) rootView.findViewById(R.id.but_add_img_camera);
				cameraButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectCamera(v);
					}
				});
				clearImageButton = (ImageButton) rootView.findViewById(R.id.but_add_img_clear);
	        	clearImageButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    	            // After confirmation the image is dropped and imageChanged set, so the
	    	            // next saveItem hands a null bitmap to DbUtils.saveItemImage.
	    	            new AlertDialog.Builder(EditItem2.this)
	    	            .setIcon(R.drawable.ic_launcher)
	    	            .setTitle(R.string.clear_title)
	    	            .setMessage(R.string.image_ask_clear)
	    	            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener(){
	    	                public void onClick(DialogInterface dialog, int which) {
							  bitmap = null;
							  imageView.setImageBitmap(bitmap);
							  hasChanges = true;
							  imageChanged = true;
	    	                }            	    
	    	            })
	    	            .setNegativeButton(R.string.No, null)
	    	            .show();
	    			}
	    		});
				rotateLeftButton = (ImageButton) rootView.findViewById(R.id.but_img_left);
	        	rotateLeftButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
						// Rotating builds a new bitmap with width and height swapped, e.g. 640x480
						// becomes 480x640; -90 degrees turns it counterclockwise. Without an image
						// there is nothing to rotate.
						if (bitmap == null) return;
						Matrix matrix = new Matrix();
						matrix.postRotate(-90f);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(),
								matrix, true);
						imageView.setImageBitmap(bitmap);
						imageChanged = true;
						hasChanges = true;
	    			}
	    		});
				rotateRightButton = (ImageButton) rootView.findViewById(R.id.but_img_right);
	        	rotateRightButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
						if (bitmap == null) return;
						Matrix matrix = new Matrix();
						// Same as the left button with +90 degrees, a clockwise turn.
						matrix.postRotate(90f);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(),
								matrix, true);
						imageView.setImageBitmap(bitmap);
						imageChanged = true;
						hasChanges = true;
	    			}
	    		});
				settingsButton = (ImageButton) rootView.findViewById(R.id.but_img_setting);
				settingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						settingsImage(v);
					}
				});
			    // The stored image is loaded only when none is in memory, so a rotated or newly
			    // captured image survives a rebuild of this tab.
			    if( bitmap==null ) 	bitmap = DbUtils.loadImage(itemId);
				imageView.setImageBitmap(bitmap);
				hasChanges = false;
				break;
		}
		// Spinners are set up last because they select the group, unit, vendor and country ids
		// read above.
		setupSpinners(rootView, section);
		if( cursor!=null ) cursor.close();
		// Loading and spinner setup must not count as edits.
		hasChanges = false;

	}

    /**
     * Opens the Help activity with the help file named by the HelpEditItem string.
     */
    public void openHelp(){
        Intent intent = new Intent(this, Help.class);
        intent.putExtra("hlpFile", getString(R.string.HelpEditItem));
        startActivity(intent);
    }
    /**
     * Fills the spinners of a tab from their queries and selects the row whose _id equals the
     * current id field. Each selection listener stores the new id and sets hasChanges only when it
     * differs, so the initial selection the spinner reports for the current id is not taken as an
     * edit. Section 3 has no spinners.
     */
    void setupSpinners(View rootView, int section){
    	switch (section) {
        default:
        	break;
    	case 1:
			groupSpinner = (Spinner) rootView.findViewById(R.id.spin_group);
			unitSpinner = (Spinner) rootView.findViewById(R.id.spin_unit);
    		groupCursor = database.rawQueryFirst(groupsQuery, null);
    		DateAndRoundingUtils.setupSpinnerSelection(groupCursor, this, groupSpinner, groupId, "group_name",
    				"_id");
    		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				// Spinner rows are cursor rows; the id is read from the row at the chosen
    				// position.
    				Cursor item = (Cursor)parent.getItemAtPosition(position);
    				long newGroupId = item.getLong(item.getColumnIndexOrThrow("_id"));
    				if( newGroupId!=groupId ){
						hasChanges = true;
    	        		groupId = newGroupId;
            		}
			  	}
			  	public void onNothingSelected(AdapterView<?> parent) {
			  	}

    		});

    		unitCursor = database.rawQueryFirst(unitsQuery, null);
    		DateAndRoundingUtils.setupSpinnerSelection(unitCursor, this, unitSpinner, unitId, "unit_name",
    				"_id");
    		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				Cursor item = (Cursor)parent.getItemAtPosition(position);
    				long newUnitId = item.getLong(item.getColumnIndexOrThrow("_id"));
    				if(newUnitId != unitId){
						hasChanges = true;
    					unitId = newUnitId;
            		}
			  	}
			  	public void onNothingSelected(AdapterView<?> parent) {
			  	}
    		});
    		// Set after initTab has applied the stored checked state, so only user clicks mark a
    		// change.
    		serviceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					hasChanges = true;
				}
			});

    		break;
    	case 2:
			vendorSpinner = (Spinner) rootView.findViewById(R.id.spin_vendor);

        	vendorCursor = database.rawQueryFirst(vendorsQuery, null);
        	DateAndRoundingUtils.setupSpinnerSelection(vendorCursor, this, vendorSpinner, vendorId, "vendor_name",
    				"_id");
    		vendorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				Cursor item = (Cursor)parent.getItemAtPosition(position);
    				long newVendorId = item.getLong(item.getColumnIndexOrThrow("_id"));
    				if( newVendorId!= vendorId){
						hasChanges = true;
    					vendorId = newVendorId;
            		}
			  	}
			  	public void onNothingSelected(AdapterView<?> parent) {
			  	}
    		});

			countrySpinner = (Spinner) rootView.findViewById(R.id.spin_country);
			countryCursor = database.rawQueryFirst(countriesQuery, null);
    		DateAndRoundingUtils.setupSpinnerSelection(countryCursor, this, countrySpinner,
    				countryId, "country_name",
    				"_id");
    		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				Cursor item = (Cursor)parent.getItemAtPosition(position);
    				long newCountryId = item.getLong(item.getColumnIndexOrThrow("_id"));
    				if( newCountryId!= countryId){
						hasChanges = true;
    					countryId = newCountryId;
            		}
			  	}
			  	public void onNothingSelected(AdapterView<?> parent) {
			  	}
    		});
    		hasChanges = false;
    		break;
    	case 3:
    		break;
    	}
    }
	/**
	 * Asks for a group name; getOrInsertGroup returns the id of an existing or new group, and only
	 * a positive id is used. The cursor is requeried, or queried if none exists yet, so the new
	 * group appears, and the spinner selects it. isNewGroup is returned to the caller by
	 * applyClick.
	 */
	void onAddGroupClick(View v) {
		new TextInputDialog(EditItem2.this, "", R.string.new_group_title

				, 0, R.string.Ok, R.string.Cancel, new StringCallback() {
			@Override
			public void onValue(String value) {
				long newId = database.getOrInsertGroup(value);
				if (newId > 0) {
					groupId = newId;
					if (groupCursor != null) {
						groupCursor.requery();
					} else {
						groupCursor = database.rawQueryFirst(groupsQuery, null);
					}
					DateAndRoundingUtils.setupSpinnerSelection(groupCursor, EditItem2.this,
							groupSpinner,
							groupId, "group_name", "_id");
					hasChanges = true;
					isNewGroup = true;
				}
			}
		}).show2();

	}

	/**
	 * Same flow as onAddGroupClick for units, without a flag for the caller.
	 */
	void onAddUnitClick(View v) {

		new TextInputDialog(EditItem2.this, "", R.string.new_unit_title
				, 0,
				R.string.Ok, R.string.Cancel, new StringCallback() {
			@Override
			public void onValue(String value) {
				long newId = database.getOrInsertUnit(value);
				if( newId > 0 ) {
					unitId = newId;
					if (unitCursor != null) unitCursor.requery();
					else unitCursor = database.rawQueryFirst(unitsQuery, null);
					DateAndRoundingUtils.setupSpinnerSelection(unitCursor, EditItem2.this, unitSpinner,
							unitId, "unit_name", "_id");
					hasChanges = true;
				}
			}
		}).show2();
	}
	/**
	 * Same flow for vendors on tab 2.
	 */
	void onAddVendorClick(View v) {
		new TextInputDialog(EditItem2.this, "", R.string.item_new_vendor
				, 0,
				R.string.Ok, R.string.Cancel, new StringCallback() {
			@Override
			public void onValue(String value) {
				long newId = database.getOrInsertVendor(value);
				if( newId > 0 ) {
					vendorId = newId;
					if (vendorCursor != null) vendorCursor.requery();
					else vendorCursor = database.rawQueryFirst(vendorsQuery, null);
					DateAndRoundingUtils.setupSpinnerSelection(vendorCursor, EditItem2.this, vendorSpinner,
							vendorId, "vendor_name", "_id");
					hasChanges = true;
				}
			}
		}).show2();

	}

	/**
	 * Same flow for countries on tab 2.
	 */
	void onAddCountryClick(View v) {
		new TextInputDialog(EditItem2.this, "", R.string.item_new_country
				, 0,
				R.string.Ok, R.string.Cancel, new StringCallback() {
			@Override
			public void onValue(String value) {
				long newId = database.getOrInsertCountry(value);
				if( newId > 0 ) {
					countryId = newId;
					if (countryCursor != null) countryCursor.requery();
					else countryCursor = database.rawQueryFirst(countriesQuery, null);
					DateAndRoundingUtils.setupSpinnerSelection(countryCursor, EditItem2.this, countrySpinner,
							countryId, "country_name", "_id");
					hasChanges = true;
				}
			}
		}).show2();

	}

	/**
	 * A new item is saved first so the typed code can be stored against a real itemId; the dialog
	 * starts with an empty code and is shown through the platform fragment manager.
	 */
	void onAddCodeClick(final View v) {
		InputDialogFragment inputFragment;
		if (isNew) {
			saveItem();
		}
		inputFragment = InputDialogFragment.newInstance(
				R.string.new_code_title, ""
		);
		inputFragment.show(
				this.getFragmentManager(),
				"dialog"
		);

	}

	/**
	 * Saves a new item first, as for typed codes, then starts the ZXing scan; the scanned text
	 * arrives in onActivityResult.
	 */
	void onAddBarcodeClick(final View v) {

		if (isNew) {
			saveItem();
		}
        // Writing the current id and isNew back into the launching intent means an activity
        // recreated during the scan reopens the saved row instead of inserting it again: after an
        // insert with id 42, onCreate reads currId 42 and isNew false.
        getIntent().putExtra("currId", itemId);
		getIntent().putExtra("isNew", isNew);
		new IntentIntegrator(this).initiateScan();
	}

	/**
	 * Collects the columns of every built tab into one ContentValues and updates the existing row
	 * or inserts a new one, then writes the image when it changed. hasChanges is cleared only when
	 * the update touched a row or the insert succeeded.
	 */
	private void saveItem() {
		long result;
		ContentValues values = new ContentValues();
		if (itemView!=null){
			nameEdit = (EditText) itemView.findViewById(R.id.edit_item_name);
			priceEdit = (EditText) itemView.findViewById(R.id.edit_item_price);
			serviceCheck = (CheckBox) itemView.findViewById(R.id.edit_item_service);
			values.put("item_name", nameEdit.getText().toString());
			values.put("item_price", priceEdit.getText().toString());
			values.put("item_price_vendor", DateAndRoundingUtils.getEditTextValueInView(itemView,R.id.edit_item_price_in));
			values.put("item_price_discount", DateAndRoundingUtils.getEditTextValueInView(itemView,R.id.edit_item_price_discount));
			values.put("item_price_partner", DateAndRoundingUtils.getEditTextValueInView(itemView,R.id.edit_item_price_partner));
			values.put("item_price_megapartner", DateAndRoundingUtils.getEditTextValueInView(itemView,R.id.edit_item_price_megapartner));

			// The selected unit row decides the unit: _id 0, the empty row, stores NULL, and any
			// positive id is stored.
			Cursor item = (Cursor)unitSpinner.getSelectedItem();
			if( item!=null ){
				this.unitId = item.getLong(item.getColumnIndex("_id"));
				if( this.unitId > 0) values.put("item_unit_id", this.unitId);
				if( this.unitId == 0) values.putNull("item_unit_id");
			}
			// groupId is written only when positive, so a stored group is not cleared here.
			if( this.groupId > 0) values.put("item_group_id", this.groupId );

			// Each save made once tab 1 is built marks the row with item_changed = 1.
			values.put("item_changed", 1);
			// These ids are looked up across the whole activity, not only in itemView.
			values.put("item_code", DateAndRoundingUtils.getEditTextValue(this,R.id.edit_item_code));
			values.put("item_num_in_pack", DateAndRoundingUtils.getEditTextValue(this,R.id.edit_item_in_pack));
			values.put("item_is_service", serviceCheck.isChecked() ? 1 : 0);
			values.put("item_art", DateAndRoundingUtils.getEditTextValue(this,R.id.edit_item_art));
			CheckBox box = (CheckBox) itemView.findViewById(R.id.edit_item_nodiscount);
			
			values.put("item_nodiscount", box.isChecked() ? 1 : 0);
			values.put("item_max_discount", DateAndRoundingUtils.getEditTextValueInView(itemView,R.id.edit_item_max_discount));

		}
		if (extraView!=null){
			values.put("item_note", DateAndRoundingUtils.getEditTextValueInView(extraView,R.id.item_edit_note));
			values.put("item_description", DateAndRoundingUtils.getEditTextValueInView(extraView,R.id.item_edit_desc));
			values.put("item_vendor_code", DateAndRoundingUtils.getEditTextValueInView(extraView,R.id.item_edit_vcode));
			// Vendor comes from vendorId, kept current by the vendor spinner's listener; 0 stores
			// NULL.
			if( this.vendorId > 0) values.put("item_vendor_id", this.vendorId );
			if( this.vendorId == 0) values.putNull("item_vendor_id");
			values.put("item_gtd", DateAndRoundingUtils.getEditTextValueInView(extraView,R.id.item_edit_gtd));
			try{
				String value  = DateAndRoundingUtils.getEditTextValueInView(extraView,R.id.item_edit_weight);
				// An empty field stores 0.0. A value Float.parseFloat rejects ends the try, so it
				// and the numeric fields after it are left out: weight 1.5 with VAT x stores the
				// weight only.
				values.put("item_weight", value.equals("") ? 0.0f : Float.parseFloat(value) );
				value  = DateAndRoundingUtils.getEditTextValueInView(extraView,R.id.item_edit_vat);
				values.put("item_vat", value.equals("") ? 0.0f : Float.parseFloat(value) );
				value  = DateAndRoundingUtils.getEditTextValueInView(extraView,R.id.item_edit_min);
				values.put("item_min", value.equals("") ? 0.0f : Float.parseFloat(value) );
			} catch (Exception e){
					System.out.println(e.getMessage());
			}
			// Country is read from the spinner as the unit is: 0 stores NULL.
			Cursor item = (Cursor)countrySpinner.getSelectedItem();
			if( item!=null ){
				this.countryId = item.getLong(item.getColumnIndex("_id"));
				if( this.countryId > 0) values.put("item_country_id", this.countryId);
				else if( this.countryId == 0 ) values.putNull("item_country_id");
			}
			if (expiryDate!=null) values.put("item_expiry",
					DateAndRoundingUtils.formatIsoDate(expiryDate));
			else values.put("item_expiry",(String)null);
		}
		// An existing row is updated by _id; hasChanges is cleared only if at least one row
		// changed.
		if (itemId > 0  && !isNew) {
			result = database.db.update("items",  values, "_id = ?",
					new String[] { String.valueOf(itemId) });
			if( result > 0 ) hasChanges = false;
		}
		else {
			// A new item with an empty code gets database.nextNumber(1), which is also shown in
			// the field.
			if( DateAndRoundingUtils.getEditTextValue(this,R.id.edit_item_code).equals("") ){
				String newCode = BarList.database.nextNumber(1);
				values.put("item_code", newCode);
				DateAndRoundingUtils.setEditText(this,R.id.edit_item_code, newCode);
			}
			// SQLiteDatabase.insert returns -1 on failure; then isNew and hasChanges stay set and
			// the next save tries to insert again.
			itemId = (int) database.db.insert("items", null, values);
			if (itemId >= 0 ) {
				isNew = false;
				hasChanges = false;
			}			
		}
		// The image is written after the row so a new item already has its id.
		if( imageChanged ){
			DbUtils.saveItemImage(itemId, bitmap, imgQuality);
			imageChanged = false;
		}
	}
	
	/**
	 * Saves, then finishes with RESULT_OK carrying the item id, the list position from the intent
	 * and isNewGroup. Called with null from the menu and the back dialog.
	 */
	public void applyClick(View v){
	    saveItem();
	    
		Intent respIntent = new Intent();
	    respIntent.putExtra("item_id", itemId);
	    respIntent.putExtra("position", position);
	    respIntent.putExtra("isNewGroup", isNewGroup);
	    setResult(RESULT_OK, respIntent);
		finish();
	}

	/**
	 * Clearing an absent date changes nothing and does not mark the form dirty.
	 */
	public void clearDate1(View v) {
		if( expiryDate==null ) return;
		expiryDate = null;
		expiryText.setText("");
		hasChanges = true;
	}
    /**
     * Opens a date picker on the current expiry date or on today. Calendar and DatePicker both
     * count months from 0, so the month passes through unchanged: 5 March arrives as month 2. The
     * stored Date keeps the current time of day.
     */
    public void setDate1(View v) {
    	DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar date = Calendar.getInstance();
				date.set(year, month, day);
				expiryDate = date.getTime();
				if (expiryText!=null) expiryText.setText(
						DateAndRoundingUtils.formatLocalDate(expiryDate));
				hasChanges = true;
			}
    	};

    	Calendar date = Calendar.getInstance();
    	if (expiryDate!=null) date.setTime(expiryDate);
    	new DatePickerDialog(this, callBack, date.get(Calendar.YEAR), 
    			date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Leaves at once without unsaved changes; otherwise Yes saves and returns a result through
     * applyClick, No finishes without saving, and Cancel keeps editing.
     */
    @Override
    public void onBackPressed() {
    	if( !hasChanges ) {
    		finish();
    	} else {
    		new AlertDialog.Builder(this)
    		.setIcon(R.drawable.ic_launcher)
    		.setTitle(R.string.changes_title)
    		.setMessage(R.string.changes_mess)
    		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which) {
    				applyClick(null);
    			}            	    
    		})
    		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which) {
    				finish();
    			}            	    
    		})
    		.setNeutralButton(R.string.Cancel, null)
    		.show();    		
    	}

    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate(R.menu.edit_item2, menu);
        return true;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Stores the visible tab index, read back by onCreate for existing items.
     */
    @Override
    protected void onStop() {
    	super.onStop();

        // saving the current page for restoring.
        if(viewPager != null) {
            SharedPreferences psettings = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = psettings.edit();
            editor.putInt("ItemNumSec", viewPager.getCurrentItem());
            editor.commit();
        }
    }

    /**
     * Every item is reported as handled. Printing saves pending edits first, then passes itemId to
     * PrintDocList.startForDocs; the home button behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    	default:
    		break;
    	case R.id.action_help:
    		openHelp();
    		break;
    	case R.id.action_print:
    		if( hasChanges ) saveItem();
	    	PrintDocList.startForDocs(this, 10, itemId, "1=1");
    		break;
    	case R.id.action_save:
    		applyClick(null);
    		break;
    	case android.R.id.home:
    		onBackPressed();
    		break;
    	}
    
        return true;
    }
    
	
//images part	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 777 && resultCode == RESULT_OK) {
			String inputString  = data.getStringExtra("inputstring");
			Toast toast = Toast.makeText(this, inputString, Toast.LENGTH_LONG);
			toast.show();
		}
		if (requestCode == 20 && resultCode == RESULT_OK ) {
			if (data == null) {
				return;
			}
			// The picked content URI is resolved to a file path through the MediaStore DATA
			// column.
			Uri selectedImageURI = data.getData();
			String[] filePath = { MediaStore.Images.Media.DATA };
			Cursor c = getContentResolver().query(selectedImageURI,
			  		filePath, null, null, null);
			c.moveToFirst();

			int columnIndex = c.getColumnIndex(filePath[0]);
			String picturePath = c.getString(columnIndex); 
			c.close();
			// Decoding subsamples by imgScale, then scaleBitmap limits the longest side; the item
			// and image are saved at once.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = imgScale;
			bitmap = BitmapFactory.decodeFile(picturePath, options);
			scaleBitmap();
			imageView.setImageBitmap(bitmap);
			hasChanges = true;
			imageChanged = true;
			saveItem();
		} else if( requestCode == 21 && resultCode == RESULT_OK ){
			// A camera writing to EXTRA_OUTPUT may return no data, and then the full photo is read
			// from photoPath. A returned "data" extra is a small bitmap, shown and saved as is.
			if (data == null){
				loadCapturedImage();
				return;
			} else {
				Bundle extras = data.getExtras();
				Bitmap thumb = (extras != null) ? (Bitmap) extras.get("data") : null;
				if (thumb != null) {
					// The small returned bitmap is used as is; the unused temporary file is
					// deleted, and the image is saved with the next saveItem.
					bitmap = thumb;
					imageView.setImageBitmap(bitmap);
					hasChanges = true;
					imageChanged = true;
					if (photoPath != null) new File(photoPath).delete();
				}  else {
					loadCapturedImage();
				}
			}
		}
    	// parseActivityResult returns null for request codes other than the scanner's, so only
    	// scan results reach saveBarcode. A successful save rebuilds the tab 1 list.
    	if( IntentIntegrator.parseActivityResult(requestCode, resultCode, data) != null && data!=null ) {
		     String contents = data.getStringExtra("SCAN_RESULT");
			if( database.saveBarcode(contents, itemId,false) ){
				loadBarcodes( itemView );
				hasChanges = true;
			}
		}
	}
		
	/**
	 * Decodes the full photo the camera wrote to photoPath, scales it, saves the item with the
	 * image and deletes the temporary file. photoPath must have been set by selectCamera.
	 */
	private void loadCapturedImage(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = imgScale;
		bitmap = BitmapFactory.decodeFile(photoPath,options);
		scaleBitmap();
		imageView.setImageBitmap(bitmap);
		hasChanges = true;
	    imageChanged = true;
		saveItem();
		File file = new File(photoPath);
		file.delete();
	}

    /**
     * Caps the longest side at imgMaxSize and keeps the aspect ratio, with integer truncation.
     * With 640: a 1000x1500 portrait becomes 426x640, a 1500x1000 landscape 640x426, and a square
     * larger than 640 becomes 640x640 through the width branch. Images already within the limit
     * are left as they are. Scaling uses no filtering.
     */
    private void scaleBitmap() {
        if (imgMaxSize < 8) return;
        if (bitmap == null) return;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if ( h > w && h > imgMaxSize ) {
            int newW = (int) (w * (float) imgMaxSize / h);
            bitmap = Bitmap.createScaledBitmap( bitmap, newW, imgMaxSize, false);
        } else if ( h > w) return;
        else if ( w > imgMaxSize ) {
            int newH = (int) (h * (float) (imgMaxSize) / w);
            bitmap = Bitmap.createScaledBitmap( bitmap, imgMaxSize, newH, false);
        }
    }

	/**
	 * Path of the temporary file handed to the camera by selectCamera; read when the capture
	 * result comes back.
	 */
	String photoPath;
    /**
     * Starts a camera app only when one resolves the capture intent, else only logs. The photo
     * goes to a fresh scan_pic temp file in the app's external pictures folder.
     */
    public void selectCamera(View v) {
		Log.i("vvsorders","startCameraActivity()" );
    	Intent intent = new Intent(  MediaStore.ACTION_IMAGE_CAPTURE );
    	File file = null;
    	if (intent.resolveActivity(getPackageManager()) == null ){
    	    Log.d("vvsorders", "intent.resolveActivity == null");
    	} else {
    	    try {
    	        file = File.createTempFile("scan_pic", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    	        if(file == null) {
    	            return;
    	        }
				photoPath = file.getAbsolutePath();
    	    } catch (IOException e) {
    	        Log.d("vvsorders", e.getMessage());
        	    return;
    	    }
			// FileProvider needs an authority matching a provider declared for this app, and the
			// grant flags let the camera app write to the content URI.
			Uri photoURI = FileProvider.getUriForFile(this,
                "com.teltaria.vvsorders",
                file);
    	    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	    startActivityForResult(intent, 21);
    	}
	  }

	/**
	 * Picks an image from external media; the result arrives as request 20.
	 */
	public void selectImage(View sender) {
	    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, 
	    	android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    	startActivityForResult(photoPickerIntent, 20);
	}

	/**
	 * Shows quality, scaling and maximum size fields. Spinner position 0 is scale 8, 1 is 4, 2 is
	 * 2 and 3 is 1, and any other scale opens at position 3. On Ok the values are parsed, quality
	 * clamped to 0..100, and all three saved to preferences; a field that is not a number ends the
	 * handler before saving, though values parsed before it stay in memory.
	 */
	public void settingsImage(View v) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    LayoutInflater layoutInflaterDetailsDialog = getLayoutInflater();
	    alertDialog.setTitle(R.string.action_settings);
	    
	    ScrollView scrollViewDetailsDialog = (ScrollView)layoutInflaterDetailsDialog.inflate(
	    		R.layout.image_settings, null);

	    EditText numberEdit = (EditText) scrollViewDetailsDialog.findViewById(R.id.img_quality );
	    if (numberEdit!=null) numberEdit.setText(String.valueOf(imgQuality)); 
	    Spinner spin = (Spinner) scrollViewDetailsDialog.findViewById(R.id.img_scaling );
	    if (spin!=null){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.img_scaling, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(adapter);
            // Reverse of the mapping used by the Ok handler.
            int position = 3;
            if( imgScale==2 ) position = 2;
            else if( imgScale==4 ) position = 1;
            else if( imgScale==8) position = 0;
            spin.setSelection(position);
	    }
	    numberEdit = (EditText) scrollViewDetailsDialog.findViewById(R.id.img_maxsize );
	    if (numberEdit!=null) numberEdit.setText(String.valueOf(imgMaxSize));
	    
	    
	    // set the settings view to the dialog builder
	    alertDialog.setView(scrollViewDetailsDialog);
	    
	    // Set Ok Button
	    alertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	        	 EditText numberEdit = (EditText) scrollViewDetailsDialog.findViewById(R.id.img_quality );
	        	 try {
	        	 if (numberEdit!=null)	imgQuality = Integer.parseInt(numberEdit.getText().toString());
	        	 if( imgQuality > 100 ) imgQuality = 100;
	        	 if( imgQuality < 0 ) imgQuality = 0;
	        	 numberEdit = (EditText) scrollViewDetailsDialog.findViewById(R.id.img_maxsize );
	        	 if (numberEdit!=null)	imgMaxSize = Integer.parseInt(numberEdit.getText().toString());
	        	 } catch (NumberFormatException e) {
	        		 return;
	        	 }
	        	 Spinner spin = (Spinner) scrollViewDetailsDialog.findViewById(R.id.img_scaling );
	     	     if (spin!=null){
	        		 int position = spin.getSelectedItemPosition();
	        		 // 4 is kept when the position is outside 0..3.
	        		 imgScale = 4;
	        		 switch(position) {
	        		 case 0:
	        			 imgScale =8;
	        			 break;
	        		 case 1:
	        			 imgScale =4;
	        			 break;
	        		 case 2:
	        			 imgScale =2;
	        			 break;
	        		 case 3:
	        			 imgScale =1;
	        			 break;
	        		 }
	        	 }
		    	 SharedPreferences psettings = getPreferences(MODE_PRIVATE);
			     SharedPreferences.Editor editor = psettings.edit();
			     editor.putInt("imgQuality", imgQuality);
			     editor.putInt("imgScale", imgScale);
			     editor.putInt("imgMaxSize", imgMaxSize);
			     editor.commit();
	         }
	    });
	    
	    // Set Close Button
	    alertDialog.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int which) {
	     }
	    });
	    
	    // Showing Alert Message
	    AlertDialog settingsDialog = alertDialog.create();
        // Asks for the keyboard to be visible when the dialog opens.
        settingsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    settingsDialog.show();
	}
	
	/**
	 * Saves a barcode string for itemId; on success the tab 1 list is rebuilt if it exists and the
	 * form marked changed, otherwise an error toast is shown.
	 */
	@Override
	public void onValue(String value) {
		if( database.saveBarcode(value, itemId,false) ){
			if( itemView!=null ) {
				loadBarcodes(itemView);
			}
			hasChanges = true;
		} else {
			Toast.makeText(EditItem2.this,
				"Error add barcode!", Toast.LENGTH_LONG).show();
		}
	}

}
