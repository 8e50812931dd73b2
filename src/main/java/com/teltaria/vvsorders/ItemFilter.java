/*
 * Holds the item-list filter: an enable flag and a value for each condition. It moves these
 * between a filter dialog view (bindToView fills widgets, readFromView copies them back),
 * SharedPreferences (loadPreferences and savePreferences use the same keys), and an SQL condition
 * built by buildWhereClause. The string fields stay null until loadPreferences or readFromView
 * sets them, so call one of those before building a clause. The expiry range lives in static
 * fields shared by every instance and is not saved to preferences. The date buttons' listeners in
 * bindToView write that range directly.
 */
package com.teltaria.vvsorders;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.Date;

public class ItemFilter {

    /**
     * Used for preferences, spinner adapters and date picker dialogs.
     */
    private Context context;
    /**
     * Both queries return an "_id" column and a name column. bindToView feeds them to the
     * spinners, and readFromView reads the selected row's "_id" back.
     */
    final String vendorQuery = "select _id, vendor_name from vendors order by vendor_name";
    final String countryQuery = "select _id, country_name from countries order by country_name";

    /**
     * Each flag turns on one condition in buildWhereClause, paired with its value field below. A
     * value whose flag is off is kept but not applied.
     */
    public boolean filterByName;
    public boolean filterByVendorCode;
    public boolean filterByCode;
    public boolean filterByNote;
    public boolean filterByDesc;
    public boolean filterByArt;
    public boolean filterByStock;
    public boolean filterByDate;
    public boolean filterByVendor;
    public boolean filterByCountry;
    public boolean filterByMark;
    /**
     * Used only when filterByMark is set: true matches item_mark = 1, false matches item_mark = 0.
     */
    public boolean markedYes;
    public String nameFilter;
    public String vendorCodeFilter;
    public String codeFilter;
    public String noteFilter;
    public String descFilter;
    public String artFilter;
    /**
     * Position in the stock spinner, not its text. buildWhereClause maps 1 to zero or null stock,
     * 2 to negative stock, and any other value to positive stock.
     */
    public int stockSelection;
    /**
     * Taken from the "_id" column of the selected vendor row; 0 when never set or loaded from
     * defaults.
     */
    public long vendorId;
    public long countryId;
    /**
     * Static, so all instances and the date button listeners share one range for as long as the
     * class stays loaded. Neither savePreferences nor loadPreferences stores these values.
     */
    public static Date startDate;
    public static Date endDate;

    ItemFilter(Context context)
    {
        this.context = context;
    }

    /**
     * Copies each widget's state into the matching field. A widget missing from the view leaves
     * its field unchanged, so layouts showing only some filters still work. Dates are not read
     * here because the date buttons set them when picked.
     */
    public void readFromView(View v) {
        CheckBox ckBox = (CheckBox)v.findViewById(R.id.filterIsName);
        if(ckBox != null)
        {
            filterByName = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsArt);
        if(ckBox != null)
        {
            filterByArt = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsCode);
        if(ckBox != null)
        {
            filterByCode = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsVCode);
        if(ckBox != null)
        {
            filterByVendorCode = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsNote);
        if(ckBox != null)
        {
            filterByNote = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsDesc);
        if(ckBox != null)
        {
            filterByDesc = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsStock);
        if(ckBox != null)
        {
            filterByStock = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsVendor);
        if(ckBox != null)
        {
            filterByVendor = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsCountry);
        if(ckBox != null)
        {
            filterByCountry = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsExpiry);
        if(ckBox != null)
        {
            filterByDate = ckBox.isChecked();
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsMark);
        if(ckBox != null)
        {
            filterByMark = ckBox.isChecked();
        }
        // Only the Yes button is read: markedYes becomes false whenever Yes is not checked.
        RadioButton markedYesBtn = (RadioButton)v.findViewById(R.id.filterMarkedYes);
        if(markedYesBtn != null)
            markedYes = markedYesBtn.isChecked();

        EditText eTxt = (EditText)v.findViewById(R.id.filter_name);
        if(eTxt != null)
        {
            nameFilter = eTxt.getText().toString();
        }
        eTxt = (EditText)v.findViewById(R.id.filter_art);
        if(eTxt != null)
        {
            artFilter = eTxt.getText().toString();
        }
        eTxt = (EditText)v.findViewById(R.id.filter_code);
        if(eTxt != null)
        {
            codeFilter = eTxt.getText().toString();
        }
        eTxt = (EditText)v.findViewById(R.id.filter_vcode);
        if(eTxt != null)
        {
            vendorCodeFilter = eTxt.getText().toString();
        }
        eTxt = (EditText)v.findViewById(R.id.filter_note);
        if(eTxt != null)
        {
            noteFilter = eTxt.getText().toString();
        }
        eTxt = (EditText)v.findViewById(R.id.filter_desc);
        if(eTxt != null)
        {
            descFilter = eTxt.getText().toString();
        }

        // Stores the index, so the order of the NumTypes array set in bindToView fixes what each
        // value means.
        Spinner spinner = (Spinner)v.findViewById(R.id.filter_num);
        if (spinner != null) {
            stockSelection = spinner.getSelectedItemPosition();
        }
        spinner = (Spinner)v.findViewById(R.id.filter_vendor);
        if (spinner != null) {
            // The spinner is backed by a cursor, so the selected item is the cursor positioned on
            // the chosen row. With no selection, the previous id is kept.
            Cursor selectedItem = (Cursor)spinner.getSelectedItem();
            if(selectedItem != null)
                vendorId = selectedItem.getLong(selectedItem.getColumnIndex("_id"));
        }
        spinner = (Spinner)v.findViewById(R.id.filter_country);
        if (spinner != null) {
            Cursor selectedItem = (Cursor)spinner.getSelectedItem();
            if(selectedItem != null)
                countryId = selectedItem.getLong(selectedItem.getColumnIndex("_id"));
        }

    }

    // Builds an SQL condition joining all enabled filters with "and"
    public String buildWhereClause() {
        // Stays empty when no flag is set, and the empty string is returned as is. Each later
        // branch adds " and " only when something precedes it. For example, name "o'k" with stock
        // selection 1 gives " UPPER(item_name) like UPPER('%o''k%')  and  coalesce(item_num,0) = 0
        // ".
        String whereClause = "";
        // Case-insensitive substring match. Single quotes are doubled so the text stays inside the
        // SQL literal; % and _ in the text are passed through.
        if (filterByName)
            whereClause = " UPPER(item_name) like UPPER('%" + nameFilter.replace("'", "''") + "%') ";
        if(filterByArt)
        {
            if (whereClause.length() > 0)
                whereClause += " and ";
            whereClause += " UPPER(item_art) like UPPER('%" + artFilter.replace("'", "''") + "%') ";
        }
        if (filterByCode) {
            if (whereClause.length() > 0)
                whereClause += " and ";
            whereClause += " UPPER(item_code) like UPPER('%" + codeFilter.replace("'", "''") + "%') ";
        }
        if (filterByVendorCode) {
            if (whereClause.length() > 0)
                whereClause += " and ";
            whereClause += " UPPER(item_vendor_code) like UPPER('%" + vendorCodeFilter.replace("'", "''") + "%') ";
        }
        if (filterByNote) {
            if (whereClause.length() > 0)
                whereClause += " and ";
            whereClause += " UPPER(item_note) like UPPER('%" + noteFilter.replace("'", "''") + "%') ";
        }
        if (filterByDesc) {
            if (whereClause.length() > 0)
                whereClause += " and ";
            whereClause += " UPPER(item_description) like UPPER('%" + descFilter.replace("'", "''") + "%') ";
        }
        if (filterByStock)
        {
            if (whereClause.length() > 0)
                whereClause += " and ";
            // With stock selection 0, or any value other than 1 and 2, the default branch applies
            // and only items with positive stock match.
            switch (stockSelection)
            {
                // coalesce makes a null stock count as zero.
                case 1: whereClause += " coalesce(item_num,0) = 0 ";
                    break;
                case 2: whereClause += " item_num < 0 ";
                    break;
                default: whereClause += " item_num > 0 ";
                    break;
            }

        }

        if (filterByVendor)
        {
            if (whereClause.length() > 0)
                whereClause += " and ";
            // The ids are numbers, so they are concatenated without quotes.
            whereClause += " item_vendor_id = " + vendorId + " ";
        }
        if (filterByCountry)
        {
            if (whereClause.length() > 0)
                whereClause += " and ";
            whereClause += " item_country_id = " + countryId + " ";
        }
        if (filterByDate)
        {
            if (whereClause.length() > 0)
                whereClause += " and ";
            // between is inclusive at both ends. The dates are compared as text formatted by
            // formatIsoDate, so item_expiry must be stored in the same format.
            whereClause += " item_expiry between '" + DateAndRoundingUtils.formatIsoDate(startDate) + "' and  '" + DateAndRoundingUtils.formatIsoDate(endDate) + "' ";
        }
        if(filterByMark)
        {
            if (whereClause.length() > 0)
                whereClause += " and ";
            whereClause += " item_mark = " + (markedYes ? "1 " : "0 ");
        }
        return whereClause;
    }


    /**
     * Restores fields saved by savePreferences. Absent keys give: every filter off, marked set to
     * Yes, empty texts, stock selection 0, and ids 0. The dates are reset to today only when null,
     * so a range picked earlier in the process survives a reload.
     */
    public void loadPreferences() {
        SharedPreferences preferences = context.getSharedPreferences("FilterItemsInfo",
                Context.MODE_PRIVATE);
        filterByName = preferences.getBoolean("isName", false);
        filterByArt = preferences.getBoolean("isArt", false);
        filterByCode = preferences.getBoolean("isCode", false);
        filterByVendorCode = preferences.getBoolean("isVCode", false);
        filterByNote = preferences.getBoolean("isNote", false);
        filterByStock = preferences.getBoolean("isStock", false);
        filterByDate = preferences.getBoolean("isDate", false);
        filterByVendor = preferences.getBoolean("isVendor", false);
        filterByCountry = preferences.getBoolean("isCountry", false);
        filterByDesc = preferences.getBoolean("isDesc", false);
        filterByMark = preferences.getBoolean("isMark", false);
        markedYes = preferences.getBoolean("markYes", true);
        nameFilter = preferences.getString("name", "");
        artFilter = preferences.getString("art", "");
        codeFilter = preferences.getString("code", "");
        vendorCodeFilter = preferences.getString("vcode", "");
        noteFilter = preferences.getString("note", "");
        descFilter = preferences.getString("desc", "");
        stockSelection = preferences.getInt("stock", 0);
        vendorId = preferences.getLong("vendorId", 0);
        countryId = preferences.getLong("countryId", 0);
        // Clearing the time fields makes the default range start and end at midnight today.
        Calendar d = Calendar.getInstance();
        d.set(Calendar.MILLISECOND,0);
        d.set(Calendar.SECOND,0);
        d.set(Calendar.MINUTE,0);
        d.set(Calendar.HOUR_OF_DAY,0);
        Date today = d.getTime();
        if(startDate == null)
            startDate = today;
        if(endDate == null)
            endDate = today;
    }

    /**
     * Writes every field that loadPreferences reads, under the same keys. The date range is not
     * included. commit writes synchronously.
     */
    public void savePreferences() {
        SharedPreferences preferences = context.getSharedPreferences("FilterItemsInfo",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isName", filterByName);
        editor.putBoolean("isArt", filterByArt);
        editor.putBoolean("isCode", filterByCode);
        editor.putBoolean("isVCode", filterByVendorCode);
        editor.putBoolean("isNote", filterByNote);
        editor.putBoolean("isStock", filterByStock);
        editor.putBoolean("isDate", filterByDate);
        editor.putBoolean("isVendor", filterByVendor);
        editor.putBoolean("isCountry", filterByCountry);
        editor.putBoolean("isDesc", filterByDesc);
        editor.putBoolean("isMark",filterByMark);
        editor.putBoolean("markYes", markedYes);
        editor.putString("name", nameFilter);
        editor.putString("art", artFilter);
        editor.putString("code", codeFilter);
        editor.putString("vcode", vendorCodeFilter);
        editor.putString("note", noteFilter);
        editor.putString("desc", descFilter);
        editor.putInt("stock", stockSelection);
        editor.putLong("vendorId", vendorId);
        editor.putLong("countryId", countryId);
        editor.commit();
    }
    /**
     * Reverse of readFromView; it also installs spinner adapters and date button listeners. Call
     * it before readFromView so the spinners have cursor-backed adapters to read a selection from.
     */
    public void bindToView(View v)
    {
        CheckBox ckBox = (CheckBox)v.findViewById(R.id.filterIsName);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByName);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsArt);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByArt);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsCode);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByCode);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsVCode);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByVendorCode);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsNote);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByNote);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsDesc);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByDesc);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsStock);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByStock);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsVendor);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByVendor);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsCountry);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByCountry);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsExpiry);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByDate);
        }
        ckBox = (CheckBox)v.findViewById(R.id.filterIsMark);
        if(ckBox != null)
        {
            ckBox.setChecked(filterByMark);
        }
        // Checks whichever radio button matches markedYes.
        RadioButton radioButton = (RadioButton) v.findViewById(markedYes ? R.id.filterMarkedYes : R.id.filterMarkedNo);
        if(radioButton != null)
            radioButton.setChecked(true);

        EditText eTxt = (EditText)v.findViewById(R.id.filter_name);
        if(eTxt != null)
        {
            eTxt.setText(nameFilter);
            // Selecting the text lets typing replace the old name filter at once.
            eTxt.selectAll();
        }
        eTxt = (EditText)v.findViewById(R.id.filter_art);
        if(eTxt != null)
        {
            eTxt.setText(artFilter);
        }
        eTxt = (EditText)v.findViewById(R.id.filter_code);
        if(eTxt != null)
        {
            eTxt.setText(codeFilter);
        }
        eTxt = (EditText)v.findViewById(R.id.filter_vcode);
        if(eTxt != null)
        {
            eTxt.setText(vendorCodeFilter);
        }
        eTxt = (EditText)v.findViewById(R.id.filter_note);
        if(eTxt != null)
        {
            eTxt.setText(noteFilter);
        }
        eTxt = (EditText)v.findViewById(R.id.filter_desc);
        if(eTxt != null)
        {
            eTxt.setText(descFilter);
        }

        Spinner spinner = (Spinner)v.findViewById(R.id.filter_num);
        if (spinner != null) {
            // The array order must match the cases in buildWhereClause, since only the position is
            // stored.
            ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(
                    context, R.array.NumTypes, android.R.layout.simple_spinner_item);
            arrayAdapter.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
            spinner.setSelection(stockSelection);
        }
        spinner = (Spinner)v.findViewById(R.id.filter_vendor);
        if(spinner != null)
            DateAndRoundingUtils.setupSpinnerSelection(BarList.database.rawQueryFirst(vendorQuery, null), context, spinner, (int) vendorId, "vendor_name","_id");

        spinner = (Spinner)v.findViewById(R.id.filter_country);
        if(spinner != null)
            DateAndRoundingUtils.setupSpinnerSelection(BarList.database.rawQueryFirst(countryQuery, null), context, spinner, (int) countryId, "country_name","_id");

        // No null check here, unlike the other widgets, so the view must contain both date
        // buttons.
        Button dtBtn = (Button)v.findViewById(R.id.filter_date1);
        dtBtn.setText(DateAndRoundingUtils.formatLocalDate(startDate));
        dtBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View btn) {
                // On pick, overwrites the shared static startDate and relabels the clicked button.
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        // DatePicker months are zero-based, like Calendar's, so they pass straight
                        // through. Hours, minutes and seconds keep the current time of day from
                        // getInstance.
                        c.set(year, month, day);
                        startDate = c.getTime();
                        String dateStr = DateAndRoundingUtils.formatLocalDate(startDate);
                        ((Button)btn).setText(dateStr);
                    }
                };
                // Opens the picker on the current start date, or on today if it is null.
                Calendar c = Calendar.getInstance();
                if(startDate != null)
                    c.setTime(startDate);
                DatePickerDialog dialog = new DatePickerDialog(context,listener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        // Same as the start date button, but it reads and writes endDate.
        dtBtn = (Button)v.findViewById(R.id.filter_date2);
        dtBtn.setText(DateAndRoundingUtils.formatLocalDate(endDate));
        dtBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View btn) {
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day);
                        endDate = c.getTime();
                        String dateStr = DateAndRoundingUtils.formatLocalDate(endDate);
                        ((Button)btn).setText(dateStr);
                    }
                };
                Calendar c = Calendar.getInstance();
                if(endDate != null)
                    c.setTime(endDate);
                DatePickerDialog dialog = new DatePickerDialog(context,listener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

    }
}
