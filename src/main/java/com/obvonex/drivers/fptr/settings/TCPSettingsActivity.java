/*
 * Provides an Android screen for entering a TCP device address and port. onCreate loads the layout
 * and views by resource name through res.get, prefills both fields from the launching intent and
 * bounds the port field to 1 to 65535. Tapping OK returns both texts with RESULT_OK and closes the
 * screen.
 */
package com.obvonex.drivers.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class TCPSettingsActivity extends Activity implements View.OnClickListener {
    /**
     * The same keys serve both directions: the caller uses them to prefill the fields, and onClick
     * uses them to return the edited values.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "EXTRA_ADDRESS";
    public static final String EXTRA_DEVICE_PORT = "EXTRA_PORT";

    public void onClick(View v) {
        // Only the OK button registers this listener, so other clicks are ignored.
        if (v.getId() == res.get(this, "buttonOk", "id")) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_DEVICE_ADDRESS, ((EditText) findViewById(res.get(this, "editAddress", "id"))).getText().toString());
            returnIntent.putExtra(EXTRA_DEVICE_PORT, ((EditText) findViewById(res.get(this, "editPort", "id"))).getText().toString());
            // Both values go back as the raw field text, so callers must
            // parse the port and handle an empty string.
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry animation is set before the content view is inflated.
        overridePendingTransition(res.get(this, "fptr_pull_in_from_right", "anim"), res.get(this, "fptr_hold", "anim"));
        setContentView(res.get(this, "fptr_tcp_settings", "layout"));
        ((Button) findViewById(res.get(this, "buttonOk", "id"))).setOnClickListener(this);
        ((EditText) findViewById(res.get(this, "editPort", "id"))).setFilters(new InputFilter[]{new InputFilterMinMax(1, 65535)});

        Bundle extras = getIntent().getExtras();
        // Without extras, both fields keep whatever text the layout gives them.
        if (extras != null) {
            ((EditText) findViewById(res.get(this, "editAddress", "id"))).setText(extras.getString(EXTRA_DEVICE_ADDRESS));
            ((EditText) findViewById(res.get(this, "editPort", "id"))).setText(extras.getString(EXTRA_DEVICE_PORT));
        }
    }
}
