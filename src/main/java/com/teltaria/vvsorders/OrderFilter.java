/*
 * Holds the order list's filter settings and turns them into an SQL WHERE fragment over the
 * invoices table. loadPrefs fills the fields from the FilterOrderInfo preferences and gives unset
 * dates today's midnight; bindView copies them into the filter screen and wires its date buttons
 * and spinners; readFromView copies the widgets back; buildWhereClause and savePrefs then use the
 * fields. startDate and endDate are static, so every instance shares them, and savePrefs does not
 * store them, so they last only as long as the process. Text filters enter the SQL with single
 * quotes doubled, ids and flags as plain numbers.
 */
package com.teltaria.vvsorders;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class OrderFilter {
    /**
     * Used both to open the preferences and as the context of the date picker dialogs.
     */
    private Context context;

    OrderFilter(Context context) {
        this.context = context;
    }

    /**
     * Each flag turns on one clause of buildWhereClause, except shipDateFilterOn, which only
     * switches the date clause from inv_date to inv_ship_date.
     */
    public boolean numberFilterOn;
    public boolean dateFilterOn;
    public boolean shipDateFilterOn;
    public boolean partnerFilterOn;
    public boolean itemFilterOn;
    public boolean acceptFilterOn;
    public boolean noteFilterOn;
    public boolean statusFilterOn;
    public  boolean payTypeFilterOn;




    // фмлтры
    public String numberText;
    /**
     * The value the acceptance clause looks for: true matches inv_accept 1, false matches 0 or
     * null.
     */
    boolean accepted;
    /**
     * Static, so shared by all OrderFilter instances and kept only in memory, never in
     * preferences.
     */
    public static Date startDate;
    public static Date endDate;
    public String noteText;
    public String partnerText;
    /**
     * partnerId and itemId are set through setPartnerId and setItemId, which also refresh the
     * labels once bindView has found them.
     */
    public long partnerId;
    public long itemId;
    public long statusId;
    public long payTypeId;
    /**
     * The filter screen last passed to bindView.
     */
    public View view;

    /**
     * Both queries return _id plus a name column, matching the column names given to
     * setupSpinnerSelection in bindView and the _id read in readFromView.
     */
    final String statusQuery="select _id, status_name from status order by status_name";
    final String payTypeQuery="select _id, paytypes_name from paytypes order by paytypes_name";

    /**
     * Each missing widget leaves its field as it was, but the layout must contain
     * filter_ordAccYes. Partner, item and dates are not read here; they reach the fields through
     * setPartnerId, setItemId and the date pickers.
     */
    public void readFromView(View orderFilterView) {
        CheckBox cb;
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsNum); //интекс накладной
        if(cb != null) {
            numberFilterOn = cb.isChecked();
        }
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsDate); // фильтрация по дате
        if(cb != null) {
            dateFilterOn = cb.isChecked();
        }
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsDate2); // фильтрация по дате отгрузки
        if(cb != null) {
            shipDateFilterOn = cb.isChecked();
        }
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsNote);    // фильтрация по заметке
        if(cb != null) {
            noteFilterOn = cb.isChecked();
        }
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsAccept); // фильтрация по отметке
        if(cb != null) {
            acceptFilterOn = cb.isChecked();
        }
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsPartner); // фильтрация по контрагенту
        if(cb != null) {
            partnerFilterOn = cb.isChecked();
        }
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsItem); // фильтрация по товару
        if(cb != null) {
            itemFilterOn = cb.isChecked();
        }
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsStatus); // фильтрация по статусу
        if(cb != null) {
            statusFilterOn = cb.isChecked();
        }
        cb = (CheckBox)orderFilterView.findViewById(R.id.filter_ordIsPayType); // фильтрация по типу оплаты
        if(cb != null) {
            payTypeFilterOn = cb.isChecked();
        }
        EditText editText;
        editText = (EditText)orderFilterView.findViewById(R.id.filter_ord_num);
        if(editText !=null) numberText = editText.getText().toString();
        editText = (EditText)orderFilterView.findViewById(R.id.filter_ord_note);
        if(editText !=null) noteText = editText.getText().toString();

        RadioButton accRadio = (RadioButton)orderFilterView.findViewById(R.id.filter_ordAccYes);
        // Only the Yes button counts; any other state, including No checked, reads as false.
        accepted = accRadio.isChecked();
        Spinner statusSpinner = (Spinner)orderFilterView.findViewById(R.id.filter_status);
        if(statusSpinner != null) {
            // The selected item is cast to Cursor, so the spinner's adapter must supply cursor
            // rows that carry an _id column.
            Cursor statusCursor = (Cursor)statusSpinner.getSelectedItem();
            if(statusCursor != null) {
                statusId = statusCursor.getLong(statusCursor.getColumnIndex("_id"));
            }
        }
        Spinner payTypeSpinner = (Spinner)orderFilterView.findViewById(R.id.filter_PayType);
        if(payTypeSpinner != null) {
            Cursor payTypeCursor = (Cursor)payTypeSpinner.getSelectedItem();
            if(payTypeCursor != null) {
                payTypeId = payTypeCursor.getLong(payTypeCursor.getColumnIndex("_id"));
            }
        }
    }

    // экранирование кавычек для строкового литерала SQL
    private static String escapeQuotes(String value) {
        // Doubling each single quote keeps the text inside the SQL literal: it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Appends one clause per enabled filter, joined by and, and returns an empty string when none
     * is on. Example: number filter with 12 and status 3 gives " UPPER(inv_num) like UPPER('%12%')
     * and  inv_status_id = 3 ".
     */
    public String buildWhereClause() {
        String where = "";
        if(numberFilterOn) {
            where = " UPPER(inv_num) like UPPER('%"+escapeQuotes(numberText)+"%') ";
        }
        if(dateFilterOn) {
            if(where.length() > 0) where +=" and ";
            where += " ";
            // With both date flags on, the range applies to the ship date; shipDateFilterOn alone
            // adds no clause. between includes both ends.
            String fieldName = shipDateFilterOn ? "inv_ship_date" : "inv_date";
            where += fieldName+" between '"+
                    DateAndRoundingUtils.formatIsoDate(startDate)+
                    "' and  '"+
                    DateAndRoundingUtils.formatIsoDate(endDate)+"' ";
        }
        if(partnerFilterOn) {
            if(where.length() > 0) where +=" and ";
            where += " inv_partner_id = "+String.valueOf(partnerId) + " ";
        }
        // The subquery refers to invoices._id, so this clause only works in a query whose FROM
        // names the invoices table.
        if(itemFilterOn) {
            if(where.length() > 0) where +=" and ";
            where += " exists(select 1 from invcitem where invcitem_item_id="+String.valueOf(itemId) + " and invcitem_invoice_id=invoices._id) ";
        }
        // coalesce counts a null inv_accept as 0, so unmarked orders match when accepted is false.
        if(acceptFilterOn) {
            if(where.length() > 0) where +=" and ";
            where += " coalesce(inv_accept,0) = " + (accepted ? "1" : "0") + " ";
        }
        if(noteFilterOn) {
            if(where.length() > 0) where +=" and ";
            where += " UPPER(inv_note) like UPPER('%"+escapeQuotes(noteText)+"%') ";
        }
        if(statusFilterOn) {
            if(where.length() > 0) where +=" and ";
            where += " inv_status_id = "+statusId+" ";
        }
        if(payTypeFilterOn) {
            if(where.length() > 0) where +=" and ";
            where += " inv_pay_type = "+payTypeId+" ";
        }
        System.out.println(where);
        return where;
    }

    /**
     * Missing keys fall back to all filters off, accepted true, empty texts and ids of 0.
     */
    public void loadPrefs() {
        SharedPreferences prefs = context.getSharedPreferences("FilterOrderInfo", Context.MODE_PRIVATE);
        numberFilterOn = prefs.getBoolean("isNum", false);
        dateFilterOn = prefs.getBoolean("isDate", false);
        shipDateFilterOn = prefs.getBoolean("isDateSupp", false);
        noteFilterOn = prefs.getBoolean("isNote", false);
        partnerFilterOn = prefs.getBoolean("isPartner", false);
        itemFilterOn = prefs.getBoolean("isItem", false);
        acceptFilterOn = prefs.getBoolean("isAccept", false);
        statusFilterOn = prefs.getBoolean("isStatus", false);
        payTypeFilterOn = prefs.getBoolean("isPayType", false);
        accepted = prefs.getBoolean("isAccepted", true);
        numberText = prefs.getString("num", "");
        noteText = prefs.getString("note", "");
        partnerText = prefs.getString("part", "");
        partnerId = prefs.getLong("idPartner", 0);
        itemId = prefs.getLong("idItem", 0);
        statusId = prefs.getLong("idStatus", 0);
        payTypeId = prefs.getLong("idPayType", 0);

        // Today truncated to local midnight, the default for either end of the range.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        Date currDate = cal.getTime();
        // Dates are filled only when null, so values picked earlier in the same process survive a
        // reload.
        if(startDate == null)
            startDate = currDate;
        if(endDate == null)
            endDate = currDate;
    }
    /**
     * Stores every field except the two dates; commit writes synchronously before returning.
     */
    public void savePrefs() {
        SharedPreferences prefs = context.getSharedPreferences("FilterOrderInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("isNum", numberFilterOn);
        edit.putBoolean("isDate", dateFilterOn);
        // The keys must match those read in loadPrefs; isDateSupp holds the ship-date switch.
        edit.putBoolean("isDateSupp", shipDateFilterOn);
        edit.putBoolean("isPartner", partnerFilterOn);
        edit.putBoolean("isItem", itemFilterOn);
        edit.putBoolean("isAccept", acceptFilterOn);
        edit.putBoolean("isNote", noteFilterOn);
        edit.putBoolean("isStatus", statusFilterOn);
        edit.putBoolean("isPayType", payTypeFilterOn);
        edit.putBoolean("isAccepted", accepted);
        edit.putString("num", numberText);
        edit.putString("note", noteText);
        edit.putString("part", partnerText);
        edit.putLong("idPartner", partnerId);
        edit.putLong("idItem", itemId);
        edit.putLong("idStatus", statusId);
        edit.putLong("idPayType", payTypeId);
        edit.commit();
    }
    public TextView partnerLabel;
    public TextView itemLabel;

    /**
     * Stores the id. Once bindView has set itemLabel, it also shows the item name found for that id.
     */
    public void setItemId(long id) {
        itemId = id;
        if(itemLabel != null) {
            String itemName = BarList.database.getFieldValue("items", "_id", String.valueOf(id), "item_name");
            itemLabel.setText(itemName);
        }

    }

    /**
     * Stores the id. Once bindView has set partnerLabel, it also shows the account name found for that
     * id.
     */
    public void setPartnerId(long id) {
        partnerId = id;
        if(partnerLabel != null) {
            String accountName = BarList.database.getFieldValue("accounts", "_id", String.valueOf(id), "account_name");
            partnerLabel.setText(accountName);
        }
    }
    /**
     * Kept after bindView so the partner and item checkboxes can be reached; null before then or
     * when the layout lacks them.
     */
    public CheckBox itemCheckBox;
    public CheckBox partnerCheckBox;

    /**
     * Call after loadPrefs so both dates hold a value to show on the buttons.
     */
    public void bindView(View filterOrderView) {
        view = filterOrderView;
        CheckBox cb;
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsNum); //интекс накладной
        if(cb != null) {
            cb.setChecked(numberFilterOn);
        }
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsDate); // фильтрация по дате
        if(cb != null) {
            cb.setChecked(dateFilterOn);
        }
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsDate2); // фильтрация по дате отгрузки
        if(cb != null) {
            cb.setChecked(shipDateFilterOn);
        }
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsPartner); // фильтрация по контрагенту
        partnerCheckBox = cb;
        if(cb != null) {
            cb.setChecked(partnerFilterOn);
        }
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsItem); // фильтрация по товару
        itemCheckBox = cb;
        if(cb != null) {
            cb.setChecked(itemFilterOn);
        }
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsAccept); // фильтрация по отметке
        if(cb != null) {
            cb.setChecked(acceptFilterOn);
        }
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsNote); // фильтрация по заметке
        if(cb != null) {
            cb.setChecked(noteFilterOn);
        }
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsStatus); // фильтрация по статусу
        if(cb != null) {
            cb.setChecked(statusFilterOn);
        }
        cb = (CheckBox)filterOrderView.findViewById(R.id.filter_ordIsPayType); // фильтрация по типу оплаты
        if(cb != null) {
            cb.setChecked(payTypeFilterOn);
        }

        EditText editText;
        editText = (EditText)filterOrderView.findViewById(R.id.filter_ord_num); // номер
        if(editText !=null) {
            editText.setText(numberText);
            // Selecting the text lets the first keystroke replace the stored number.
            editText.selectAll();
        }
        partnerLabel = (TextView)filterOrderView.findViewById(R.id.filter_ord_partner); // контрагент
        itemLabel = (TextView)filterOrderView.findViewById(R.id.filter_ord_item); // товар
        // Must run after partnerLabel and itemLabel are found so the stored ids show their names.
        setPartnerId(partnerId);
        setItemId(itemId);
        editText = (EditText)filterOrderView.findViewById(R.id.filter_ord_note); // заметка
        if(editText !=null) editText.setText(noteText);
        // The radio button that matches accepted is checked, so the layout must contain both ids.
        RadioButton accRadio = (RadioButton)filterOrderView.findViewById(accepted?R.id.filter_ordAccYes:R.id.filter_ordAccNo);
        accRadio.setChecked(true);
        Button dateValButton = (Button)filterOrderView.findViewById(R.id.filter_ord_date1);
        dateValButton.setText(DateAndRoundingUtils.formatLocalDate(startDate));
        // The anonymous listeners below use this reference to reach the instance.
        final OrderFilter filter = this;
        dateValButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar dc = Calendar.getInstance();
                        // Month is zero-based in both DatePicker and Calendar, so it passes
                        // through unchanged.
                        dc.set(year, monthOfYear, dayOfMonth);
						// Writes the static field, so the new start date is seen by every
						// instance.
						filter.startDate = dc.getTime();
                        ((Button)v).setText(DateAndRoundingUtils.formatLocalDate(startDate));
                    }
                };
                // The picker opens on the current start date, or on today when it is null.
                Calendar dc = Calendar.getInstance();
                if(startDate != null)
                    dc.setTime(startDate);
                DatePickerDialog dpd = new DatePickerDialog(
                        context, listener,
                        dc.get(Calendar.YEAR),
                        dc.get(Calendar.MONTH),
                        dc.get(Calendar.DATE));
                dpd.show();
            }
        });
        dateValButton = (Button)filterOrderView.findViewById(R.id.filter_ord_date2);
        dateValButton.setText(DateAndRoundingUtils.formatLocalDate(endDate));
        dateValButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar dc = Calendar.getInstance();
                        dc.set(year, monthOfYear, dayOfMonth);
						// Same as the start button, for the end of the range.
						filter.endDate = dc.getTime();
                        ((Button)v).setText(DateAndRoundingUtils.formatLocalDate(endDate));
                    }
                };
                Calendar dc = Calendar.getInstance();
                if(endDate != null)
                    dc.setTime(endDate);
                DatePickerDialog dpd = new DatePickerDialog(
                        context, listener,
                        dc.get(Calendar.YEAR),
                        dc.get(Calendar.MONTH),
                        dc.get(Calendar.DATE));
                dpd.show();
            }
        });
        Spinner statusSpinner =(Spinner)filterOrderView.findViewById(R.id.filter_status);
        if(statusSpinner != null) {
            Cursor statusCursor;
            statusCursor = BarList.database.rawQueryFirst(statusQuery,null);
            // statusId is narrowed to int to pick the selected row among the _id and status_name
            // rows.
            DateAndRoundingUtils.setupSpinnerSelection(statusCursor,context,statusSpinner,(int)statusId,"status_name","_id");
        }
        Spinner payTypeSpinner =(Spinner)filterOrderView.findViewById(R.id.filter_PayType);
        if(payTypeSpinner!= null) {
            Cursor payTypeCursor;
            payTypeCursor = BarList.database.rawQueryFirst(payTypeQuery,null);
            DateAndRoundingUtils.setupSpinnerSelection(payTypeCursor,context,payTypeSpinner,(int)payTypeId,"paytypes_name","_id");
        }
    }
}
