/*
 * Holds the shared set-up and helpers for the print tests. Before each test it resets static app
 * state and the recorded print jobs, then startMain builds MainActivity and waits for its database
 * to hold the imported forms. The other helpers seed and query rows directly through
 * BarList.database, so they need startMain to have run first, because the reset sets that field to
 * null. Screens are driven by following the intents an activity started and by clicking list rows,
 * and every wait goes through RhinoWebViewShadow so that script threads and main looper posts both
 * finish before assertions.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the print tests: the program's start, test data, following intents, waiting. */
public abstract class PrintTestBase {

    /** The platform print service of the host: records the jobs handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static because the shadow is created by Robolectric per PrintManager, while tests read
         * the jobs without an instance; resetStatics clears both lists.
         */
        static final List<String> jobs = new ArrayList<>();
        static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            adapters.add(adapter);
            return null;
        }
    }

    MainActivity main;

    /**
     * Runs before every test; static fields live for the whole JVM, so each one a test can change
     * is set back here.
     */
    @Before
    public void resetStatics() throws Exception {
        ExchangeBaseTest.clearFileProviderCache();
        // Until startMain runs again, count and insert would fail on the null database.
        BarList.database = null;
        MainActivity.purchaseLevel = 0;
        MainActivity.premiumEnabled = false;
        RecordingPrintManager.jobs.clear();
        RecordingPrintManager.adapters.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the app's external files folder lies inside the external storage (FileProvider paths)
        File appFiles = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Three getParentFile steps climb from the files folder past the package and data folders
        // of the .../Android/data/<package>/files layout to the storage root.
        ShadowEnvironment.setExternalStorageDirectory(appFiles.getParentFile().getParentFile().getParentFile().toPath());
        // a device always has an ANDROID_ID (the licence code reads it)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f3e2a1b9c8d7e60");
    }

    /** Starts the program; a new database imports the default forms. */
    MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The forms are imported while the activity is up, so this polls until at least six forms
        // exist.
        waitFor(() -> count("select count(*) from docs1") >= 6);
        return main;
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails with "timed out" after 20 seconds of polling.
        assertTrue("timed out", RhinoWebViewShadow.idleUntil(condition, 20000));
    }

    static void settle() {
        // A final idle runs anything the last script posted as it ended, such as result callbacks
        // and console messages.
        assertTrue("script still running", RhinoWebViewShadow.settle(20000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button (the dialog delivers the click through the main looper). */
    static void press(android.app.Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        // Runs the click handler the dialog posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long count(String sql, String... args) {
        Cursor c = BarList.database.db.rawQuery(sql, args);
        try {
            // -1 when the query returns no row, so an empty result differs from a value of 0.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    static long insert(String table, Object... pairs) {
        ContentValues v = new ContentValues();
        // Arguments alternate column name and value; every value is stored as its String.valueOf
        // text, e.g. 7.5 as "7.5", and an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        // Returns the new row id; a failed insert throws instead of returning -1.
        return BarList.database.db.insertOrThrow(table, null, v);
    }

    static long formId(String name) {
        // -1 when no form has this name; with duplicates the first row the query returns wins.
        return count("select _id from docs1 where doc_name = ?", name);
    }

    static long addForm(String name, int type, String script) {
        return insert("docs1", "doc_name", name, "doc_type", type, "doc_form", script);
    }

    /** A sales invoice to a customer with three lines of three goods. */
    static long addOrder() {
        // Each call inserts new accounts and items again, so calling it twice gives two sets of
        // rows with the same codes.
        long partner = insert("accounts", "account_name", "Acme Ltd", "account_code", "101", "account_type", 0,
                "account_address", "1 Main St", "account_phone", "555-0101");
        insert("accounts", "account_name", "Bolt Supply", "account_code", "102", "account_type", 1);
        long order = insert("invoices", "inv_type", 1, "inv_num", "S-17", "inv_date", "2024-03-05", "inv_partner_id", partner,
                "inv_accept", 0, "inv_active", 1, "inv_note", "");
        // Line totals are 3.0, 6.75 and 10.0; Cheese at 10 is the only price above 5.
        String[][] goods = {{"A1", "Apples", "2", "1.5"}, {"B2", "Bread", "3", "2.25"}, {"C3", "Cheese", "1", "10"}};
        for (String[] g : goods) {
            long item = insert("items", "item_code", g[0], "item_name", g[1], "item_price", g[3]);
            double qty = Double.parseDouble(g[2]), price = Double.parseDouble(g[3]);
            insert("invcitem", "invcitem_invoice_id", order, "invcitem_item_id", item, "invcitem_qty", qty,
                    "invcitem_price", price, "invcitem_total", qty * price);
        }
        return order;
    }

    /** Builds the activity the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Fails when nothing was started or when the started class differs, then builds the
        // activity with that same intent so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static ListView formsList(PrintDocList list) {
        final ListView lv = list.findViewById(R.id.listViewForms);
        // The form list is filled asynchronously, so this waits for a non-empty adapter.
        waitFor(() -> lv.getAdapter() != null && !lv.getAdapter().isEmpty());
        return lv;
    }

    static int rows(PrintDocList list) {
        ListView lv = list.findViewById(R.id.listViewForms);
        // Does not wait; 0 while no adapter is set.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    static int position(ListView lv, String name) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Cursor c = (Cursor) a.getItem(i);
            // Each adapter item is a Cursor moved to row i, read by its doc_name column.
            if (name.equals(c.getString(c.getColumnIndex("doc_name")))) return i;
        }
        throw new AssertionError("no form " + name);
    }

    /** Taps a form; its script runs and opens the written file in PrintPreview. */
    static PrintPreview runForm(PrintDocList list, String name) {
        ListView lv = formsList(list);
        int pos = position(lv, name);
        // Passes a real row view, unlike the null view the script tests pass.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        settle();
        return follow(list, PrintPreview.class);
    }

    static String fileOf(PrintPreview preview) throws Exception {
        String path = preview.getIntent().getStringExtra("fileName");
        // Always decodes as UTF-8, whatever charset wrote the file.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
