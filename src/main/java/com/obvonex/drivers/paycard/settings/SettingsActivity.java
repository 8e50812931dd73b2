/*
 * A top-level settings screen that picks a protocol code and hands that protocol's detailed
 * settings to a child screen chosen by the code. Settings arrive as XML under DEVICE_SETTINGS and
 * are loaded into a DeviceSettings map before the rows are built. getResultData returns them when
 * the user presses back or the state is saved. The child screen receives the whole map as XML and
 * returns its own XML, which onActivityResult merges over the map, so the child's values replace
 * keys with the same name.
 */
package com.obvonex.drivers.paycard.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends ListActivity {
    /**
     * The same key serves the incoming XML, the returned XML and the saved state, so onCreate
     * reads any of them the same way.
     */
    public static final String DEVICE_SETTINGS = "PAYCARD_DEVICE_SETTINGS";
    /**
     * Name of the extra-settings row; getResultData recognises that row by this name rather than
     * by its type.
     */
    private static final String SETTINGS_EXTRA = "SETTINGS_EXTRA";
    private static final int RESULT_SETTINGS_EXTRA = 1;

    private List<OptionItem> options = null;

    private DeviceSettings settings = new DeviceSettings();

    private    OptionItemSpinner spinnerProtocol;

    /**
     * Rows are built from the current map so the protocol spinner starts on the loaded Protocol
     * value, which is why onCreate loads settings first.
     */
    private void createOptionsAdapter() {
        options = new ArrayList<>();

        // Protocol
        String[] protocolValues = {"Inpas (FPrintPay)", "Арком Arcus2 (FPrintPay)"};
        // The spinner offers only codes 8 and 9, while the switch in getResultData and the click
        // handler also handle codes 10 to 14.
        String[] protocolNames = {String.valueOf(8), String.valueOf(9)};
        spinnerProtocol = new OptionItemSpinner("Protocol", "Протокол АС", "");
        spinnerProtocol.setValues(protocolValues, protocolNames);
        spinnerProtocol.setPrompt("Выберите протокол АС");
        spinnerProtocol.setValueAsString(settings.get("Protocol"));
        options.add(spinnerProtocol);

        // Extra Settings
        OptionItemExtraSettings extraSettings = new OptionItemExtraSettings(SETTINGS_EXTRA, "Расширенные настройки", "");
        options.add(extraSettings);

    }

    /**
     * Lays the rows' values over the loaded settings and returns the map as XML, or null if the
     * rows were never built.
     */
    private String getResultData() {
        if (options == null) {
            return null;
        }

        for (int j = 0; j < options.size(); j++) {
            OptionItem item = options.get(j);
            // The extra-settings row holds a serialized settings string of its own, which is
            // parsed and merged key by key instead of being stored under one name.
            if(item.getName().equals(SETTINGS_EXTRA)){
                DeviceSettings extraSettings = new DeviceSettings();
                extraSettings.fromString(item.getValueAsString());
                settings.getMap().putAll(extraSettings.getMap());
            } else {
                settings.add(item.getName(), item.getValueAsString());
            }
        }

        // Each code from 8 to 14 gets its own app-private directory from getDir, which creates the
        // directory when it is absent, and its path is stored under PathAC. Any other code leaves
        // PathAC as loaded.
        switch (Integer.parseInt(settings.get("Protocol"))){
            case 12:{
                settings.add("PathAC", getDir("inpas", MODE_PRIVATE).getPath());
                break;
            }
            case 8:{
                settings.add("PathAC", getDir("inpas-fprintpay", MODE_PRIVATE).getPath());
                break;
            }
            case 11:{
                settings.add("PathAC", getDir("sberbank", MODE_PRIVATE).getPath());
                break;
            }                        
            case 10:{
                settings.add("PathAC", getDir("sberbank-fprintpay", MODE_PRIVATE).getPath());
                break;
            }            
            case 13:{
                settings.add("PathAC", getDir("arcus2", MODE_PRIVATE).getPath());
                break;
            }
            case 9:{
                settings.add("PathAC", getDir("arcus2-fprintpay", MODE_PRIVATE).getPath());
                break;
            }            
            case 14:{
                settings.add("PathAC", getDir("icmp", MODE_PRIVATE).getPath());
                break;
            }
        }
        return settings.toXML();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode - to mach request code
        if (requestCode == RESULT_SETTINGS_EXTRA) {
            // If everything is fine
            if (resultCode == RESULT_OK) {
                // The child's XML is merged only while the spinner holds a code from 8 to 14; for
                // any other code the result is dropped.
                DeviceSettings childSettings = new DeviceSettings();
                Bundle extras = data.getExtras();
                String value = spinnerProtocol.getValueAsString();
                if (value.equals(String.valueOf(13)) || value.equals(String.valueOf(12)) ||
                    value.equals(String.valueOf(11)) || value.equals(String.valueOf(14)) ||
                    value.equals(String.valueOf(9))  || value.equals(String.valueOf(8))  || value.equals(String.valueOf(10)))
                {
                    childSettings.fromXML(extras.getString(SberbankSettingsActivity.EXTRA_SETTINGS));
                    // putAll overwrites keys with the same name, so a child that returns the whole
                    // map it was given replaces every value with its edited copy.
                    settings.getMap().putAll(childSettings.getMap());
                } 
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(DEVICE_SETTINGS, getResultData());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate after recreation, with the rows' current values.
        outState.putString(DEVICE_SETTINGS, getResultData());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(res.get(this, "paycard_pull_in_from_right", "anim"), res.get(this, "paycard_hold", "anim"));

        // Set xml layout
        setContentView(res.get(this,"paycard_settings_layout", "layout"));

        // After recreation the saved bundle takes precedence over the launch intent.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            settings.fromXML(extras.getString(DEVICE_SETTINGS));
        }

        // Create settings option adapter
        createOptionsAdapter();

        // Set list Adapter
        OptionItemArrayAdapter optionsAdapter = new OptionItemArrayAdapter(this, options);
        setListAdapter(optionsAdapter);

    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (l == getListView()) {
            OptionItem item = options.get(position);

            // Only the extra-settings row starts a child screen; clicks on the spinner row fall
            // through the switch.
            switch (item.type) {
                case itExtraSettings:
                    // Each code from 8 to 14 opens a different child screen; any other code
                    // returns before the null intent could be used.
                    String value = spinnerProtocol.getValueAsString();
                    Intent intent = null;
                    if (value.equals(String.valueOf(13))){
                        intent = new Intent(this, Arcus2SettingsActivity.class);
                    } else if (value.equals(String.valueOf(12))) {
                        intent = new Intent(this, InpasSettingsActivity.class);
                    } else if (value.equals(String.valueOf(11))) {
                        intent = new Intent(this, SberbankSettingsActivity.class);
                    }  else if (value.equals(String.valueOf(14))) {
                            intent = new Intent(this, ICMPSettingsActivity.class);
                    } else if (value.equals(String.valueOf(9))) {
                        intent = new Intent(this, Arcus2FPrintPaySettingsActivity.class);
                    } else if (value.equals(String.valueOf(8))) {
                        intent = new Intent(this, InpasFPrintPaySettingsActivity.class);
                    } else if (value.equals(String.valueOf(10))) {
                        intent = new Intent(this, SberbankFPrintPaySettingsActivity.class);
                    }
                    else {
                        return;
                    }
                    // The child gets the map as loaded and merged so far; the spinner's current
                    // choice is written into it only by getResultData. onActivityResult reads the
                    // reply under this same EXTRA_SETTINGS key.
                    intent.putExtra(SberbankSettingsActivity.EXTRA_SETTINGS, settings.toXML());
                    startActivityForResult(intent, RESULT_SETTINGS_EXTRA);
                    break;
            }
        }
    }
}
