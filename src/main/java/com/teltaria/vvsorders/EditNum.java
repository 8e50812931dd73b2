/*
 * Lets the user set the quantity, price and VAT amounts of one invoice line and returns the result
 * to the caller; the starting values come from the intent extras and the stored invoice row. A
 * DiscountBatch object holds all the amounts. After each edit in a numeric field, saveToItem
 * copies every field into it, setAmountByMode recalculates with a code naming the edited field,
 * and refreshFields writes the other values back. The updating flag keeps those writes from
 * starting another round. Quantities are stored in base units and shown either as they are or
 * divided by the pack size. A price picker, item editing, help and an Apply action complete the
 * screen.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

@SuppressLint("NewApi")
public class EditNum extends AppCompatActivity {

    private long invoiceId;
    private long invcItemId;
    /**
     * True when the typed quantity is added to the line's stored quantity through pendingQty,
     * false when it replaces qty.
     */
    boolean isAdd;
    /**
     * Effective discount for this item, computed in onCreate and applied to the list prices in the
     * price picker.
     */
    double discount;

    private long itemId;
    private EditText qtyEdit;
    private EditText priceEdit;
    private EditText price1Edit;
    private EditText total1Edit;
    private EditText rateVatEdit;
    private EditText vatTotalEdit;
    private EditText grandTotalEdit;
    private TextView itemNameText;
    private TextView priceText;
    private TextView unitText;
    CheckBox inPackCheck;
    /**
     * Base units per pack, set by loadItem; a stored 0 becomes 1, so 1 means the item has no
     * packs.
     */
    double packSize;
    /**
     * Unit state last applied to the quantity field; the in-pack listener compares against it to
     * skip a change that is already in effect.
     */
    boolean inPack;
    private TextView oldNumText;
    private TextView stockText;
    private CheckBox showVatCheck;
    /**
     * The line's stored quantity in add mode, otherwise 0; updateOldNum does nothing while it is
     * 0.
     */
    double oldNum;
    LinearLayout vatLayout;

    /**
     * Holds every amount of the line; the edit fields only mirror it.
     */
    DiscountBatch invoiceItem;
    /**
     * While true, the text watcher and the VAT checkbox listener ignore changes, so text written
     * by code does not trigger another recalculation.
     */
    boolean updating = false;

    private AdView subscription = null;

    private Button editItemButton;


    /**
     * Builds a picker of nine candidate prices, each label from the string array getting its value
     * appended when one exists. The five list prices get the effective discount applied. Last sale
     * price, last purchase price and average cost are shown as stored, and entry 7 uses the
     * invoice's own type and partner. Choosing a price writes it into the price field, which fires
     * the watcher and recalculates the line; choosing an entry without a value shows an info
     * message instead.
     */
    private void showPriceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.invcitem_setprice_title);
        builder.setIcon(R.drawable.ic_menu_edit);

        String [] prices = getResources().getStringArray(R.array.set_prices);

        final Double itemPrice = DateAndRoundingUtils.applyDiscount(DbUtils.getDoubleField("items", itemId, "item_price"), discount);
        if (itemPrice != null) {
            prices[0] += " (" + DateAndRoundingUtils.formatDouble(itemPrice) + ")";
        }
        final Double discountPrice = DateAndRoundingUtils.applyDiscount(DbUtils.getDoubleField("items", itemId, "item_price_discount"), discount);
        if (discountPrice != null) {
            prices[1] += " (" + DateAndRoundingUtils.formatDouble(discountPrice) + ")";
        }
        final Double partnerPrice = DateAndRoundingUtils.applyDiscount(DbUtils.getDoubleField("items", itemId, "item_price_partner"), discount);
        if (partnerPrice != null) {
            prices[2] += " (" + DateAndRoundingUtils.formatDouble(partnerPrice) + ")";
        }
        final Double majorPartnerPrice = DateAndRoundingUtils.applyDiscount(DbUtils.getDoubleField("items", itemId, "item_price_megapartner"), discount);
        if (majorPartnerPrice != null) {
            prices[3] += " (" + DateAndRoundingUtils.formatDouble(majorPartnerPrice) + ")";
        }
        final Double vendorPrice = DateAndRoundingUtils.applyDiscount(DbUtils.getDoubleField("items", itemId, "item_price_vendor"), discount);
        if (vendorPrice != null) {
            prices[4] += " (" + DateAndRoundingUtils.formatDouble(vendorPrice) + ")";
        }
        final Double lastSalePrice = DbUtils.getLastPrice(itemId, 1, -1L);
        if (lastSalePrice != null) {
            prices[5] += " (" + DateAndRoundingUtils.formatDouble(lastSalePrice) + ")";
        }
        final Double lastPurchasePrice = DbUtils.getLastPrice(itemId, 0, -1L);
        if (lastPurchasePrice != null) {
            prices[6] += " (" + DateAndRoundingUtils.formatDouble(lastPurchasePrice) + ")";
        }

        final Double lastPartnerPrice = DbUtils.getLastPrice(itemId
                , DbUtils.getIntField("invoices", invoiceId, "inv_type")
                , DbUtils.getIntField("invoices", invoiceId, "inv_partner_id")
        );
        if (lastPartnerPrice != null) {
            prices[7] += " (" + DateAndRoundingUtils.formatDouble(lastPartnerPrice) + ")";
        }
        final Double averageCost = DbUtils.getAverageCost(itemId, null, false);
        if (averageCost != null) {
            prices[8] += " (" + DateAndRoundingUtils.formatDouble(averageCost) + ")";
        }

        builder.setItems(prices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Double price = 0.0;
                switch (which) {
                    case 0: price = itemPrice; break;
                    case 1: price = discountPrice; break;
                    case 2: price = partnerPrice; break;
                    case 3: price = majorPartnerPrice; break;
                    case 4: price = vendorPrice; break;
                    case 5: price = lastSalePrice; break;
                    case 6: price = lastPurchasePrice; break;
                    case 7: price = lastPartnerPrice; break;
                    case 8: price = averageCost; break;
                }

                if (price != null) {
                    priceEdit.setText(DateAndRoundingUtils.formatNumber(price));
                }
                else {
                    TextInputDialog.showInfo(EditNum.this, getString(R.string.invcitem_setprice_norec_title)
                            , getString(R.string.invcitem_setprice_norec_mess));
                }
            }
        }
        );


        builder.show();
    }


    /**
     * Adds delta to the quantity as shown, treating an empty field as 0, so minus on an empty
     * field gives -1. A whole result prints without decimals ("2" + 1 gives "3"), otherwise as a
     * double ("2.5" + 1 gives "3.5"). The new text fires the watcher, which recalculates the line;
     * text that fails to parse is logged and left as it is.
     */
    private void adjustQty(int delta) {
        try {
            if (qtyEdit == null) return;

            double qty = 0.0;
            String text = qtyEdit.getText().toString();
            if (!text.equals("")) qty = Double.parseDouble(text);
            qty += delta;
            int whole = (int) qty;
            if (qty == whole) {
                qtyEdit.setText(String.valueOf(whole));
            }
            else {
                qtyEdit.setText(String.valueOf(qty));
            }

        }
        catch (Exception e) {
            Log.d(getPackageName(), e.getMessage());
        }
    }

    /**
     * Returns 0.0 for a missing field, an empty text or text that Double.valueOf rejects, so a
     * half-typed number such as "-" counts as zero instead of failing the calculation.
     */
    private double readNumber(EditText edit) {
        double value = 0.0;
        if (edit == null) return value;

        try {
            String s = edit.getText().toString();
            if (!s.equals("")) {
                value = Double.valueOf(s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Fills the item header (name, price, unit, code, stock, image) and sets packSize, touching no
     * amounts. It does nothing when the database fails to open and leaves the header unchanged
     * when the record is not found. It runs at creation and again after item editing.
     */
    void loadItem() {
        if (!BarList.openDatabase(getApplicationContext())) return;

        OrdersDatabase.ItemRecord item = BarList.database.loadInvoiceItem(invcItemId, itemId);

        if (item.found) {
            itemNameText.setText(item.name);
            priceText.setText(String.valueOf(item.price));
            unitText.setText(item.unitName);

            TextView codeText = (TextView) findViewById(R.id.textCode);
            codeText.setText(item.code);

            packSize = item.packSize;
            if (packSize == 0.0) packSize = 1.0;

            inPackCheck.setText(getString(R.string.num_title_in_pack) + " (" + packSize + ")");
            // With no pack the in-pack checkbox is disabled, though its checked state still comes
            // from the saved preference.
            inPackCheck.setEnabled(packSize != 1.0);

            if (item.isService) {
                stockText.setText(R.string.service);
            } else {
                // A zero stock leaves the stock text as the layout has it.
                if (item.stock != 0.0) {
                    stockText.setText(DateAndRoundingUtils.formatNumber(item.stock));
                    if (packSize != 1.0) {
                        // Splits stock into whole packs and a remainder in base units. With stock 25
                        // and pack 12 this gives 2 packs, and (25/12 − 2)·12 ≈ 0.99999 rounded to
                        // 1. Rounding to cents absorbs that floating error.
                        int packs = (int) (item.stock / packSize);
                        double remainder = DateAndRoundingUtils.roundToCents((item.stock / packSize - packs) * packSize);
                        String packsText = " (" + packs + " " + getString(R.string.packs);

                        if (remainder != 0.0) {
                            packsText += "," + DateAndRoundingUtils.formatNumber(remainder) + item.unitName + ")";
                        }
                        else {
                            packsText += ")";
                        }
                        String s = DateAndRoundingUtils.formatNumber(item.stock) + packsText;
                        stockText.setText(s);
                    }
                }
            }


            ImageView imageView = findViewById(R.id.item_edit_image);
            if (imageView != null) {
                imageView.setImageBitmap(DbUtils.loadImage(item.id));
            }
        }
    }

    /**
     * Copies every field into invoiceItem before a recalculation. The quantity is converted to
     * base units, so 2 in packs of 12 stores 24; in add mode it goes to pendingQty, otherwise it
     * replaces qty. Empty or unparsable fields store 0.
     */
    void saveToItem() {
        double qty = readNumber(qtyEdit) * (inPackCheck.isChecked() ? packSize : 1);
        if (isAdd) {
            invoiceItem.pendingQty = qty;
        }
        else {
            invoiceItem.qty = qty;
        }
        invoiceItem.price = readNumber(priceEdit);
        invoiceItem.priceNoVat = readNumber(price1Edit);
        invoiceItem.totalNoVat = readNumber(total1Edit);
        invoiceItem.totalVat = readNumber(vatTotalEdit);
        invoiceItem.total = readNumber(grandTotalEdit);
        invoiceItem.vat = readNumber(rateVatEdit);
        invoiceItem.note = ((EditText)findViewById(R.id.item_edit_desc)).getText().toString();
    }

    public void showHelp() {
        Intent intent = new Intent(this, Help.class);
        intent.putExtra("hlpFile", getString(R.string.HelpEditNum));
        startActivity(intent);
    }


    /**
     * Shows the line's existing quantity in the unit currently selected, so 24 becomes 2 with
     * packs of 12. It returns at once when oldNum is 0, which holds outside add mode, or when the
     * item has no packs.
     */
    void updateOldNum() {
        if (oldNum == 0.0 || packSize == 1.0) return;
        double qty = invoiceItem.qty;
        if (inPackCheck.isChecked()) qty /= packSize;
        int whole = (int)qty;
        if (qty == whole) {
            oldNumText.setText(String.valueOf(whole));
        }
        else {
            oldNumText.setText(String.valueOf(qty));
        }

    }

    /**
     * Writes invoiceItem's amounts back into the fields, skipping the one named by the code so the
     * text being typed there is kept. Codes match setAmountByMode: 1 price, 2 VAT rate, 3 price
     * without VAT, 4 total without VAT, 5 VAT total and 6 grand total, while -1 rewrites all. The
     * quantity field is never written here.
     */
    void refreshFields(int justCalculated) {
        updating = true;
        if (justCalculated != 1) {
            priceEdit.setText(DateAndRoundingUtils.formatNumber(invoiceItem.price));
        }
        if (justCalculated != 3) {
            price1Edit.setText(DateAndRoundingUtils.formatNumber(invoiceItem.priceNoVat));
        }
        if (justCalculated != 4) {
            total1Edit.setText(DateAndRoundingUtils.formatNumber(invoiceItem.totalNoVat));
        }
        if (justCalculated != 5) {
            vatTotalEdit.setText(DateAndRoundingUtils.formatNumber(invoiceItem.totalVat));
        }
        if (justCalculated != 2) {
            rateVatEdit.setText(DateAndRoundingUtils.formatNumber(invoiceItem.vat));
        }
        if (justCalculated != 6) {
            grandTotalEdit.setText(DateAndRoundingUtils.formatNumber(invoiceItem.total));
        }
        updating = false;
    }

    /** Called when the user clicks the Apply button */
    public void applyClick(View view) {
        // Returns the quantity in base units (2 packs of 12 give Num 24), the typed price, both
        // ids and the whole invoiceItem as iData. Text that fails to parse leaves Num or price at
        // 0.
        Intent intent = new Intent();
        double num = 0.0;
        double price = 0.0;
        try {
            if (qtyEdit != null) {
                String s = qtyEdit.getText().toString();
                if (s.equals("")) {
                    num = 0.0;
                } else {
                    num = Double.parseDouble(s);
                }
                if (inPackCheck.isChecked()) num *= packSize;
            }
        } catch (Exception e) {
            Log.d(getPackageName(), e.getMessage());
        }

        try {
            if (priceEdit != null) {
                String priceString = priceEdit.getText().toString();
                if (priceString.equals("")) {
                    price = 0.0;
                } else {
                    price = Double.parseDouble(priceString);
                }
            }
        } catch (Exception e) {
        }

        intent.putExtra("Num", num);
        intent.putExtra("price", price);
        intent.putExtra("item_id", itemId);
        intent.putExtra("invc_id", invcItemId);

        // saveToItem runs just before packing, so iData carries what the fields show at this
        // moment.
        saveToItem();
        intent.putExtra("iData", invoiceItem);

        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Opens item editing only for a real item id, with request code 12, which onActivityResult
     * checks for.
     */
    public void editClick(View view) {
        if (itemId > 0) {
            Intent intent = new Intent(this, EditItem2.class);
            intent.putExtra("currId", itemId);
            startActivityForResult(intent, 12);
        }
    }

    public void minusClick(View view) {
        adjustQty(-1);
    }

    public void plusClick(View view) {
        adjustQty(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the header after item editing whatever the result code; the typed quantity is
        // not rescaled even if the pack size changed.
        if (requestCode == 12) {
            loadItem();
        }
     }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_num);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);

        // updating stays true for all of setup, so the setText calls and checkbox changes below
        // neither recalculate nor write the VAT preference; it is cleared at the end.
        updating = true;
        invoiceItem = new DiscountBatch();

        invoiceId = getIntent().getExtras()
                .getLong("inv_id", -1L);
        itemId = getIntent().getExtras()
                .getLong("item_id", -1L);
        invcItemId = getIntent().getExtras()
                .getLong("invc_id", -1L);
        isAdd = getIntent().getExtras()
                .getBoolean("isAdd", true);

        // Requested quantity in base units; a missing extra gives 0.0.
        double qty = getIntent().getExtras().getDouble("num");

        invoiceItem.invoiceId = invoiceId;
        invoiceItem.itemId = itemId;
        invoiceItem.rowId = invcItemId;
        qtyEdit = (EditText) findViewById(R.id.editQty);

        price1Edit = (EditText) findViewById(R.id.numeEditPrice1);
        total1Edit = (EditText) findViewById(R.id.numeEditTotal1);
        rateVatEdit = (EditText) findViewById(R.id.numeEditRateVAT);
        vatTotalEdit = (EditText) findViewById(R.id.numeEditVatTotal);
        grandTotalEdit = (EditText) findViewById(R.id.numEditTotal);
        priceEdit = (EditText)findViewById(R.id.editPrice);

        itemNameText = (TextView) findViewById(R.id.textItemName);
        priceText = (TextView) findViewById(R.id.textPrice);
        unitText = (TextView) findViewById(R.id.textUnit);
        stockText = (TextView) findViewById(R.id.textOstat);
        editItemButton = (Button) findViewById(R.id.but_edit_item);
        inPackCheck = (CheckBox) findViewById(R.id.numInPack);
        // loadItem runs before the amounts are set up, because the defaults below use packSize.
        loadItem();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        inPack = settings.getBoolean("isInPack", false);
        inPackCheck.setChecked(inPack);

        oldNumText = (TextView) findViewById(R.id.textOldNum);
        // For an existing invoice row the note is shown. In add mode the requested quantity, or
        // one whole pack when packs were last used, becomes the pending amount and is recalculated
        // with mode 7, the quantity code.
        if (invoiceItem.loadById(invcItemId)) {
            EditText editNote = (EditText)findViewById(R.id.item_edit_desc);
            editNote.setText(invoiceItem.note);
            if (isAdd) {
                invoiceItem.pendingQty = qty;
                if (inPack) invoiceItem.pendingQty = packSize;
                invoiceItem.setAmountByMode(invoiceItem.pendingQty, 7);
            }
        }
        else {
            // For a new row the VAT rate is loaded and nothing is stored yet, so qty is 0; the
            // pending amount is set as above and discounts are applied.
            invoiceItem.loadVat();

            invoiceItem.pendingQty = qty;
            invoiceItem.qty = 0.0;
            if (inPack) invoiceItem.pendingQty = packSize;
            invoiceItem.applyDiscounts();
        }

        refreshFields(-1);

        oldNum = 0.0;
        // In add mode the stored quantity appears beside the typed one as the amount being added
        // to; in edit mode the label and its plus sign are hidden.
        if (isAdd) {
            oldNum = invoiceItem.qty;
            oldNumText.setText(oldNum == (int)oldNum ? String.valueOf((int)oldNum) : String.valueOf(oldNum));
        }
        else {
            oldNumText.setVisibility(View.INVISIBLE);
            TextView plusLabel = (TextView) findViewById(R.id.plusLabel);
            plusLabel.setVisibility(View.INVISIBLE);
        }

        // The quantity field shows the pending amount when adding and the stored amount when
        // editing, divided into packs when needed. Zero gives an empty field and a whole value
        // prints without decimals.
        qty = isAdd ? invoiceItem.pendingQty : invoiceItem.qty;
        if (inPack) qty = qty / packSize;
        if (qty == 0.0) {
            qtyEdit.setText("");
        }
        else {
            int whole = (int)qty;
            if (qty != whole) {
                qtyEdit.setText(String.valueOf(qty));
            }
            else {
                qtyEdit.setText(String.valueOf(whole));
            }
        }

        updateOldNum();

        showVatCheck = (CheckBox) findViewById(R.id.checkBoxShowVAT);
        vatLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        // Shows or hides the VAT fields and saves the choice as ShowVat; the changes made during
        // setup are skipped through updating.
        showVatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (updating) return;

                vatLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                SharedPreferences settings = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("ShowVat", isChecked);
                editor.commit();
            }
        });


        boolean show = settings.getBoolean("ShowVat", true);
        // The VAT fields start hidden when the rate is 0 or the user hid them last time; on a
        // first run the preference defaults to shown.
        if (invoiceItem.vat == 0.0 || !show) {
            showVatCheck.setChecked(false);
            vatLayout.setVisibility(View.GONE);
        }
        else {
            showVatCheck.setChecked(true);
        }

        // Effective discount: the invoice discount, set to zero for items flagged as
        // non-discountable, and capped by the item maximum when one is set. For example, invoice
        // 10 with item maximum 5 gives 5. Without an invoice row there is no invoice discount.
        Double invDiscount = DbUtils.getDoubleField("invoices", invoiceId, "inv_discount");
        discount = invDiscount != null ? invDiscount : 0.0;
        if (DbUtils.getIntField("items", itemId, "item_nodiscount") > 0) discount = 0.0;
        Double maxDiscount = DbUtils.getDoubleField("items", itemId, "item_max_discount");
        if (maxDiscount != null && maxDiscount != 0.0) {
            if (maxDiscount < discount) discount = maxDiscount;
        }

        // Keeps the soft keyboard from opening by itself when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The title shows the effective discount only when it is not zero.
            if (discount != 0.0) {
                actionBar.setTitle( String.format(getString(R.string.invcitem_title), DateAndRoundingUtils.formatNumber(discount)));
            }
        }

        // Converts the shown quantity when the unit is switched, so the amount stays the same: 24
        // becomes 2 with pack 12, and back again. The inPack check skips a state that is already
        // set. An empty, zero or partly typed quantity (a lone ".") is left as it is.
        inPackCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (inPack == isChecked) return;

                inPack = isChecked;

                String s =  qtyEdit.getText().toString();
                double qty;
                try {
                    qty = s.equals("") ? 0.0 : Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    return;
                }
                if (qty == 0.0) return;

                // The new text fires the watcher, and saveToItem then converts with the checkbox
                // already changed, so the amount in base units stays the same.
                if (isChecked) {
                    qty /= packSize;
                }
                else {
                    qty *= packSize;
                }
                int whole = (int)qty;
                if (qty != whole) {
                    qtyEdit.setText(String.valueOf(qty));
                }
                else {
                    qtyEdit.setText(String.valueOf(whole));
                }

                updateOldNum();
            }
        });

        // One watcher serves all numeric fields. It finds the edited field by comparing the hash
        // of the changed text with each field's text hash, in a fixed order. It then copies all
        // fields into invoiceItem, recalculates from the edited value with that field's mode code
        // and rewrites the other fields.
        TextWatcher textWatcher = new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (updating) return;
                System.out.println(s.toString());


                // Quantity edits rewrite every amount with code -1, since refreshFields never
                // writes the quantity field.
                if (s.hashCode() == qtyEdit.getText().hashCode()) {
                    saveToItem();
                    invoiceItem.setAmountByMode(invoiceItem.pendingQty, 7);
                    refreshFields(-1);
                }
                else if (s.hashCode() == priceEdit.getText().hashCode()) {
                    saveToItem();
                    invoiceItem.setAmountByMode(invoiceItem.price, 1);
                    refreshFields(1);
                }
                else if (s.hashCode() == price1Edit.getText().hashCode()) {
                    saveToItem();
                    invoiceItem.setAmountByMode(invoiceItem.priceNoVat, 3);
                    refreshFields(3);
                }
                else if (s.hashCode() == total1Edit.getText().hashCode()) {
                    saveToItem();
                    invoiceItem.setAmountByMode(invoiceItem.totalNoVat, 4);
                    refreshFields(4);
                }
                else if (s.hashCode() == vatTotalEdit.getText().hashCode()) {
                    saveToItem();
                    invoiceItem.setAmountByMode(invoiceItem.totalVat, 5);
                    refreshFields(5);
                }
                else if (s.hashCode() == rateVatEdit.getText().hashCode()) {
                    saveToItem();
                    invoiceItem.setAmountByMode(invoiceItem.vat, 2);
                    refreshFields(2);
                }
                else if (s.hashCode() == grandTotalEdit.getText().hashCode()) {
                    saveToItem();
                    invoiceItem.setAmountByMode(invoiceItem.total, 6);
                    refreshFields(6);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}
        };

        // The watcher is attached only after the starting text is in place, and reaches the fields
        // through the main panel.
        DateAndRoundingUtils.addWatcherToEditTexts(textWatcher, (ViewGroup) findViewById(R.id.mainPanel));

        // Кнопка для диалога
        ImageButton priceSetButton = (ImageButton) findViewById(R.id.edit_invcitem_setprice);
        // When the layout has the picker button, it opens the price dialog.
        if (priceSetButton != null) {
            priceSetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPriceDialog();
                }
            });
        }

        // Only from here on do edits recalculate the line.
        updating = false;
        DateAndRoundingUtils.showBanner(EditNum.this, subscription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_num, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the banner view if one was created.
        if (subscription != null)  subscription.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_help:
                showHelp();
                break;
            case R.id.action_apply:
                // Apply and edit from the menu reuse the button handlers, which ignore their view
                // argument.
                applyClick(null);
                break;
            case R.id.action_edit:
                editClick(null);
                break;
            default:
        }
        // Every menu item, known or not, is reported as handled.
        return (true);
    }

    @Override
    protected void onStop(){
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saves the unit in use so the next visit starts in it; onCreate reads it back from
        // isInPack.
        editor.putBoolean("isInPack", inPackCheck.isChecked());
        editor.commit();
        super.onStop();
    }
}
