/*
 * Wraps the app's SQLite orders database: the SQLiteOpenHelper callbacks build or migrate the
 * schema from bundled SQL assets and string resources, and the public methods read and write
 * items, barcodes, reference tables, counters and invoice lines. Most methods first call
 * openDatabase when the shared db handle is closed and return a sentinel (-1, 0, false or null) if
 * it still isn't open. ItemRecord is the central lookup: it resolves an item by id, item code,
 * barcode or weight-masked code, fills in its reference names and, given an invoice id, the
 * matching invoice line. quantityCache keeps summed quantities per item id; loadInvoiceLines
 * rebuilds it from one invoice and addInvoiceLine adds each change on top.
 */
package com.teltaria.vvsorders;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.banks.JsNumberHolder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersDatabase extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run, and past version 8 that means
     * running one updateN.sql asset per version step.
     */
    public static int DB_VERSION = 20;
    /**
     * File name used when the constructor is given a null path.
     */
    private static String DEFAULT_DB_NAME = "orders.base";
    /**
     * Chooses whether loadInvoiceLines scans every line to refill quantityCache; nothing in this
     * class sets it to false.
     */
    private boolean useInvoiceCache = true;
    /**
     * Shared handle, null until openDatabase or onCreate assigns it; methods that call db.isOpen()
     * without a null check need one of those to have run first.
     */
    public SQLiteDatabase db;
    /**
     * Maps item id to the quantity summed by addToQuantityCache.
     */
    public Map<Long, Double> quantityCache;

    /**
     * Used for assets, string resources, toasts and dialogs; onUpgrade falls back to
     * MainActivity.applicationContext when this is null.
     */
    private Context context;

    /**
     * Only configures the helper; the database file is not opened until openDatabase or
     * getWritableDatabase is called.
     */
    public OrdersDatabase(Context context, String dbPath) {

        super(context, dbPath != null ? dbPath : DEFAULT_DB_NAME , null, DB_VERSION);
        this.context = context;

        if( quantityCache == null ) {

            quantityCache = new HashMap<Long, Double>();

        }

    }

    /**
     * Returns a cursor already on its first row, or null when db is null, cannot be opened, or the
     * query finds no rows; the caller owns a non-null cursor and must close it.
     */
    public Cursor rawQueryFirst(String sql, String[] selectionArgs) {
        if (db == null) return null;
        if (!db.isOpen()) openDatabase();
        if (!db.isOpen()) return null;

        Cursor c = db.rawQuery(sql, selectionArgs);
        if (c == null) return null;
        // An empty result is closed here, so callers only ever test for null and never see an
        // empty cursor.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        return c;
    }
    /**
     * item loader
     */
    public class ItemRecord {
        /**
         * Item columns copied by loadItemRow; when no item is found they keep the defaults set by
         * the constructors (id 0, empty name, zero prices and stock).
         */
        long id;
        String code;
        String name;
        double price;
        double stock;
        double vendorPrice;
        double packSize;
        long unitId;
        long groupId;
        long vendorId;
        long countryId;
        String art;
        String unitName;
        String groupName;
        String vendorName;
        String countryName;
        double vat;
        boolean isService;
        /**
         * Set only after the invoice-line query found a row for this item and invoice.
         */
        boolean inInvoice = false;
        /**
         * True once an items row was loaded; callers check this before trusting any other field.
         */
        boolean found = false;
        /**
         * True when the item was matched only after DbUtils.applyWeightMask rewrote the scanned
         * code.
         */
        boolean parsed = false;
        /**
         * Reset and set by findByCode, so it describes only the most recent lookup.
         */
        boolean foundByBarcode = false;
        boolean isPack = false;
        //
        long lineId = 0;
        /**
         * Values of the matching invcitem row, copied by loadInvoiceRow; they stay zero when
         * inInvoice is false.
         */
        double invcQty = 0;
        double invcPrice = 0;
        double invcVat;
        double priceNoVat;
        double totalNoVat;
        double totalVat;
        double total;

        /**
         * Amount extracted by the weight mask; findItemId uses it in place of the default quantity
         * when it is positive.
         */
        double parsedAmount = 0;
        int mark;

        /**
         * Loads by item id; lineId stays -1 when there is no invoice line, and a negative
         * invoiceId skips the invoice query. Any exception is printed and leaves the record with
         * whatever fields were filled so far.
         */
        public ItemRecord(long invoiceId, long itemId) {
            lineId = -1;
            id = 0;
            stock = 0;
            price = 0;
            vendorPrice = 0;
            invcQty = 0;
            name = "";
            if (!db.isOpen()) openDatabase();

            if (!db.isOpen()) return;
            try {
                Cursor c = rawQueryFirst("select * from items where _id = ?", new String[]{
                        String.valueOf(itemId)});

                if (c == null) return;
                loadItemRow(c);
                c.close();

                found = true;

                // Callers that only want the item pass -1, as findItemId and saveBarcode do
                // through loadItem.
                if (invoiceId < 0) return;

                c = rawQueryFirst("select * from invcitem where invcitem_invoice_id = ? and invcitem_item_id = ?", new String[]{
                        String.valueOf(invoiceId), String.valueOf(id)});

                if (c == null) return;
                loadInvoiceRow(c);

                inInvoice = true;

                c.close();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        /**
         * Loads by scanned code: tries the raw code first, and only if that finds nothing and the
         * weight mask yields a positive amount does it retry with the masked code. On that retry
         * path parsed becomes true and parsedAmount carries the extracted amount.
         */
        public ItemRecord(long invoiceId, String code) {
            lineId = -1;
            id = 0;
            stock = 0;
            price = 0;
            vendorPrice = 0;
            invcQty = 0;
            invcPrice = 0;
            parsedAmount = 0;
            name = "";
            if (!db.isOpen()) openDatabase();

            if (db.isOpen() == false) return;

            JsNumberHolder amountHolder = new JsNumberHolder(0.0);
            Cursor c = findByCode(code);
            if (c == null) {
                // applyWeightMask writes the extracted amount into amountHolder; an amount of 0
                // means the mask did not apply, so no second lookup is made.
                String parsedCode = DbUtils.applyWeightMask(code, amountHolder);
                if (amountHolder.getValue() > 0) {
                    c = findByCode(parsedCode);
                    if (c != null) {
                        parsed = true;

                    }
                }
            }
            try {
                // Recorded even when neither lookup matched, so parsedAmount can be positive on a
                // record whose found flag is false.
                parsedAmount = amountHolder.getValue();
                if (c == null) return;

                loadItemRow(c);

                c.close();

                found = true;

                if (invoiceId < 0) return;

                c = rawQueryFirst("select * from invcitem where invcitem_invoice_id = ? and invcitem_item_id = ?", new String[]{
                        String.valueOf(invoiceId), String.valueOf(id)});
                if (c == null) return;
                loadInvoiceRow(c);
                inInvoice = true;
                c.close();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        /**
         * Copies one items row into the fields, then runs a separate single-row query for each of
         * unit, group, vendor and country name; a missing reference row leaves that name as an
         * empty string rather than null.
         */
        private void loadItemRow(Cursor c) {
            id = c.getLong(c.getColumnIndex("_id"));
            name = c.getString(c.getColumnIndex("item_name"));
            price = c.getDouble(c.getColumnIndex("item_price"));
            vendorPrice = c.getDouble(c.getColumnIndex("item_price_vendor"));
            stock = c.getDouble(c.getColumnIndex("item_num"));
            code = c.getString(c.getColumnIndex("item_code"));
            unitId = c.getLong(c.getColumnIndex("item_unit_id"));
            groupId = c.getLong(c.getColumnIndex("item_group_id"));
            packSize = c.getDouble(c.getColumnIndex("item_num_in_pack"));
            art = c.getString(c.getColumnIndex("item_art"));
            vat = c.getDouble(c.getColumnIndex("item_vat"));
            vendorId = c.getLong(c.getColumnIndex("item_vendor_id"));
            mark = c.getInt(c.getColumnIndex("item_mark"));
            countryId = c.getLong(c.getColumnIndex("item_country_id"));
            // A pack size of 0 is treated as 1, so quantities multiplied by packSize never
            // collapse to zero.
            if (packSize == 0) packSize = 1;
            isService = c.getInt(c.getColumnIndex("item_is_service")) == 1;
            unitName = "";
            groupName = "";
            vendorName = "";
            countryName = "";
            Cursor lookup;
            lookup = rawQueryFirst("select unit_name from units where _id = ?", new String[]{
                    String.valueOf(unitId)});

            if (lookup != null) {
                unitName = lookup.getString(0);
                lookup.close();
            }

            lookup = rawQueryFirst("select group_name from groups where _id = ?", new String[]{
                    String.valueOf(groupId)});

            if (lookup != null) {
                groupName = lookup.getString(0);
                lookup.close();
            }

            lookup = rawQueryFirst("select vendor_name from vendors where _id = ?", new String[]{
                    String.valueOf(vendorId)});

            if (lookup != null) {
                vendorName = lookup.getString(0);
                lookup.close();
            }


            lookup = rawQueryFirst("select country_name from countries where _id = ?", new String[]{
                    String.valueOf(countryId)});

            if (lookup != null) {
                countryName = lookup.getString(0);
                lookup.close();
            }

        }

        /**
         * Copies the invcitem row's quantity, price, VAT and totals; a null cursor leaves the
         * fields untouched.
         */
        private void loadInvoiceRow(Cursor c) {
            if (c != null) {
                lineId = c.getLong(c.getColumnIndex("_id"));
                invcQty = c.getDouble(c.getColumnIndex("invcitem_qty"));
                invcPrice = c.getDouble(c.getColumnIndex("invcitem_price"));
                invcVat = c.getDouble(c.getColumnIndex("invcitem_vat"));
                priceNoVat = c.getDouble(c.getColumnIndex("invcitem_price_novat"));
                totalNoVat = c.getDouble(c.getColumnIndex("invcitem_total_novat"));
                totalVat = c.getDouble(c.getColumnIndex("invcitem_total_vat"));
                total = c.getDouble(c.getColumnIndex("invcitem_total"));
            }
        }

        /**
         * Looks in items.item_code first and then in the barcodes table; a barcode hit sets id and
         * isPack and then loads the items row by that id. Returns a cursor on the first row, or
         * null, which the caller must close; errors are printed and yield whatever cursor was last
         * assigned.
         */
        public Cursor findByCode(String code) {
            Cursor c = null;
            foundByBarcode = false;
            try {
                // find by item_code
                c = rawQueryFirst("select * from items where item_code = ?", new String[]{code});
                if (c == null) {
                    // find by barcode
                    c = rawQueryFirst("select item_id, is_pack from barcodes where code = ?", new String[]{
                            code});
                    if (c != null) {
                        // id is set here even if the following items query finds no row;
                        // loadItemRow overwrites it when the row exists.
                        id = c.getLong(0);
                        isPack = c.getInt(1) > 0;
                        foundByBarcode = true;
                        c.close();
                        c = rawQueryFirst("select * from items where _id = ?", new String[]{
                                String.valueOf(id)});
                    }
                }
            }
            catch(Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }

            return c;
        }

    }

    /**
     * Passing -1 as invoiceId makes the record skip the invoice-line lookup.
     */
    public ItemRecord loadItem(long invoiceId, String code) {
        return new ItemRecord(invoiceId, code);
    }

    public ItemRecord loadInvoiceItem(long invoiceId, long itemId) {
        return new ItemRecord(invoiceId, itemId);
    }

    /**
     * Tries each code in array order and returns the first non-negative id; an empty array or no
     * match gives -1.
     */
    public long findItemIdByCodes(String[] codes) {

        long id = -1;

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return id;

        for (String code : codes) {
            id = findItemId(code, null);
            if (id >= 0) return id;
        }
        return id;
    }

    /**
     * Returns the item id for a code or -1. When orderNumber is given it receives the suggested
     * quantity: the pack size for a pack barcode, otherwise 1, replaced by the weight-mask amount
     * when one was parsed. For example, a pack barcode on an item with item_num_in_pack 12 gives
     * 12, and a weighted code carrying 0.75 gives 0.75.
     */
    public long findItemId(String code, JsNumberHolder orderNumber) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        ItemRecord item = loadItem(-1, code);

        if (!item.found) return -1;

        if (orderNumber != null) {
            orderNumber.setValue(item.isPack && item.packSize > 0 ? item.packSize : 1);
            if (item.parsedAmount > 0) {
                orderNumber.setValue(item.parsedAmount);
            }
        }

        return item.id;
    }

    /**
     * Table and column names are concatenated into the SQL while the value is bound as an
     * argument; returns the first matching _id, or -1 when no row matches or the query throws.
     */
    public long findIdByField(String tableName, String fieldName, String value) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        long id = -1;
        try {
            Cursor c = rawQueryFirst("select _id from " + tableName + " where " + fieldName + " = ?", new String[]{value});

            if (c != null && c.moveToFirst()) {
                id = c.getLong(c.getColumnIndex("_id"));
                c.close();
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return id;
    }

    /**
     * Returns all lines of one invoice joined with item code, name, stock and unit, ordered by
     * line number, with the cursor on its first row, or null when there are no lines or an error
     * occurs. The caller must close the cursor.
     */
    public Cursor loadInvoiceLines(long invoice_id) {

        try {
            Cursor c;
            String invcSql = "select invcitem._id,items.item_code as code, " +
                    "invcitem.invcitem_qty as num, invcitem_item_id, " +
                    "items.item_name as item_name, items.item_changed, " +
                    "invcitem.invcitem_price as outprice, invcitem_linenumber, " +
                    "items.item_num, units.unit_name, items.item_is_service, invcitem_total " +
                    "from invcitem left outer join items on items._id = invcitem_item_id " +
                    "left outer join units on units._id = items.item_unit_id where invcitem_invoice_id = " +
                    String.valueOf(invoice_id) + " order by invcitem_linenumber";

            // Clears the cache held by BarList.database before the scan below adds each line's
            // quantity to this instance's quantityCache; two lines for the same item are summed.
            BarList.database.quantityCache.clear();

            if (useInvoiceCache) {
                c = rawQueryFirst(invcSql, null);

                if (c==null) return null;

                c.moveToFirst();
                while (!c.isAfterLast()) {

                    addToQuantityCache(
                            c.getLong(c.getColumnIndex("invcitem_item_id")),
                            c.getDouble(c.getColumnIndex("num"))
                    );

                    c.moveToNext();
                }

                // Rewinds after the scan so the caller receives the cursor on its first row.
                c.moveToFirst();
            } else {
                c = rawQueryFirst(invcSql, null);
            }

            return c;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * Returns requiredField of the first row where filterField equals filterValue as a string, or
     * null when nothing matches, the database is closed or the query throws.
     */
    public String getFieldValue(String tableName, String filterField, String filterValue, String requiredField) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return null;

        String value = null;
        try {
            Cursor c = rawQueryFirst(
                    String.format("select %s from %s where %s = ?", requiredField, tableName, filterField), new String[]{filterValue});

            if (c != null) {
                value = c.getString(c.getColumnIndex(requiredField));
                c.close();
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return value;
    }


    /**
     * Runs the SQL kept in the groups_query string resource; unlike most methods it does not try
     * to reopen a closed database, and the returned cursor is not positioned.
     */
    public Cursor queryGroups(Context context) {

        if (db == null) return null;
        String sql = context.getString(R.string.groups_query);
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
        } catch (SQLException e) {
            System.out.println("Database error: " + e.getMessage());
            return null;
        }

        return c;
    }


    /**
     * Builds ItemRow objects from queryItems, reading columns by position in that query's select
     * order (0 _id, 1 name, 2 price, 3 stock, 4 unit, 5 code, 6 service flag, 7 art, 8 vendor, 9
     * country). The name filter is a case-insensitive substring test done in Java, so a filter of
     * "milk" keeps a row named "Skim Milk". Returns null when the query fails.
     */
    public List<ItemRow> listItems(String filter, long group_id, int ordering, String name) {

        List<ItemRow> list = new ArrayList<ItemRow>();
        ItemRow item;
        boolean filterByName;

        Cursor c = queryItems(filter, group_id, ordering);

        if (c == null) return null;

        // The return value is not checked; on an empty cursor isAfterLast is already true and the
        // loop does not run.
        c.moveToFirst();


        filterByName = name != null && name.length() > 0;


        while (!c.isAfterLast()) {

            String curName;

            if (filterByName) {
                curName = c.getString(1);

                // Rows with a null name are skipped whenever a name filter is active.
                if (curName == null || !curName.toUpperCase().contains(name.toUpperCase())) {
                    c.moveToNext();
                    continue;
                }
            }


            item = new ItemRow(
                    c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3), c.getString(4),
                    c.getString(5), c.getInt(6) == 1, c.getString(7), c.getString(8), c.getString(9), c.getInt(c.getColumnIndex("item_mark")));
            list.add(item);
            c.moveToNext();
        }

        c.close();

        return list;
    }

    /**
     * filter is inserted verbatim as an SQL condition and group_id > 0 adds a group test joined
     * with "and". For example filter "item_price > 10" with group 5 and ordering 0 gives "where
     * item_price > 10 and  item_group_id = 5 order by lower(item_name);". Ordering 1 sorts by
     * code, 2 by price, 3 by stock and any other value by name.
     */
    public Cursor queryItems(String filter, long group_id, int ordering) {
        String sql = "select items._id as _id, item_name, item_price, item_num, unit_name," +
                "item_code, item_is_service, item_art, vendor_name, country_name, item_price_vendor, item_mark " +
                "from items left outer join units on units._id = items.item_unit_id " +
                "left outer join countries on countries._id = items.item_country_id " +
                "left outer join vendors on vendors._id = items.item_vendor_id ";
        Cursor c;

        if ((filter != null && filter.length() > 0) || group_id > 0) {
            sql += "where ";
            if (filter != null && filter.length() > 0) {
                sql += filter;
                if (group_id > 0) sql += " and ";
            }
            if (group_id > 0) sql += " item_group_id = " + String.valueOf(group_id);
        }
        if (ordering == 1)
            sql += " order by lower(item_code);";
        else if (ordering == 2)
            sql += " order by coalesce(item_price,0);";
        else if (ordering == 3)
            sql += " order by coalesce(item_num,0);";
        else
            sql += " order by lower(item_name);";

        try {
            c = db.rawQuery(sql, null);
        } catch (SQLException e) {
            System.out.println("Database error: " + e.getMessage());
            return null;
        }

        if (c == null) System.out.println("Cursor Null!");

        return c;

    }

    /**
     * Issues the next number of counter id: it returns prefix + cnt + suffix and stores cnt + 1,
     * so with prefix "A", cnt 7 and no suffix it returns "A7" and leaves 8. A missing counter row
     * is created with cnt 2 and the call returns "1" without any prefix or suffix. Returns null on
     * SQLException.
     */
    public String nextNumber(int id) {

        try {
            Cursor c;
            String num;
            String prefix;
            String suffix;
            int cnt;

            c = db.rawQuery("select * from nums where _id = " + String.valueOf(id), null);

            if (c != null && c.moveToFirst()) {

                cnt = c.getInt(c.getColumnIndex("cnt"));
                prefix = !c.isNull(c.getColumnIndex("prefix")) ? c.getString(c.getColumnIndex("prefix")) : "";
                suffix = !c.isNull(c.getColumnIndex("suffix")) ? c.getString(c.getColumnIndex("suffix")) : "";
                // Post-increment: the current count goes into the number and the incremented value
                // is what gets saved.
                num = prefix + (cnt++) + suffix;
                ContentValues values = new ContentValues();
                values.put("cnt", cnt);
                db.update("nums", values, "_id = ?",
                        new String[]{String.valueOf(id)});


                return num;
            } else {

                ContentValues values = new ContentValues();
                values.put("cnt", 2);
                values.put("_id", id);

                db.insert("nums", null, values);

                return "1";

            }
        } catch (SQLException e) {
            System.out.println("Database error: " + e.getMessage());
            return null;
        }
    }


    /**
     * Sums invcitem_total over the invoice's lines; returns 0 when db is null, cannot be opened,
     * or the query throws.
     */
    public double sumInvoiceTotal(long invoice_id) {

        if (db == null) return 0;
        if (!db.isOpen()) openDatabase();
        if (!db.isOpen()) return 0;

        double total = 0;
        try {
            Cursor c = rawQueryFirst("select sum(invcitem_total) from invcitem where invcitem_invoice_id = ?", new String[]{
                    String.valueOf(invoice_id)});

            if (c != null && c.moveToFirst()) {
                total = c.getDouble(0);
                c.close();
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return total;
    }

    /**
     * Inserts a one-column row and returns its new _id, or -1 when insert reports a failure or
     * throws.
     */
    public long insertRow(String table, String field, String value) {
        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        long id;
        ContentValues args = new ContentValues();
        args.put(field, value);
        try {
            id = db.insert(table, null, args);
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            return -1;
        }
        return (int) id;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void prepareForApi14() {
    }

    /**
     * Returns true at once when already open; otherwise getWritableDatabase may run onCreate or
     * onUpgrade before returning. On failure it shows a toast and logs only when a context is
     * available, and returns false.
     */
    public boolean openDatabase() {
        if(db != null && db.isOpen()) return true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                prepareForApi14();
            }
            db = getWritableDatabase();
        } catch (Exception e) {
            if (context != null) {
                e.printStackTrace();
                Toast.makeText(context, "Error open database: " + e.getMessage(), Toast.LENGTH_LONG).show();
                Log.d(context.getPackageName(), "Error open database: " + e.getMessage());
            }
            return false;
        }
        if (db == null) return false;
        // Foreign-key enforcement is per connection in SQLite, so it is switched on here as well
        // as in onOpen.
        db.execSQL("PRAGMA foreign_keys=on");

        return db.isOpen();
    }

    /**
     * Runs a bundled SQL script statement by statement: it reads the asset as UTF-8, drops lines
     * that start with "--", splits on ";", rewrites SERIAL and BIGSERIAL primary keys into SQLite
     * autoincrement keys and skips ALTER SEQUENCE statements. A failing statement is printed and
     * the rest still run, so true means the file was read, not that every statement succeeded;
     * false is returned only for file errors.
     */
    public boolean runSqlAsset(Context context, String assetName, SQLiteDatabase db) {
        try {
            InputStream is = context.getAssets().open(assetName);
            if (is == null) return false;

            StringBuilder sb = new StringBuilder();
            String line = "";
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    // Only lines with "--" at the very start are dropped; a comment after code or
                    // after leading spaces stays in the text.
                    if (line.startsWith("--")) continue;
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }

            String script = sb.toString();

            String[] statements = script.split(";");

            if (statements.length < 1) return false;
            for (String sql : statements) {

                sql = sql.trim();

                if (sql.isEmpty()) continue;

                sql += ";";

                // For example "_id SERIAL NOT NULL PRIMARY KEY" becomes "_id INTEGER NOT NULL
                // PRIMARY KEY AUTOINCREMENT", which SQLite accepts.
                sql = sql.replace("_id SERIAL NOT NULL PRIMARY KEY", "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
                sql = sql.replace("_id BIGSERIAL NOT NULL PRIMARY KEY", "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");

                if (sql.startsWith("ALTER SEQUENCE")) continue;

                try {
                    db.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Error with query: " + sql);
                }
            }

            return true;

        } catch (FileNotFoundException e) {
            TextInputDialog.showInfo(this.context, "Error", e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            TextInputDialog.showInfo(this.context, "Error", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Wraps a plain add in a DiscountBatch with the requested amount as pendingQty and qty 0, lets
     * applyDiscounts run on it, then stores it through addInvoiceLine.
     */
    public long addItemToInvoice(long invoiceId, long itemId, double qty) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        DiscountBatch invoiceItem = new DiscountBatch();

        invoiceItem.invoiceId = invoiceId;
        invoiceItem.itemId = itemId;
        invoiceItem.pendingQty = qty;
        invoiceItem.qty = 0;
        invoiceItem.applyDiscounts();

        return addInvoiceLine(invoiceItem);
    }

    /**
     * Stores one invoice line in one of three ways: updates the row named by rowId, inserts a new
     * row when duplicate items are allowed or the item is not yet on the invoice, or merges into
     * the item's existing line. Returns the line id, or -1 when the item is not found, the
     * database is closed or the update fails.
     */
    public long addInvoiceLine(DiscountBatch invoiceItem) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;
        long lineId = -1;

        ItemRecord item = new ItemRecord(invoiceItem.invoiceId, invoiceItem.itemId);

        if (item.found == false) return -1;

        // Read with a null context and a default of false, so the merge branch is taken unless the
        // "duplicateItems" preference is set.
        boolean duplicateItems = DateAndRoundingUtils.getBooleanPref(null, "duplicateItems", false);

        if (invoiceItem.rowId > 0) {
            if (invoiceItem.update()) {
                lineId = invoiceItem.rowId;
            }
            // The cache gets the change, not the new total: with no pending amount, a stored
            // quantity of 3 edited to 5 adds 2.
            addToQuantityCache(invoiceItem.itemId, invoiceItem.pendingQty != 0 ? invoiceItem.pendingQty : invoiceItem.qty - item.invcQty);
        }

        else if (duplicateItems || !item.inInvoice) {
            lineId = invoiceItem.insert();
            // A new line adds its full quantity, qty plus pendingQty, to the cache.
            addToQuantityCache(invoiceItem.itemId, invoiceItem.qty + invoiceItem.pendingQty);
        } else {

            // merge into the existing invoice line
            invoiceItem.qty += item.invcQty;
            invoiceItem.loadById(invoiceItem.rowId = item.lineId);
            invoiceItem.setAmountByMode(invoiceItem.qty, 0);
            if (invoiceItem.update()) {
                lineId = invoiceItem.rowId;
            }
            addToQuantityCache(invoiceItem.itemId, invoiceItem.pendingQty);
        }

        return lineId;
    }

    /**
     * Deletes by line _id only and returns true whenever the database is open, whether or not a
     * row matched; quantityCache is not adjusted.
     */
    public boolean deleteInvoiceLine(long invoiceId, long lineId) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return false;
        db.delete("invcitem", "_id = ?", new String[]{String.valueOf(lineId)});

        return true;
    }

    /**
     * Deletes every line of the invoice; the id is concatenated into the SQL.
     */
    public void deleteInvoiceLines(long invoiceId) {
        if (db == null) return;
        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return;
        String sql = "delete from invcitem where invcitem_invoice_id = " + String.valueOf(invoiceId);
        db.execSQL(sql);
    }

    /**
     * Removes items that no invoice line references, together with their barcodes, then groups and
     * vendors that no remaining item references. Barcodes go first because their subquery needs
     * the items rows to still exist, and groups and vendors come last so they include those left
     * empty by the item deletion.
     */
    public void deleteOrphans() {
        if (db == null) return;
        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return;

        try {
            db.execSQL("delete from barcodes where item_id in (select items._id from items left join invcitem on invcitem_item_id = items._id where invcitem_item_id is null)");
            db.execSQL("delete from items where _id in (select items._id from items left join invcitem on invcitem_item_id = items._id where invcitem_item_id is null)");
            db.execSQL("delete from groups where groups._id in (select groups._id from groups left join items on items.item_group_id = groups._id where items.item_group_id is null)");
            db.execSQL("delete from vendors where vendors._id in (select vendors._id from vendors left join items on items.item_vendor_id = vendors._id where items.item_vendor_id is null)");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * Removes the item's barcodes and the item in one transaction, so either both deletes apply or
     * neither does; returns false when either throws.
     */
    public boolean deleteItem(long id) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return false;

        db.beginTransaction();
        try {
            db.delete("barcodes", "item_id = ?", new String[]{String.valueOf(id)});
            db.delete("items", "_id = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    public boolean deleteBarcode(String code) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return false;

        // Every barcodes row with this code is removed; the result is true whenever the database
        // is open.
        db.delete("barcodes", "code = ?", new String[]{code});

        return true;
    }


    /**
     * Upserts an item: an existing row is matched by item code, then by any of the barcodes, and
     * is updated; otherwise a new row is inserted. Unit and group names are resolved to ids,
     * creating them when missing, and each barcode is then passed to saveBarcode. Returns the item
     * id, or -1 on failure.
     */
    public long saveItem
            (String[] barcodes, String itemCode, String itemName, double price, double balance, String unit, String group, int changed, double item_vat) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        long pos = 0;
        ContentValues values;

        long id = findItemId(itemCode, null);
        if (id < 0 && barcodes != null) {
            id = findItemIdByCodes(barcodes);
        }

        try {
            values = new ContentValues();
            values.put("item_name", itemName);
            values.put("item_price", price);
            values.put("item_num", balance);
            values.put("item_code", itemCode);
            values.put("item_vat", item_vat);

            if (unit != null && unit.length() > 0)
                values.put("item_unit_id", getOrInsertUnit(unit));

            if (group != null && group.length() > 0)
                values.put("item_group_id", getOrInsertGroup(group));
            values.put("item_changed", changed);

            if (id >= 0) {
                db.update("items", values, "_id = ?",
                        new String[]{String.valueOf(id)});
                pos = id;
            } else {
                pos = (int) db.insert("items", null, values);
            }

            // A failed insert returns before any barcode is saved.
            if (pos == -1) return pos;

            // insert barcodes
            if (barcodes != null) {
                for (String barcode : barcodes) {
                    saveBarcode(barcode, pos, false);
                }
            }

            return pos;

        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            return -1;
        }

    }


    /**
     * Parses one tab-separated line: code, name, then optional price, stock, unit, group and VAT,
     * and every field from the eighth on is a barcode. For example "A1\tTea\t2.5\t10" saves code
     * A1 with price 2.5, stock 10, the default unit, no group and the default VAT. Returns false
     * only when there are fewer than two fields; parse errors and the outcome of saveItem still
     * yield true.
     */
    public boolean importItemLine(String line) {

        System.out.println(line);
        // parse string and insert into database
        try {
            String[] fields = line.split("\t");

            if (fields == null) return false;
            if (fields.length < 2) {
                System.out.println("length < 2");
                return false;
            }


            String code = fields[0];
            String name = fields[1];
            double price = fields.length > 2 ? Double.valueOf(fields[2]) : 0;
            double num = fields.length > 3 ? Double.valueOf(fields[3]) : 0;
            String unit = fields.length > 4 ? fields[4] : "шт";
            String group = fields.length > 5 ? fields[5] : "";
            double vat = fields.length > 6 ? Double.valueOf(fields[6]) : DbUtils.getFloatNumber(6);
            int barcodeCount = 0, k = 0;
            String[] barcodes;

            // With nine fields, indexes 7 and 8 become the two barcodes.
            if (fields.length > 7) barcodeCount = fields.length - 7;

            barcodes = new String[barcodeCount];

            for (k = 0; k < barcodeCount; k++) barcodes[k] = fields[k + 7];

            saveItem(barcodes, code, name, price, num, unit, group, 0, vat);

        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            return true;
        }

        return true;

    }


    /**
     * Generic find-or-create: an empty value returns 0, an existing row's _id is returned as is,
     * and a missing one is inserted with valueField set to value and idField set to extraId.
     * Returns -1 when the database is closed or the insert throws.
     */
    public long getOrInsertId
            (String tableName, String value, int extraId, String valueField, String selectionField, String idField) {
        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        if (value.length() == 0) return 0;

        long id = findIdByField(tableName, valueField, value);

        if (id == -1) {
            ContentValues args = new ContentValues();
            args.put(valueField, value);
            args.put(idField, extraId);
            try {
                id = (int) db.insert(tableName, null, args);
            } catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
                return -1;
            }
        }

        return id;
    }

    /**
     * Same find-or-create pattern for units; an empty name gives 0 rather than a row id, so
     * callers can tell "no unit" apart from the -1 failure.
     */
    public long getOrInsertUnit(String value) {
        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        if (value.length() == 0) return 0;

        long id = findIdByField("units", "unit_name", value);

        if (id == -1) {
            id = insertRow("units", "unit_name", value);
        }

        return id;
    }

    /**
     * Find-or-create for groups by group_name; 0 for an empty name.
     */
    public long getOrInsertGroup(String value) {
        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        if (value.length() == 0) return 0;

        long id = findIdByField("groups", "group_name", value);
        if (id == -1) {
            id = insertRow("groups", "group_name", value);
        }

        return id;
    }

    /**
     * Find-or-create for countries by country_name; 0 for an empty name.
     */
    public long getOrInsertCountry(String value) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        if (value.length() == 0) return 0;

        long id = findIdByField("countries", "country_name", value);
        if (id == -1) {
            id = insertRow("countries", "country_name", value);
        }

        return id;
    }


    /**
     * Find-or-create for vendors by vendor_name; 0 for an empty name.
     */
    public long getOrInsertVendor(String value) {

        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return -1;

        if (value.length() == 0) return 0;

        long id = findIdByField("vendors", "vendor_name", value);
        if (id == -1) {
            id = insertRow("vendors", "vendor_name", value);
        }

        return id;
    }

    /**
     * Adds (fromSupplier) or subtracts each item's summed line quantity on this invoice to or from
     * its stock, touching only items that have lines, then sets the invoice's inv_accept to state.
     * For example stock 10 with lines of 3 and 2 becomes 5 for a sale and 15 for a supplier
     * delivery. Both statements share one transaction, so an error leaves neither applied.
     */
    public void updateStock(long invoiceId, boolean fromSupplier, int state) {

        String stockSql = String.format("update items set item_num = coalesce(item_num,0) %s (select sum(invcitem.invcitem_qty) from invcitem where invcitem.invcitem_item_id = items._id and invcitem.invcitem_invoice_id = %d)" +
                "where exists (select * from invcitem where invcitem.invcitem_item_id = items._id and invcitem.invcitem_invoice_id = %d)", (fromSupplier ? "+" : "-"), invoiceId, invoiceId);
        String acceptSql = String.format("update invoices set inv_accept = %d where _id = %d", state, invoiceId);

        db.beginTransaction();

        try {
            db.execSQL(stockSql);
            db.execSQL(acceptSql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param dbo The database.
     */
    @Override
    public void onCreate(SQLiteDatabase dbo) {

        // Set first because onCreate runs inside getWritableDatabase, before openDatabase has
        // stored the handle.
        this.db = dbo;

        try {
            runSqlAsset(context, "create_base_sql.sql", db);
            runSqlAsset(context, "create_base_pasp.sql", db);
            runSqlAsset(context, "create_base_pays.sql", db);
            runSqlAsset(context, "create_base_agreement.sql", db);
            // The base schema scripts run before the resource-named script and the form, country
            // and unit imports that follow.
            runSqlAsset(context, context.getString(R.string.asset_sql_file), db);
            DateAndRoundingUtils.importForms(context, context.getString(R.string.asset_forms_file), true, false, false, null);
            DateAndRoundingUtils.importForms(context, context.getString(R.string.asset_forms_file2), true, false, false, null);
            DbUtils.saveNumber(5, 3.0);
            DbUtils.saveNumber(6, 0.0);
            DateAndRoundingUtils.importCountries(context, context.getString(R.string.xml_country_file), true);
            DateAndRoundingUtils.importUnits(context, context.getString(R.string.xml_units_file), true);

        } catch (Exception ex) {
            ex.printStackTrace();
            TextInputDialog.showInfo(context, "Error", ex.getMessage());
        }
    }

    /**
     * Runs on every open, so foreign keys are enforced even for connections not opened through
     * openDatabase.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys=on");
    }

    /**
     * Called when the database needs to be upgraded. The implementation should use this method to
     * drop tables, add tables, or do anything else it needs to upgrade to the new schema version.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Without any context the resources and assets cannot be read, so the upgrade is skipped
        // entirely.
        if (context == null) context = MainActivity.applicationContext;
        if (context == null) return;

        System.out.println("oldVersion=" + oldVersion);
        System.out.println("newVersion=" + newVersion);

        // The steps are cumulative: each block applies to every older version, so a version 1
        // database runs all of them in order, while the first block runs only for exactly version
        // 1.
        if (newVersion > oldVersion) {
            if (oldVersion == 1) {
                db.execSQL(context.getString(R.string.create_base13));
            }

            if (oldVersion <= 2) {
                db.execSQL(context.getString(R.string.add_data1));
                db.execSQL(context.getString(R.string.add_data2));
                db.execSQL(context.getString(R.string.add_data3));
                db.execSQL(context.getString(R.string.add_data4));
                db.execSQL(context.getString(R.string.create_convert));
                db.execSQL(context.getString(R.string.add_conv_data01));
                db.execSQL(context.getString(R.string.add_conv_data02));
                db.execSQL(context.getString(R.string.add_conv_data03));
                db.execSQL(context.getString(R.string.add_conv_data04));
                db.execSQL(context.getString(R.string.add_conv_data05));
                db.execSQL(context.getString(R.string.add_conv_data06));
                db.execSQL(context.getString(R.string.add_conv_data07));
                db.execSQL(context.getString(R.string.add_conv_data08));
                db.execSQL(context.getString(R.string.add_conv_data09));
                db.execSQL(context.getString(R.string.alter_base01));

            }

            if (oldVersion <= 3) {
                db.execSQL(context.getString(R.string.create_base7b));
                db.execSQL(context.getString(R.string.add_pay1));
                db.execSQL(context.getString(R.string.add_pay2));
                db.execSQL(context.getString(R.string.add_pay3));
                db.execSQL(context.getString(R.string.add_pay4));
                db.execSQL(context.getString(R.string.add_pay5));
                db.execSQL(context.getString(R.string.alter_base02));
            }

            if (oldVersion <= 4) {
                db.execSQL(context.getString(R.string.create_invoice_params));
                db.execSQL(context.getString(R.string.create_item_params));
                db.execSQL(context.getString(R.string.create_account_params));
                db.execSQL(context.getString(R.string.create_user_groups));
                db.execSQL(context.getString(R.string.create_users));
                db.execSQL(context.getString(R.string.add_user));
                db.execSQL(context.getString(R.string.alter_base03));
                db.execSQL(context.getString(R.string.alter_base04));
                db.execSQL(context.getString(R.string.alter_base05));
                db.execSQL(context.getString(R.string.alter_base06));
                db.execSQL(context.getString(R.string.alter_base07));
                db.execSQL(context.getString(R.string.alter_base08));

            }

            // Errors in this block and the next are swallowed, so a statement that fails still
            // lets the remaining upgrade steps run.
            if(oldVersion <= 6){
                try {
                    db.execSQL(context.getString(R.string.create_img_1));
                    db.execSQL(context.getString(R.string.create_img_2));
                    db.execSQL(context.getString(R.string.alter_base09));
                    db.execSQL(context.getString(R.string.alter_base10));
                    db.execSQL(context.getString(R.string.create_index1));
                    db.execSQL(context.getString(R.string.add_conv_data10));
                    db.execSQL(context.getString(R.string.add_conv_data11));
                    db.execSQL(context.getString(R.string.create_index2));
                } catch (Exception e) {
                }
            }

            if(oldVersion <= 7){
                try {
                    db.execSQL(context.getString(R.string.alter_base11));
                } catch (Exception e) {
                }
            }

            // Databases at version 8 or older get the lite update and the same pasp, pays and
            // agreement scripts that onCreate runs.
            if(oldVersion <= 8 && newVersion > 8){
                runSqlAsset(context,"update1lite.sql", db);
                runSqlAsset(context,"create_base_pasp.sql", db);
                runSqlAsset(context,"create_base_pays.sql", db);
                runSqlAsset(context, "create_base_agreement.sql", db);
            }

            // update9.sql up to the new version's script, starting after the old version
            int i;
            // The scripts start at update9.sql for any database at version 8 or below; old 8 to
            // new 20 runs update9 through update20, and old 15 runs update16 through update20.
            if (oldVersion <= 8) i = 8; else i = oldVersion;

            while (i < newVersion) {
                runSqlAsset(context,"update" + String.valueOf(i + 1) + ".sql", db);
                i++;
            }
        }

    }

    /**
     * Adds quantity to the item's running total, starting a new entry when there is none; adding 2
     * and then -0.5 for one item leaves 1.5.
     */
    public void addToQuantityCache(long itemId, double quantity) {

        if (quantityCache.containsKey(itemId)) {
            Double amount = quantityCache.get(itemId);
            if (amount != null) amount += quantity;
            else amount = quantity;
            quantityCache.put(itemId, amount);
        } else {
            quantityCache.put(itemId, quantity);
        }
    }

    /**
     * Links a code to an item, using an items lookup to decide: a code already on another item's
     * barcode is reassigned by update, and a code that matches nothing, is known only as a
     * barcode, or matched only after the weight mask gets a new row. A code that equals an
     * existing item_code writes nothing and returns false, as does a thrown error.
     */
    public boolean saveBarcode(String code, long item_id, boolean isPack) {
        if (db.isOpen() == false) openDatabase();
        if (db.isOpen() == false) return false;

        ContentValues values = new ContentValues();

        values.put("code", code);
        values.put("item_id", item_id);
        if (isPack)
            values.put("is_pack", 1);

        try {

            ItemRecord item = loadItem(-1, code);

            if (item.found && item.foundByBarcode && item.id != item_id) {
                db.update("barcodes", values, "code = ?", new String[]{code});
                return true;
            }

            if (!item.found || item.foundByBarcode || item.parsed) {
                db.insert("barcodes", null, values);
                return true;
            }

        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
        return false;

    }


}
