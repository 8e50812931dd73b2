/*
 * Keeps the page size, orientation and four margins used for printing, and moves them between a
 * settings view and the PrintPageSetup preferences. The size is held both as an iText Rectangle
 * and as sizeIndex, where index n stands for A-series size An and matches the position in the
 * page_sizes spinner. populateView fills the widgets from the fields, readFromView takes them
 * back, and the preference methods persist or restore the same fields.
 */
package com.teltaria.vvsorders;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;

public class PrintSettings {
    private Context context;

    public boolean landscape;
    public Rectangle pageSize;
    public int marginLeft, marginRight, marginTop, marginBottom;
    /**
     * Spinner position and A number at once; 4 means A4.
     */
    int sizeIndex;

    /**
     * Margins stay 0 until loadFromPreferences or readFromView sets them.
     */
    PrintSettings(Context context) {
        this.context = context;
        landscape = false;
        pageSize = PageSize.A4;
        sizeIndex = 4;
    }

    public void readFromView(View v) {
        Spinner sizeSpinner= (Spinner)v.findViewById(R.id.page_size_spinner);
        Spinner orientSpinner= (Spinner)v.findViewById(R.id.page_orient_spinner);
        // Position n is read as size An; position 4 and any position outside 0 to 10 fall to the
        // default A4.
        sizeIndex = sizeSpinner.getSelectedItemPosition();
        // Any orientation entry after the first counts as landscape.
        landscape = (orientSpinner.getSelectedItemPosition() > 0);
        switch (sizeIndex) {
            case 0: pageSize = PageSize.A0; break;
            case 1: pageSize = PageSize.A1; break;
            case 2: pageSize = PageSize.A2; break;
            case 3: pageSize = PageSize.A3; break;
            case 5: pageSize = PageSize.A5; break;
            case 6: pageSize = PageSize.A6; break;
            case 7: pageSize = PageSize.A7; break;
            case 8: pageSize = PageSize.A8; break;
            case 9: pageSize = PageSize.A9; break;
            case 10: pageSize = PageSize.A10; break;
            default: pageSize = PageSize.A4; break;
        }

        // An emptied margin field keeps the margin loaded before.
        EditText et = (EditText)v.findViewById(R.id.page_margin_top);
        if(et != null && et.length() > 0) {
            // Integer.valueOf throws NumberFormatException for text that is not a whole number,
            // which stops the read with the earlier fields already changed.
            marginTop = Integer.valueOf(et.getText().toString());
        }
        et = (EditText)v.findViewById(R.id.page_margin_left);
        if(et != null && et.length() > 0) {
            marginLeft = Integer.valueOf(et.getText().toString());
        }
        et = (EditText)v.findViewById(R.id.page_margin_right);
        if(et != null && et.length() > 0) {
            marginRight = Integer.valueOf(et.getText().toString());
        }
        et = (EditText)v.findViewById(R.id.page_margin_bottom);
        if(et != null && et.length() > 0) {
            marginBottom = Integer.valueOf(et.getText().toString());
        }
    }

    public void loadFromPreferences() {
        SharedPreferences prefs = context.getSharedPreferences(
                "PrintPageSetup", Context.MODE_PRIVATE);
        sizeIndex = prefs.getInt("iPgSize", 4);
        // The index becomes a name such as "A3" for index 3, which PageSize.getRectangle resolves.
        pageSize = PageSize.getRectangle("A" + sizeIndex);
        landscape = prefs.getBoolean("isRotate", false);
        // Each margin defaults to 10 when nothing has been saved.
        marginTop = prefs.getInt("marginTop", 10);
        marginLeft = prefs.getInt("marginLeft", 10);
        marginRight = prefs.getInt("marginRight", 10);
        marginBottom = prefs.getInt("marginBottom", 10);
    }
    public void saveToPreferences() {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "PrintPageSetup", Context.MODE_PRIVATE).edit();
        prefs.putInt("marginTop", marginTop);
        prefs.putInt("marginLeft", marginLeft);
        prefs.putInt("marginRight", marginRight);
        prefs.putInt("marginBottom", marginBottom);
        prefs.putInt("iPgSize", sizeIndex);
        prefs.putBoolean("isRotate", landscape);
        // commit writes synchronously, so the values are stored by the time this method returns.
        prefs.commit();
    }

    public void populateView(View v) {
        Spinner sizeSpinner= (Spinner)v.findViewById(R.id.page_size_spinner);
        if(sizeSpinner != null) {
           ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                    R.array.page_sizes, android.R.layout.simple_spinner_item);
           adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           sizeSpinner.setAdapter(adapter);
           // Selecting sizeIndex relies on page_sizes listing A0 to A10 in order, the same order
           // readFromView decodes.
           sizeSpinner.setSelection(sizeIndex);
        }
        Spinner orientSpinner= (Spinner)v.findViewById(R.id.page_orient_spinner);
        if(orientSpinner != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                    R.array.page_orient, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            orientSpinner.setAdapter(adapter);
            // Orientation goes back as position 1 for landscape and 0 for portrait.
            orientSpinner.setSelection(landscape ? 1 : 0);
        }

        EditText et = (EditText)v.findViewById(R.id.page_margin_top);
        if(et != null) {
            et.setText(String.valueOf(marginTop));
        }
        et = (EditText)v.findViewById(R.id.page_margin_left);
        if(et != null) {
            et.setText(String.valueOf(marginLeft));
        }
        et = (EditText)v.findViewById(R.id.page_margin_right);
        if(et != null) {
            et.setText(String.valueOf(marginRight));
        }
        et = (EditText)v.findViewById(R.id.page_margin_bottom);
        if(et != null) {
            et.setText(String.valueOf(marginBottom));
        }

    }
}
