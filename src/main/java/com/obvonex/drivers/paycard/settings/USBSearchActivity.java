package com.obvonex.drivers.paycard.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached USB devices. A tap returns RESULT_OK with the vendor and product ids as
 * four-digit upper-case hex (EXTRA_VID, EXTRA_PID) and the device's name (EXTRA_NAME); Back
 * returns RESULT_CANCELED.
 */
public class USBSearchActivity extends ListActivity {
	public static final String EXTRA_VID = "EXTRA_VID";
	public static final String EXTRA_PID = "EXTRA_PID";
	public static final String EXTRA_NAME = "EXTRA_NAME";

	private final List<UsbDevice> devices = new ArrayList<UsbDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(res.get(this, "paycard_pull_in_from_right", "anim"), res.get(this, "paycard_hold", "anim"));
		setContentView(res.get(this, "paycard_usb_search_layout", "layout"));

		List<String> rows = new ArrayList<String>();
		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		if (manager != null) {
			for (UsbDevice device : manager.getDeviceList().values()) {
				devices.add(device);
				rows.add(String.format("%04X:%04X %s", device.getVendorId(), device.getProductId(), deviceName(device)));
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	/** The product name, or the system's device path when the device gives none. */
	private static String deviceName(UsbDevice device) {
		String name = device.getProductName();
		return name != null ? name : device.getDeviceName();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		UsbDevice device = devices.get(position);
		Intent data = new Intent();
		data.putExtra(EXTRA_VID, String.format("%04X", device.getVendorId()));
		data.putExtra(EXTRA_PID, String.format("%04X", device.getProductId()));
		data.putExtra(EXTRA_NAME, deviceName(device));
		setResult(RESULT_OK, data);
		finish();
	}
}
