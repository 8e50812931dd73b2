/*
 * Lets the user set a terminal ID and pick a USB device, with the values kept in a DeviceSettings
 * object that is passed in and out as a string. onCreate loads that string from the launching
 * intent or from saved state, and createOptionsAdapter turns it into rows. getResultData writes
 * the rows back and serializes them, both for the Back result and for saved state. The device row
 * is filled from the result of USBSearchActivity.
 */
package com.obvonex.drivers.paycard.settings;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Настройки инпаса.
 */
public class InpasSettingsActivity extends ListActivity {
	
	/** The extra settings. */
	public static final String EXTRA_SETTINGS = "EXTRA_SETTINGS";
	
	/** The options adapter. */
	private OptionItemArrayAdapter optionsAdapter;
	
	/** Options. */
	private List<OptionItem> options = null;
	
	/** Настройки обмена с устройством */
	private DeviceSettings settings = new DeviceSettings();
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(res.get(this, "paycard_pull_in_from_right", "anim"), res.get(this, "paycard_hold", "anim"));
		setContentView(res.get(this, "paycard_inpas_settings_layout", "layout"));

		// A null bundle means a fresh start, so settings come from the caller's extra. On
		// recreation they come from the string that onSaveInstanceState stored under the same key.
		// With no extras at all, the settings stay as constructed.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				settings.fromXML(extras.getString(EXTRA_SETTINGS));
			}
		} else {
			settings.fromXML(savedInstanceState.getString(EXTRA_SETTINGS));
		}

		// The rows must exist before the adapter is built, because the adapter keeps this same
		// list and writes edits into these items.
		createOptionsAdapter();
        
        optionsAdapter = new OptionItemArrayAdapter(this, options);
        setListAdapter(optionsAdapter);
	}
	
	/**
	 * создаем список опций.
	 * См. OptionItem.
	 */
	private void createOptionsAdapter() {
		options = new ArrayList<OptionItem>();
		OptionItemNumericEdit itemTerminalID = new OptionItemNumericEdit("TerminalID", "Идентификатор терминала", "");
		itemTerminalID.setValueAsString(settings.get("TerminalID"));
		options.add(itemTerminalID);

		OptionItemDevice itemMACAddress = new OptionItemDevice("MACAddress", "Устройство", "");
		// The device row is filled only for Port "USB". The stored Vid and Pid are decimal strings
		// turned into four-digit hex, e.g. Vid "1027" and Pid "24577" give "0403:6001". With no
		// Port the row shows "Не выбрано". Any other Port keeps the empty address and name set by
		// the constructor.
		String mode = settings.get("Port");
		if (mode == null) {
			itemMACAddress.setDeviceAddr("");
			itemMACAddress.setDeviceName("Не выбрано");
		} else if (mode.equals("USB")) {
			try {
				int vid = Integer.parseInt(settings.get("Vid"));
				int pid = Integer.parseInt(settings.get("Pid"));
				itemMACAddress.setDeviceAddr(String.format("%04X:%04X", vid, pid));
				itemMACAddress.setDeviceName(settings.get("DeviceName"));
			} catch (NumberFormatException e) {
				// A missing or non-numeric Vid or Pid makes parseInt throw, which leaves an empty
				// address.
				itemMACAddress.setDeviceAddr("");
			}
		}
		
		options.add(itemMACAddress);
	}
	/**
	 * Формирует результирующую строку, содержащую настройки девайса.
	 *
	 * @return the result data
	 */
	private String getResultData() {
		if (options == null) return null;
		for (int i = 0; i < options.size(); i ++) {
			OptionItem item = options.get(i);
			if (item.type != OptionItem.itemType.itDevice) {
				settings.add(item.getName(), item.getValueAsString());
			} else {
				OptionItemDevice itemMACAddress = (OptionItemDevice)item;
				String mac = itemMACAddress.getDeviceAddr();
				// The address is parsed back from hex, so "0403:6001" stores Vid "1027" and Pid
				// "24577". An empty address splits into one part, so Vid and Pid keep their
				// earlier values, and a bad hex half is ignored.
				String[] ids = mac.split(":");
				if (ids.length == 2) {
					try {
						settings.add("Vid", String.valueOf(Integer.parseInt(ids[0], 16)));
						settings.add("Pid", String.valueOf(Integer.parseInt(ids[1], 16)));
					} catch (Exception e) {
					}
				}
				settings.add("DeviceName", itemMACAddress.getDeviceName());
			}
		}
		return settings.toXML();		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
	    Intent resultData = new Intent();
	    resultData.putExtra(this.EXTRA_SETTINGS, getResultData());
	    // The result must be set before super.onBackPressed finishes the activity, so the caller
	    // receives it.
	    setResult(Activity.RESULT_OK, resultData);
	    super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate after recreation, with the rows' current values.
		outState.putString(EXTRA_SETTINGS, getResultData());
	}

	/** The select device index. */
	private int selectDeviceIndex = 0;
	
	/** The Constant RESULT_DEVICE. */
	private final static int RESULT_DEVICE = 1;
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (l == getListView()) {
			switch (options.get(position).type) {
			case itDevice:
				// The row's position is kept so that onActivityResult knows which item to update.
				selectDeviceIndex = position;
				startActivityForResult(new Intent(this, USBSearchActivity.class), RESULT_DEVICE);
				break;
			default:
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Cancelled or other requests change nothing. The returned parts are joined as "vid:pid",
	  // the form that getResultData parses with radix 16. notifyDataSetChanged makes the adapter
	  // rebuild the rows from the updated items.
	  if ((requestCode == RESULT_DEVICE) && (resultCode == Activity.RESULT_OK)) {
		OptionItemDevice item = (OptionItemDevice)options.get(selectDeviceIndex); 
		  
	    Bundle extras = data.getExtras();		
	    if (extras != null) {
	    	item.setDeviceAddr(extras.getString(USBSearchActivity.EXTRA_VID) + ":" + extras.getString(USBSearchActivity.EXTRA_PID));
	    	item.setDeviceName(extras.getString(USBSearchActivity.EXTRA_NAME));
	    }
		optionsAdapter.notifyDataSetChanged();
	  }
	}
}
