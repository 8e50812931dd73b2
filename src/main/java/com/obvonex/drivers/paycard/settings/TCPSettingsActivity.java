/*
 * Lets the user type a host address and a port for a TCP device, and returns both as text extras
 * when OK is pressed. Leaving by back sets no result, so the caller gets the default cancelled
 * result.
 */
package com.obvonex.drivers.paycard.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class TCPSettingsActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_DEVICE_ADDRESS = "EXTRA_ADDRESS";
    public static final String EXTRA_DEVICE_PORT = "EXTRA_PORT";

    @Override
    public void onClick(View v) {
        if (v.getId() == res.get(this, "buttonOk", "id")) {
            Intent intent = new Intent();
            // Both values are returned exactly as typed; the calling device row joins address and
            // port with a colon.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, ((EditText)findViewById(res.get(this,"editAddress", "id"))).getText().toString());
            intent.putExtra(EXTRA_DEVICE_PORT, ((EditText)findViewById(res.get(this,"editPort", "id"))).getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(res.get(this, "paycard_pull_in_from_right", "anim"),
                res.get(this, "paycard_hold", "anim"));

        setContentView(res.get(this,"paycard_tcp_settings", "layout"));

        // Set "Ok" button click listener
        Button button = (Button)findViewById(res.get(this,"buttonOk", "id"));
        button.setOnClickListener(this);

        EditText portEdit = (EditText)findViewById(res.get(this,"editPort", "id"));
        // The port field gets an InputFilterMinMax built with 1 and 65535, the range of TCP port
        // numbers.
        portEdit.setFilters(new InputFilter[]{ new InputFilterMinMax(1, 65535)});

        // The fields are prefilled from the caller's extras, which may be absent or hold no value
        // for either key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ((EditText)findViewById(res.get(this,"editAddress", "id"))).setText(extras.getString(EXTRA_DEVICE_ADDRESS));
            ((EditText)findViewById(res.get(this,"editPort", "id"))).setText(extras.getString(EXTRA_DEVICE_PORT));
        }
    }
}
