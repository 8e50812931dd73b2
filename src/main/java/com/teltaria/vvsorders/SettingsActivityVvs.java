package com.teltaria.vvsorders;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen (also opened from the order editor). It edits the default preferences the
 * readers use: the exchange server (IP, Port, Login, Password), the weight barcodes
 * (WEIGHT_MASK, WEIGHT_DIVIDER) and the order editor switches. Port and WEIGHT_DIVIDER are kept as
 * strings, as their readers parse them.
 */
@SuppressWarnings("deprecation")
public class SettingsActivityVvs extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_vvs);
    }
}
