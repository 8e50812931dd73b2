/*
 * Starts MainActivity under Robolectric to build or upgrade the orders database, then checks its
 * tables, seed rows, and the OrdersDatabase and DbUtils calls made on it. BarList.database holds
 * the open OrdersDatabase and MainActivity keeps purchase and base-name state in statics, so setUp
 * and tearDown close the database and clear that state between tests. New bases are checked
 * against SCHEMA. Upgraded ones are built as a version-1 base, made current through preferences,
 * and compared column by column with a base built from the creation scripts. Other tests cover
 * number formatting, the unpaid document limit, refused item deletes and quantity merging on
 * document lines.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The orders database as the program creates, upgrades and uses it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Tables and the columns that the program reads or writes. */
    private static final String[] SCHEMA = {
            "nums:_id,cnt,prefix,suffix", "units:_id,unit_name,unit_code", "groups:_id,group_name",
            "vendors:_id,vendor_name", "countries:_id,country_name,country_code", "status:_id,status_name",
            "paytypes:_id,paytypes_name", "account_types:_id,type_name,parent_id",
            "accounts:_id,account_name,account_code,account_type,account_address,account_phone,account_discount,"
                    + "account_discount_price,account_no_vat,account_fullname,account_legaladdress,account_inn,"
                    + "account_kpp,account_okpo,account_ogrn,account_email,account_bank,account_bankcity,account_bik,"
                    + "account_accnum,account_corrnum,account_swift,account_iban,account_contract,account_www,"
                    + "account_fax,account_person,account_person1,account_person2,account_note,account_description",
            "items:_id,item_code,item_name,item_price,item_num,item_unit_id,item_group_id,item_num_in_pack,item_vat,"
                    + "item_is_service,item_art,item_note,item_vendor_id,item_vendor_code,item_country_id,item_gtd,"
                    + "item_description,item_weight,item_expiry,item_price_vendor,item_price_discount,item_nodiscount,"
                    + "item_price_partner,item_price_megapartner,item_max_discount,item_changed,item_mark,item_min,"
                    + "item_options,item_cost",
            "barcodes:code,item_id,is_pack",
            "invoices:_id,inv_type,inv_num,inv_date,inv_ship_date,inv_partner_id,inv_org_id,inv_store_id,"
                    + "inv_pay_type,inv_status_id,inv_discount,inv_accept,inv_active,inv_changed,inv_uuid,inv_note,"
                    + "inv_description,inv_reserve",
            "invcitem:_id,invcitem_invoice_id,invcitem_item_id,invcitem_linenumber,invcitem_qty,invcitem_price,"
                    + "invcitem_price_novat,invcitem_total_novat,invcitem_vat,invcitem_total_vat,invcitem_total,"
                    + "invcitem_cost,invcitem_isout,invcitem_note",
            "image:_id,image_item_id,image_image", "qty_store:_id,qty_item_id,qty_store_id,qty_qty,qty_reserve",
            "docs1:_id,doc_name,doc_type,doc_form,doc_note,doc_outname,doc_editor,doc_options"};

    @Before
    public void setUp() {
        // A database left open by an earlier test in the same process is closed, and
        // currentBaseName is cleared, so each start opens its base anew.
        closeDatabase();
        MainActivity.purchaseLevel = null;
        MainActivity.currentBaseName = null;
        // a device always has one; the licence code reads it
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d04e7b68");
    }

    @After
    public void tearDown() {
        closeDatabase();
        MainActivity.purchaseLevel = null;
    }

    private static void closeDatabase() {
        if (BarList.database != null)
            BarList.database.close();
        // The field is set to null after closing, so calling closeDatabase twice does nothing more
        // and no later code reaches a closed handle.
        BarList.database = null;
    }

    private static SQLiteDatabase db() {
        return BarList.database.db;
    }

    private static long count(String sql, String... args) {
        // Reads the first column of the first row as a long. Callers use it for count(*) queries
        // and for one value of one row by id.
        Cursor c = db().rawQuery(sql, args);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    private static Set<String> columns(SQLiteDatabase d, String table) {
        Set<String> res = new HashSet<>();
        // table_info returns one row per column. Only the name is kept, so types and constraints
        // are not compared.
        Cursor c = d.rawQuery("pragma table_info(" + table + ")", null);
        while (c.moveToNext())
            res.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return res;
    }

    /** Starts the program as the launcher does and waits for the list imports of a new database. */
    private MainActivity startProgram() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list imports finish in the background. The main looper is idled every 50 ms until
        // units holds its 12 imported rows, for at most 200 rounds (about 10 seconds), and a final
        // idle runs what the import posted back.
        for (int i = 0; i < 200 && count("select count(*) from units") < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static double num(int id) {
        // Reads the nums counter with this _id as a number.
        return DbUtils.getFloatNumber(id);
    }

    @Test
    public void programStartCreatesSchemaAndSeeds() throws Exception {
        startProgram();
        assertTrue(ctx.getDatabasePath("orders.base").exists());
        // 20 is the version a new base gets; the upgrade tests expect the same version.
        assertEquals(20, db().getVersion());
        for (String t : SCHEMA) {
            String[] p = t.split(":");
            Set<String> have = columns(db(), p[0]);
            // The table.column text is the failure message, so it names any missing column.
            for (String col : p[1].split(","))
                assertTrue(p[0] + "." + col, have.contains(col));
        }
        // the foreign keys that refuse deleting goods still in use
        Cursor fk = db().rawQuery("select \"table\", \"from\" from pragma_foreign_key_list('invcitem')", null);
        Set<String> refs = new HashSet<>();
        while (fk.moveToNext())
            refs.add(fk.getString(0) + "." + fk.getString(1));
        fk.close();
        assertTrue(refs.toString(), refs.contains("items.invcitem_item_id"));
        assertEquals(1, count("select count(*) from pragma_foreign_key_list('barcodes') where \"table\" = 'items'"));

        // counters and settings, the own organisation that nums 5 names
        assertEquals(3, num(5), 0);
        assertEquals(0, num(6), 0);
        // Entry 12 already exists, so its stored 99.99 is returned instead of the 1 passed in.
        assertEquals(99.99, DbUtils.getNumberOrInsert(12, 1), 0.001);
        assertEquals("1", BarList.database.nextNumber(1));
        // Consecutive calls return 1 and then 2, so counter 1 is advanced on each call.
        assertEquals("2", BarList.database.nextNumber(1));
        // num(5) is 3, the _id of the own organisation's account.
        assertEquals("My company", DbUtils.getStringField("accounts", (long) num(5), "account_name"));
        assertTrue(count("select count(*) from status") >= 3);
        assertTrue(count("select count(*) from paytypes") >= 3);
        assertEquals(3, count("select count(*) from account_types"));
        // the country and unit lists are imported; nums 25 (default unit) is the first unit
        assertEquals(12, count("select count(*) from countries"));
        assertEquals(12, count("select count(*) from units where unit_code <> ''"));
        assertEquals("pcs", DbUtils.getStringField("units", (long) num(25), "unit_name"));

        // a document created as BarList does takes its number and organisation from nums
        MainActivity.purchaseLevel = 0;
        // purchaseLevel is set to 0 before documents are created, as in the later tests that
        // create them.
        long inv = DbUtils.createInvoice(1, 3, null, null);
        assertTrue(inv > 0);
        assertEquals("1", DbUtils.getStringField("invoices", inv, "inv_num"));
        assertEquals(3, (int) DbUtils.getIntField("invoices", inv, "inv_org_id"));
    }

    /** A base of the first version with a document line of Tea, made the current one. */
    private void firstVersionBase(String name) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(name), null);
        for (String sql : new String[]{
                "CREATE TABLE nums (_id INTEGER PRIMARY KEY, cnt NUMERIC)",
                "CREATE TABLE units (_id INTEGER PRIMARY KEY AUTOINCREMENT, unit_name TEXT)",
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT)",
                "CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_code TEXT, item_name TEXT,"
                        + " item_price NUMERIC, item_num NUMERIC, item_unit_id INTEGER, item_group_id INTEGER)",
                "CREATE TABLE barcodes (code TEXT, item_id INTEGER)",
                "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_code TEXT,"
                        + " account_address TEXT, account_phone TEXT)",
                "CREATE TABLE invoices (_id INTEGER PRIMARY KEY AUTOINCREMENT, inv_type INTEGER, inv_num TEXT,"
                        + " inv_date TEXT, inv_partner_id INTEGER, inv_accept INTEGER)",
                "CREATE TABLE invcitem (_id INTEGER PRIMARY KEY AUTOINCREMENT, invcitem_invoice_id INTEGER,"
                        + " invcitem_item_id INTEGER, invcitem_qty NUMERIC, invcitem_price NUMERIC, invcitem_total NUMERIC)",
                "INSERT INTO items (item_code, item_name, item_price, item_num) VALUES ('100', 'Tea', 5, 7)",
                "INSERT INTO invoices (inv_type, inv_num, inv_date, inv_accept) VALUES (1, '15', '2015-03-01', 0)",
                "INSERT INTO invcitem (invcitem_invoice_id, invcitem_item_id, invcitem_qty, invcitem_price,"
                        + " invcitem_total) VALUES (1, 1, 2, 5, 10)"})
            old.execSQL(sql);
        // Version 1 makes the program's open helper run every upgrade step from 1 upward.
        old.setVersion(1);
        old.close();
        // Names this base as the current one in the preferences the program reads at start.
        ctx.getSharedPreferences("Database", 0).edit().putString("CurrBaseName", name).commit();
    }

    /** The program's start upgrades the current base: the same schema as a new one, the old data kept. */
    private void startUpgradesToTheSameSchema() {
        // Unlike startProgram, this start does not wait for the list imports; only the upgrade is
        // checked.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(20, db().getVersion());
        // the same tables and columns as a new database built from the creation scripts
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        for (String a : new String[]{"create_base_sql.sql", "create_base_pasp.sql", "create_base_pays.sql",
                "create_base_agreement.sql"})
            assertTrue(BarList.database.runSqlAsset(ctx, a, fresh));
        Cursor t = fresh.rawQuery("select name from sqlite_master where type = 'table'"
                + " and name not like 'sqlite%' and name <> 'android_metadata'", null);
        int tables = 0;
        while (t.moveToNext()) {
            // Column-name sets are compared per table of the fresh schema, so any extra table in
            // the upgraded base is not checked.
            assertEquals(t.getString(0), columns(fresh, t.getString(0)), columns(db(), t.getString(0)));
            tables++;
        }
        t.close();
        assertTrue(tables >= 17);
        // old data is kept and read through the program's queries
        assertEquals(5, count("select count(*) from paytypes"));
        Cursor lines = BarList.database.loadInvoiceLines(1);
        // loadInvoiceLines returns the cursor already on its first row: the Tea line of 2 × 5 =
        // 10.
        assertEquals("Tea", lines.getString(lines.getColumnIndex("item_name")));
        assertEquals(10, lines.getDouble(lines.getColumnIndex("invcitem_total")), 0);
        lines.close();
        // loadItem(-1, "100") reaches Tea by its code, and the stock of 7 written in version 1
        // survives.
        assertEquals(7, BarList.database.loadItem(-1, "100").stock, 0);
    }

    @Test
    public void olderDatabaseIsUpgradedToTheSameSchema() throws Exception {
        firstVersionBase("old.base");
        startUpgradesToTheSameSchema();
    }

    @Test
    public void databaseOfVersion9IsUpgradedByTheLaterUpdateScripts() throws Exception {
        firstVersionBase("old9.base");
        // DB_VERSION is static, so setting it to 9 makes the helper upgrade only from 1 to 9. The
        // finally block restores 20 even if opening fails, so later code sees 20.
        OrdersDatabase.DB_VERSION = 9;
        try {
            new OrdersDatabase(ctx, "old9.base").getWritableDatabase().close();
        } finally {
            OrdersDatabase.DB_VERSION = 20;
        }
        // The program's start then runs the remaining steps from 9 to 20.
        startUpgradesToTheSameSchema();
    }

    @Test
    public void wholeNumbersFormatAndReadBack() {
        for (double v : new double[]{10, 1234567, -3, 2.5, 0.125, 99.99}) {
            String s = DateAndRoundingUtils.formatNumber(v);
            // Each value must parse back exactly; the formatted text is the failure message.
            assertEquals(s, v, Double.valueOf(s), 0);
        }
        // Zero formats as an empty string, so it cannot round-trip and is checked on its own.
        assertEquals("", DateAndRoundingUtils.formatNumber(0));
        // formatDouble gives two decimals in the default locale, so the expected text is built
        // with String.format as well.
        assertEquals(String.format("%.2f", 10.0), DateAndRoundingUtils.formatDouble(10));
        // Day.month.year input becomes year-month-day, and ISO input is returned unchanged.
        assertEquals("2023-12-25", DateAndRoundingUtils.normalizeDate("25.12.2023"));
        assertEquals("2023-12-25", DateAndRoundingUtils.normalizeDate("2023-12-25"));
        String words = DateAndRoundingUtils.formatDateDefault("2023-12-25");
        assertTrue(words, words.startsWith("25 ") && words.endsWith(" 2023"));
    }

    @Test
    public void neverActivatedInstallIsNotPro() throws Exception {
        startProgram();
        MainActivity.purchaseLevel = null;
        MainActivity.setProEnabled(false);
        final int[] level = {-1};
        DateAndRoundingUtils.checkPreview(ctx, new IntChangeListener() {
            @Override
            public void onValueChanged(int value) {
                level[0] = value;
            }
        });
        // For an install that was never activated, checkPreview reports level 0 to the listener
        // and leaves premium off.
        assertEquals(0, level[0]);
        assertFalse(MainActivity.premiumEnabled);
        assertNotEquals(Integer.valueOf(2), MainActivity.purchaseLevel);
        assertEquals(0, (int) MainActivity.getProLevel(ctx));
        // so the unpaid limit of 25 documents stays in force
        for (int i = 0; i < 26; i++)
            assertTrue(DbUtils.createInvoice(1, 3, null, null) > 0);
        // Once the limit is reached, createInvoice returns -2 instead of an id.
        assertEquals(-2, DbUtils.createInvoice(1, 3, null, null));
    }

    @Test
    public void itemInUseKeepsItsBarcodesWhenDeleteIsRefused() throws Exception {
        startProgram();
        OrdersDatabase d = BarList.database;
        // Fields are tab-separated. This line also carries a VAT of 20 and two barcodes, while the
        // B2 line has only code, name and price.
        assertTrue(d.importItemLine("A1\tTea\t10\t5\tpcs\tDrinks\t20\t4600000000017\t4600000000024"));
        assertTrue(d.importItemLine("B2\tCup\t3"));
        long tea = d.findItemId("4600000000024", null);
        long cup = d.findItemId("B2", null);
        // the VAT column of the import is kept; without one the default VAT (nums 6) applies
        assertEquals(20, DbUtils.getDoubleField("items", tea, "item_vat"), 0);
        assertEquals(0, DbUtils.getDoubleField("items", cup, "item_vat"), 0);
        // Gives Cup its own barcode, so deleting Cup has a barcode to remove.
        d.saveBarcode("4600000000031", cup, false);

        MainActivity.purchaseLevel = 0;
        long inv = DbUtils.createInvoice(1, 3, null, null);
        assertTrue(d.addItemToInvoice(inv, tea, 1) > 0);
        // Tea is on a document line, so deleteItem refuses it and leaves both its barcodes and
        // their lookup in place.
        assertFalse(d.deleteItem(tea));
        assertEquals(2, count("select count(*) from barcodes where item_id = ?", String.valueOf(tea)));
        assertEquals(tea, d.findItemId("4600000000017", null));

        // Cup is on no document, so it is deleted together with its barcode and can no longer be
        // found by code.
        assertTrue(d.deleteItem(cup));
        assertEquals(0, count("select count(*) from barcodes where item_id = ?", String.valueOf(cup)));
        assertEquals(-1, d.findItemId("B2", null));
    }

    @Test
    public void selectedQuantityFollowsMergesAndEdits() throws Exception {
        startProgram();
        OrdersDatabase d = BarList.database;
        d.importItemLine("A1\tTea\t10\t50");
        long tea = d.findItemId("A1", null);
        MainActivity.purchaseLevel = 0;
        long inv = DbUtils.createInvoice(1, 3, null, null);
        d.loadInvoiceLines(inv);

        long line = d.addItemToInvoice(inv, tea, 2);
        // Adding the same item again merges into the existing line: same _id, quantity 2 + 3 = 5,
        // and quantityCache follows.
        assertEquals(line, d.addItemToInvoice(inv, tea, 3));
        assertEquals(5, count("select invcitem_qty from invcitem where _id = ?", String.valueOf(line)));
        assertEquals(5, d.quantityCache.get(tea), 0);

        DiscountBatch edit = new DiscountBatch();
        assertTrue(edit.loadById(line));
        // The line is loaded by _id and its quantity set to 4. Saving it through addInvoiceLine
        // returns the same line, and the cache drops to 4.
        edit.setAmountByMode(4, 0);
        assertEquals(line, d.addInvoiceLine(edit));
        assertEquals(4, d.quantityCache.get(tea), 0);
        // The total is 4 × the imported price 10 = 40.
        assertEquals(40, d.sumInvoiceTotal(inv), 0.001);
    }
}
