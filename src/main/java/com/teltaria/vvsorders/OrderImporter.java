/*
 * Turns a line-based import text into database rows: order sections become invoices, partner
 * sections become accounts, goods sections become items with barcodes and images, and item
 * sections become lines of the most recently closed order. The caller runs reset once and then
 * passes the text to parseLine one line at a time. Section flags and per-section ContentValues
 * carry state between calls, and each closing marker writes what its section collected. Inside a
 * section, "key:value" lines are mapped onto column names, and text between "--- begin ---" and
 * "--- end ---" becomes the description. partnerId links partner and order sections, lastInvoiceId
 * links order and item sections, and public counters report progress.
 */
package com.teltaria.vvsorders;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All parse state lives in instance fields, so the lines of one stream must reach parseLine in
 * order through one instance.
 */
public class OrderImporter {

    Context context;
    private List<String> pending;
    private ResultCallback logger;
    private ImportListener listener;

    /**
     * invoiceValues, accountValues and itemValues collect columns for the open order, partner and
     * goods section; each is cleared after its closing marker writes it.
     */
    ContentValues invoiceValues;
    ContentValues accountValues;
    ContentValues itemValues;
    ContentValues extraValues;
    /**
     * Set to 1 by reset and not reset between orders, so an order without a type line reuses the
     * previous order's type.
     */
    int invoiceType;

    /**
     * Shared by order, partner and goods sections; their closing markers join the lines with CRLF
     * into the description column and empty the list. The list stays null until reset runs.
     */
    List<String> descriptionLines;
    /**
     * Barcode values of the open goods section; they are saved at ##endgoods once an item id
     * exists.
     */
    List<String> barcodes;
    List<String> barcodePacks;
    String imagePath = "";

    /**
     * Reused for every invoice line; ##enditem overwrites rowId, invoiceId, itemId, qty, vat and
     * the amount before each addInvoiceLine call.
     */
    DiscountBatch currentLine;
    String currentKey;
    String currentValue;
    /**
     * Code from the open section's code line; ##endpartner and ##endgoods look up existing rows by
     * it, and ##endorder passes it to createInvoice.
     */
    String currentCode = "";
    /**
     * Values of the open item section; ##item sets the prices and totals to -1 and qty to 0, so -1
     * at ##enditem means the key was absent.
     */
    double qty = 0.0;
    double price = 0.0;
    double total = 0.0;
    double priceNoVat = 0.0;
    double totalNoVat = 0.0;
    double lineVat = -1.0;

    /**
     * Each flag is set by its opening marker and cleared by its closing one; parseLine tests
     * order, partner, goods and item in that order, so a line not consumed by an open section
     * falls through to the next test.
     */
    private boolean inOrder;
    private boolean inPartner;
    private boolean inGoods;
    private boolean inItem;
    /**
     * While set, the open order, partner or goods section stores every line except the end marker
     * as description, even lines that look like markers or keys.
     */
    private boolean inBlock;
    /**
     * When false, stock lines in goods sections are ignored.
     */
    private boolean updateStore = false;

    /**
     * Invoice id from the last ##endorder; -1 after reset and ##closeorder, which makes ##item
     * markers be rejected.
     */
    long lastInvoiceId;
    /**
     * Set by each ##endpartner and kept across orders, so every later order is created for that
     * partner until another partner section closes.
     */
    long partnerId;
    /**
     * Item for the open goods or item section; ##enditem writes a line only when it is above 0.
     */
    long itemId;
    double defaultVat;
    /**
     * Remaining count of new items that may be inserted; each insert at ##endgoods lowers it,
     * while updates of existing items do not.
     */
    long itemLimit;

    int counter = 0;

    /**
     * The Done counters count closed sections and the Added counters count inserted rows; reset
     * zeroes them.
     */
    public int invoicesDone;
    public int accountsDone;
    public int itemsDone;
    public int itemsAdded;
    public int accountsAdded;
    public int linesRead;
    public boolean skipped;

    /**
     * reset must still run before parseLine, since the barcode and description lists and
     * currentLine are created only there.
     */
    OrderImporter(Context context) {
        this.context = context;
        pending = new ArrayList<>();

        logger = null;
        listener = null;

        invoiceValues = new ContentValues();
        accountValues = new ContentValues();
        itemValues = new ContentValues();
        extraValues = new ContentValues();
        invoicesDone = 0;
        accountsDone = 0;
        itemsDone = 0;
        itemsAdded = 0;
        accountsAdded = 0;
        linesRead = 0;
        skipped = false;
        // Read once here, so a later change to the preference affects only importers created
        // afterwards.
        updateStore = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("updateStore", false);
    }

    /**
     * Messages go to the logger when one is set, otherwise to standard output.
     */
    private void log(String message) {
        if(logger != null) {
            logger.onResult(message);
        } else {
            System.out.println(message);
        }
    }

    public void clearPending() {
        pending.clear();
    }

    /**
     * Turns DbUtils synchronous mode on, the opposite of reset's last step, and empties the
     * collected values while keeping the counters.
     */
    public void clearValues() {
        DbUtils.setSynchronousMode(true);
        invoiceValues.clear();
        accountValues.clear();
        itemValues.clear();
        extraValues.clear();
    }

    /**
     * Clears section state, zeroes the counters, creates the lists, reads defaultVat and works out
     * itemLimit.
     */
    public void reset() {
        inGoods = inOrder = inPartner = inItem = inBlock = false;
        itemId = partnerId = lastInvoiceId = -1;
        invoiceType = 1;
        currentCode = "";
        invoiceValues.clear();
        accountValues.clear();
        itemValues.clear();
        extraValues.clear();
        invoicesDone = 0;
        accountsDone = 0;
        itemsDone = 0;
        itemsAdded = 0;
        accountsAdded = 0;
        linesRead = 0;
        skipped = false;
        barcodes = new ArrayList<>();
        descriptionLines = new ArrayList<>();
        barcodePacks = new ArrayList<>();
        qty = 0.0; price = 0.0; totalNoVat = 0.0; priceNoVat = 0.0; total = 0.0; lineVat = -1;
        imagePath = "";
        counter = 0;
        defaultVat = DbUtils.getFloatNumber(6);
        currentLine = new DiscountBatch();
        // Example without the pro level: 65 stored items give itemLimit 70 - 65 = 5; 80 stored
        // give -10, so no new item is inserted.
        itemLimit = 1000 * 1000;
        // Without the pro level only 70 items may exist in total
        if(MainActivity.getProLevel(context) == 0){
            itemLimit = 70;
            long items = DbUtils.countRows("items");
            itemLimit -= items;
        }
        DbUtils.setSynchronousMode(false);

    }

    // Parses one line of the import text; returns false when the import has to stop
    public boolean parseLine(String line) {

        // Empty lines return before linesRead is increased, so it counts only non-empty lines.
        if(line.length() == 0) return true;
        linesRead++;
        // A repeated ##order only logs; invoiceValues and descriptionLines are not cleared, so
        // values from the unclosed order stay in this one.
        if(line.equals("##order")) {
            if(inOrder) {
                log("Operator ##order not closed!");
            }
            inOrder = true;
            inBlock = false;
            currentCode = "";
            return true;
        } else if(inOrder) {
            // Until the end marker, no key or section marker is recognised.
            if(inBlock) {
                if (line.equals("--- end ---")) {
                    inBlock = false;
                } else {
                    descriptionLines.add(line);
                }
                return true;
            } else if(line.equals("--- begin ---")) {
                inBlock = true;
                return true;
            }
            // A key line needs a key of at least two characters and a non-empty value: "note:a:b"
            // gives key note and value "a:b", while "a:5" (colon at 1) and "date:" are not key
            // lines and fall through to the marker tests.
            int colon = line.indexOf(":");
            if(colon > 1 && colon + 1 < line.length()) {
                currentKey = line.substring(0, colon);
                currentValue = line.substring(colon + 1);
                if(currentKey.equals("type")) {

                    currentKey = "inv_type";
                    // Integer.parseInt throws NumberFormatException on non-numeric text, which
                    // leaves parseLine. Values above 1 are clamped to 1.
                    invoiceType = Integer.parseInt(currentValue);
                    if(invoiceType > 1) invoiceType = 1;
                    invoiceValues.put(currentKey, invoiceType);
                    return true;
                }else if(currentKey.equals("number")) {
                    currentKey = "inv_num";
                    currentCode = currentValue;
                } else if(currentKey.equals("date")) {
                    currentKey = "inv_date";
                    currentValue = DateAndRoundingUtils.normalizeDate(currentValue);
                } else if(currentKey.equals("shipdate")) {
                    currentKey = "inv_ship_date";
                    currentValue = DateAndRoundingUtils.normalizeDate(currentValue);
                } else if(currentKey.equals("note")) {
                    currentKey = "inv_note";
                } else if(currentKey.equals("discount")) {
                    currentKey = "inv_discount";
                } else if (!currentKey.startsWith("inv_")){
                    return true;
                }
                invoiceValues.put(currentKey, currentValue);
                return true;
            }
            // The invoice row is created first, then the collected values are written onto it by
            // id.
            if(line.equals("##endorder")) {
                if(descriptionLines.size() > 0) {
                    invoiceValues.put("inv_description", TextUtils.join("\r\n", descriptionLines));
                    descriptionLines.clear();
                }
                // partnerId is -1 until a partner section has closed; without one no invoice is
                // made and the collected values are discarded below.
                if(partnerId >= 0) {
                    lastInvoiceId = DbUtils.createInvoice(invoiceType, partnerId, currentCode, null);
                    // A result of 0 or less writes nothing; apart from -2, the import goes on.
                    if(lastInvoiceId > 0) {
                        BarList.database.db.update("invoices", invoiceValues, "_id = ?", new String[]{String.valueOf(lastInvoiceId)});
                        invoicesDone++;
                    }
                    // -2 from createInvoice stops the whole import; the dialog is shown on the UI thread.
                    if(lastInvoiceId == -2) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.showNoViewDialog(context, R.string.NoViewMessage2);
                            }
                        });
                        return false;
                    }
                } else {
                    System.out.println("No partner for order!");
                }
                // Cleared in every case; lastInvoiceId keeps its value so the item sections that
                // follow attach to this invoice.
                invoiceValues.clear();
                inOrder = false;
                itemId = -1;
                return true;
            }
        }

        // As with ##order, a repeated ##partner only logs and keeps the accountValues already
        // collected.
        if(line.equals("##partner")) {
            if (inPartner) {
                log("Operator ##partner not closed!");
            }
            currentCode = "";
            inPartner = true;
            inBlock = false;
            return true;
        } else if(inPartner) {
            if(inBlock) {
                if (line.equals("--- end ---")) {
                    inBlock = false;
                } else {
                    descriptionLines.add(line);
                }
                return true;
            } else if(line.equals("--- begin ---")) {
                inBlock = true;
                return true;
            }
            int colon = line.indexOf(":");
            if (colon > 1 && colon + 1 < line.length()) {
                currentKey = line.substring(0, colon);
                currentValue = line.substring(colon + 1);
                if(currentKey.equals("name")) {
                    currentKey = "account_name";
                } else if(currentKey.equals("code")) {
                    currentKey = "account_code";
                    currentCode = currentValue;
                } else if(currentKey.equals("account_code")) {
                    currentCode = currentValue;
                } else if(currentKey.equals("fullname")) {
                    currentKey = "account_fullname";
                } else if(currentKey.equals("address_actual") || currentKey.equals("address")) {
                    currentKey = "account_address";
                } else if(currentKey.equals("address_legal") || currentKey.equals("legaladdress")) {
                    currentKey = "account_legaladdress";
                } else if(currentKey.equals("inn")) {
                    currentKey = "account_inn";
                } else if(currentKey.equals("kpp")) {
                    currentKey = "account_kpp";
                } else if(currentKey.equals("okpo")) {
                    currentKey = "account_okpo";
                } else if(currentKey.equals("phone")) {
                    currentKey = "account_phone";
                } else if(currentKey.equals("email")) {
                    currentKey = "account_email";
                } else if(currentKey.equals("ogrn")) {
                    currentKey = "account_ogrn";
                } else if(currentKey.equals("bank")) {
                    currentKey = "account_bank";
                } else if(currentKey.equals("bankcity")) {
                    currentKey = "account_bankcity";
                } else if(currentKey.equals("bik")) {
                    currentKey = "account_bik";
                } else if(currentKey.equals("accnum")) {
                    currentKey = "account_accnum";
                } else if(currentKey.equals("corrnum")) {
                    currentKey = "account_corrnum";
                } else if(currentKey.equals("swift")) {
                    currentKey = "account_swift";
                } else if(currentKey.equals("iban")) {
                    currentKey = "account_iban";
                } else if(currentKey.equals("contract")) {
                    currentKey = "account_contract";
                } else if(currentKey.equals("www")) {
                    currentKey = "account_www";
                } else if(currentKey.equals("fax")) {
                    currentKey = "account_fax";
                } else if(currentKey.equals("person")) {
                    currentKey = "account_person";
                } else if(currentKey.equals("person1")) {
                    currentKey = "account_person1";
                } else if(currentKey.equals("person2")) {
                    currentKey = "account_person2";
                } else if(currentKey.equals("note")) {
                    currentKey = "account_note";
                } else if(currentKey.equals("discount")) {
                    currentKey = "account_discount";
                } else if(currentKey.equals("group")) {
                    // The group name becomes an id from getOrInsertId on account_types; an id
                    // below 0 stores nothing.
                    if (currentValue != null && currentValue.length() > 0) {
                        long groupId = BarList.database.getOrInsertId("account_types", currentValue, 0, "type_name", "_id", "parent_id");
                        if(groupId >= 0) {
                            accountValues.put("account_type", groupId);
                        }
                    }
                    return true;
                } else if(currentKey.equals("is_supplier")) {
                    // The value is not read, so is_supplier:0 also sets account_type 1; of group
                    // and is_supplier, the later line wins because put replaces the key.
                    accountValues.put("account_type", 1);
                    return true;
                }  else if (!currentKey.startsWith("account_")) {
                    return true;
                }
                accountValues.put(currentKey, currentValue);
                return true;
            }
            if(line.equals("##endpartner")) {
                if(descriptionLines.size() > 0) {
                    accountValues.put("account_description", TextUtils.join("\r\n", descriptionLines));
                    descriptionLines.clear();
                }
                // The account is matched by code; with no match a new row is inserted and
                // partnerId takes the id insert returns, otherwise the existing row is updated.
                String accountIdText = DbUtils.getStringWhere("accounts", "account_code", currentCode, "_id");
                if(accountIdText == null) {
                    System.out.println("New code: " + currentCode);
                    // A partner without a code gets a generated account_code from nextNumber.
                    if(currentCode.length() == 0) accountValues.put("account_code", BarList.database.nextNumber(2));
                    currentCode = "";
                    partnerId = BarList.database.db.insert("accounts", null, accountValues);
                    accountsAdded++;
                } else {
                    // Long.parseLong throws NumberFormatException on a non-numeric id, which
                    // leaves parseLine.
                    long accountId = Long.parseLong(accountIdText);
                    partnerId = accountId;
                    if(accountId > 0) {
                        BarList.database.db.update("accounts", accountValues, "_id = ?", new String[]{String.valueOf(accountId)});
                    }
                }
                inPartner = false;
                // accountsDone counts every closed partner section, accountsAdded only those that
                // inserted.
                accountsDone++;
                accountValues.clear();
                return true;
            }

        }
        // Unlike ##order and ##partner, opening goods empties the description, both barcode lists
        // and the image path; itemValues are still kept.
        if(line.equals("##goods")) {
            if (inGoods) {
                log("Operator ##goods not closed!");
            }
            currentCode = "";
            itemId = -1;
            inGoods = true;
            inBlock = false;
            descriptionLines.clear();
            barcodes.clear();
            barcodePacks.clear();
            imagePath = "";
            return true;
        } else if(inGoods) {
            if(inBlock) {
                if (line.equals("--- end ---")) {
                    inBlock = false;
                } else {
                    descriptionLines.add(line);
                }
                return true;
            } else if(line.equals("--- begin ---")) {
                inBlock = true;
                return true;
            }
            int colon = line.indexOf(":");
            if (colon > 1 && colon + 1 < line.length()) {
                currentKey = line.substring(0, colon);
                currentValue = line.substring(colon + 1);
                if(currentKey.equals("name")) {
                    currentKey = "item_name";
                } else if(currentKey.equals("code")) {
                    currentKey = "item_code";
                    currentCode = currentValue;
                } else if(currentKey.equals("item_code")) {
                    currentCode = currentValue;
                } else if(currentKey.equals("is_service")) {
                    currentKey = "item_is_service";
                } else if(currentKey.equals("vat")) {
                    currentKey = "item_vat";
                } else if(currentKey.equals("price") || currentKey.equals("DC1")) {
                    currentKey = "item_price";
                } else if(currentKey.equals("price_discount") || currentKey.equals("DC2")) {
                    currentKey = "item_price_discount";
                } else if(currentKey.equals("price_partner") || currentKey.equals("DC3")) {
                    currentKey = "item_price_partner";
                } else if(currentKey.equals("price_megapartner") || currentKey.equals("DC4")) {
                    currentKey = "item_price_megapartner";
                } else if(currentKey.equals("price_vendor") || currentKey.equals("DC5")) {
                    currentKey = "item_price_vendor";
                }else if(currentKey.equals("group")) {
                    // Group, unit, country and vendor names become ids through the getOrInsert
                    // calls; only ids above 0 are stored, and an empty value stores nothing.
                    if (currentValue != null && currentValue.length() > 0) {
                        long groupId = BarList.database.getOrInsertGroup(currentValue);
                        if(groupId > 0) {
                            itemValues.put("item_group_id", groupId);
                        }
                    }
                    return true;
                } else if(currentKey.equals("unit")) {
                    if (currentValue != null && currentValue.length() > 0) {
                        long unitId = BarList.database.getOrInsertUnit(currentValue);
                        if(unitId > 0) {
                            itemValues.put("item_unit_id", unitId);
                        }
                    }
                    return true;
                } else if(currentKey.equals("country")) {
                    if (currentValue != null && currentValue.length() > 0) {
                        long countryId = BarList.database.getOrInsertCountry(currentValue);
                        if(countryId > 0) {
                            itemValues.put("item_country_id", countryId);
                        }
                    }
                    return true;
                } else if(currentKey.equals("vendor")) {
                    if (currentValue != null && currentValue.length() > 0) {
                        long vendorId = BarList.database.getOrInsertVendor(currentValue);
                        if(vendorId > 0) {
                            itemValues.put("item_vendor_id", vendorId);
                        }
                    }
                    return true;
                } else if(currentKey.equals("barcode")) {
                    if (currentValue != null && currentValue.length() > 0) {
                        // Each barcode line adds one barcode; all are saved after the item row
                        // exists.
                        barcodes.add(currentValue);
                    }
                    return true;
                } else if(currentKey.equals("barcode_pack")) {
                    if (currentValue != null && currentValue.length() > 0) {
                        barcodePacks.add(currentValue);
                    }
                    return true;
                } else if(currentKey.equals("article")) {
                    currentKey = "item_art";
                } else if(currentKey.equals("note")) {
                    currentKey = "item_note";
                } else if(currentKey.equals("vendor_code")) {
                    currentKey = "item_vendor_code";
                } else if(currentKey.equals("gtd")) {
                    currentKey = "item_gtd";
                } else if(currentKey.equals("weight")) {
                    currentKey = "item_weight";
                } else if(currentKey.equals("in_pack")) {
                    currentKey = "item_num_in_pack";
                } else if(currentKey.equals("cost")) {
                    currentKey = "item_cost";
                } else if(currentKey.equals("expiry")) {
                    currentKey = "item_expiry";
                    currentValue = DateAndRoundingUtils.normalizeDate(currentValue);
                } else if(currentKey.equals("stock")) {
                        // With updateStore on, the stock value is written to item_num.
                        if (!updateStore) return true;
                    currentKey = "item_num";
                } else if(currentKey.equals("image")) {
                    imagePath = currentValue;
                    return true;
                } else if(currentKey.equals("options")) {
                    currentKey = "item_options";
                } else if(currentKey.equals("max_discount")) {
                    currentKey = "item_max_discount";
                } else if (!currentKey.startsWith("item_")){
                    return true;
                }

                itemValues.put(currentKey, currentValue);
                return true;
            }
            if(line.equals("##endgoods")) {
                itemId = -1;
                if(descriptionLines.size() > 0) {
                    itemValues.put("item_description", TextUtils.join("\r\n", descriptionLines));
                    descriptionLines.clear();
                }
                // Without a code no lookup is made, itemId stays -1 and a new item is inserted if
                // the limit allows.
                if(currentCode.length() > 0) {
                    itemId = DbUtils.findIdByField("items", "item_code", currentCode);
                }

                if(itemId < 0) {
                    // With the limit used up, a goods section that would insert a new item is closed
                    // here without writing anything.
                    if(itemLimit <= 0) {
                        // The skipped section's barcodes and image path stay until the next
                        // ##goods clears them, and itemsDone is not increased.
                        itemValues.clear();
                        inGoods = false;
                        return true;
                    }
                    // The limit drops before the insert, so a failed insert still uses one allowed
                    // new item.
                    itemLimit--;
                    if(currentCode.length() == 0) itemValues.put("item_code", BarList.database.nextNumber(1));
                    currentCode = "";
                    // defaultVat comes from reset.
                    if(!itemValues.containsKey("item_vat")){
                        itemValues.put("item_vat", defaultVat);
                    }
                    itemId = BarList.database.db.insert("items", null, itemValues);
                    itemsAdded++;
                } else if(itemId > 0 && itemValues.size() > 0) {
                    BarList.database.db.update("items", itemValues, "_id = ?", new String[]{String.valueOf(itemId)});
                }
                if(barcodes.size() > 0 && itemId > 0) {
                    for (int i = 0; i < barcodes.size(); i++) {
                        // The last argument is false for barcode entries and true for barcode_pack
                        // entries.
                        BarList.database.saveBarcode(barcodes.get(i), itemId, false);
                    }
                }
                if(barcodePacks.size() > 0 && itemId > 0) {
                    for (int i = 0; i < barcodePacks.size(); i++) {
                        BarList.database.saveBarcode(barcodePacks.get(i), itemId, true);
                    }
                }
                if(imagePath != null && imagePath.length() > 0 && itemId > 0) {
                    DbUtils.saveImage(itemId, imagePath);
                }
                imagePath = "";
                itemValues.clear();
                // itemsDone counts closed goods sections.
                itemsDone++;
                inGoods = false;
                return true;
            }

        }

        // Item sections are accepted only after ##endorder and before ##closeorder; otherwise the
        // marker is logged and its key lines are ignored as unknown lines.
        if(line.equals("##item")) {
            if (inItem) {
                log("Operator ##item not closed!");
            }
            if(lastInvoiceId == -1) {
                log("Operator ##item before ##order!");
                return true;
            }
            inItem = true;
            inBlock = false;
            lineVat = -1;
            // Starting at -1 lets the tests at ##enditem tell an absent value from a given one.
            qty = 0; price = -1;
            totalNoVat = -1;
            priceNoVat = -1;
            total = -1;
            return true;
        } else if(inItem) {
            // Item sections have no description blocks, keys other than those below are ignored,
            // and ##closeorder is not recognised while an item is open.
            int colon = line.indexOf(":");
            if (colon > 1 && colon + 1 < line.length()) {
                currentKey = line.substring(0, colon);
                currentValue = line.substring(colon + 1);
                if (currentKey.equals("qty")) {
                    // Double.parseDouble throws NumberFormatException on a malformed number, which
                    // leaves parseLine.
                    qty = Double.parseDouble(currentValue);
                } else if (currentKey.equals("price")) {
                    price = Double.parseDouble(currentValue);

                } else if (currentKey.equals("total")) {
                    total = Double.parseDouble(currentValue);
                } else if (currentKey.equals("total_novat")) {
                    totalNoVat = Double.parseDouble(currentValue);
                } else if (currentKey.equals("price_novat")) {
                    priceNoVat = Double.parseDouble(currentValue);
                } else if (currentKey.equals("vat")) {
                    // The line VAT, used at ##enditem.
                    lineVat = Double.parseDouble(currentValue);
                } else if (currentKey.equals("code")) {
                    // The lookup runs when the code line is read, so it must come before
                    // ##enditem; an unknown code leaves itemId below 0 and no line is written.
                    currentCode = currentValue;
                    itemId = BarList.database.findItemId(currentCode, null);
                    if (itemId < 0) {
                        log("Item with code " + currentCode + " not found!");
                    }
                }
                return true;
            }
            if(line.equals("##enditem")) {
                if(itemId > 0) {
                    currentLine.rowId = -1;
                    currentLine.invoiceId = lastInvoiceId;
                    currentLine.itemId = itemId;
                    currentLine.qty = qty;
                    // A line VAT of at least 0 is used as given; otherwise loadVat supplies it.
                    if (lineVat >= 0) {
                        currentLine.vat = lineVat;
                    } else {
                        currentLine.loadVat();
                    }
                    // The amount is taken from the first given value: total, total without VAT, price without VAT, price
                    if(total > 0) {
                        // Example: total 0 and total_novat 12.5 pick mode 4 with 12.5, because a
                        // given 0 fails the > 0 test just like an absent -1.
                        currentLine.setAmountByMode(total, 6);
                    } else if(totalNoVat > 0) {
                        currentLine.setAmountByMode(totalNoVat, 4);
                    } else if(priceNoVat > 0) {
                        currentLine.setAmountByMode(priceNoVat, 3);
                    } else {
                        // With no positive amount, an absent price of -1 becomes 0 and
                        // setAmountByMode receives 0 in mode 1.
                        if(price < 0) price = 0.0;
                        currentLine.setAmountByMode(price, 1);
                    }

                    BarList.database.addInvoiceLine(currentLine);
                }
                // The next item section starts without an item; lastInvoiceId is kept for further
                // lines of the same order.
                itemId = -1;
                currentCode = "";
                inItem = false;
                return true;
            }
        } else if(line.equals("##closeorder")) {
            // After this, ##item markers are rejected until another order closes.
            inOrder = false;
            lastInvoiceId = -1;
            return true;
        }
        // Any other line, including unknown markers, is ignored and the import continues.
        return true;
    }

    public void setListener(ImportListener listener) { this.listener = listener; }
    public void setLogger(ResultCallback logger) { this.logger = logger; }
}
