/*
 * Edits one setting, ModemMode, as a two-choice spinner whose stored values are "0" and "1".
 * Settings arrive as a string from the launching intent or from saved state and are turned into
 * the option row. On Back or on state saving, the row's value is written into the DeviceSettings
 * object, which is then serialized again.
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
 * Настройки SberbankFPrintPay.
 */
public class SberbankFPrintPaySettingsActivity extends ListActivity {

	/** The Constant EXTRA_SETTINGS. */
	public static final String EXTRA_SETTINGS = "EXTRA_SETTINGS";
	
	/** Опции. */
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
		setContentView(res.get(this, "paycard_sberbank_fprintpay_settings_layout", "layout"));
		// On a fresh start the settings come from the intent extra. On recreation they come from
		// the string saved by onSaveInstanceState.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				settings.fromXML(extras.getString(EXTRA_SETTINGS));
			}
		} else {
			settings.fromXML(savedInstanceState.getString(EXTRA_SETTINGS));
		}
		
		createOptionsAdapter();
        
        // The adapter shares the options list, so spinner choices land directly in the item that
        // getResultData reads.
        OptionItemArrayAdapter adapter = new OptionItemArrayAdapter(this, options);
        setListAdapter(adapter);
	}
	
	/**
	 * создаем список опций.
	 * См. OptionItem.
	 */
	private void createOptionsAdapter() {
		options = new ArrayList<OptionItem>();
		OptionItemSpinner spinner = new OptionItemSpinner("ModemMode", "Способ связи с процессингом", "");
		String caption[] = {"Средствами мобильного устройства", "Модем ККМ"};
		// Captions are shown, and only these values are stored. A stored "1" selects "Модем ККМ".
		// A missing or unknown value matches nothing and leaves the spinner at its default index
		// 0.
		String value[] = {String.valueOf(0), String.valueOf(1)};
		spinner.setValues(caption, value);
		spinner.setPrompt("Выберите протокол АС");
		spinner.setValueAsString(settings.get("ModemMode"));
		options.add(spinner);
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
			// The spinner item contributes its value string rather than its caption, or an empty
			// string when nothing is selected.
			settings.add(item.getName(), item.getValueAsString());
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
	    // The result is set before super.onBackPressed finishes the activity, so the caller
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

	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks change nothing here for any row type, because the spinner row reacts through its
		// own Spinner view.
		if (l == getListView()) {
			switch (options.get(position).type) {
			case itSpinner:
				break;
			default:
				break;
			}
		}
	}

}
