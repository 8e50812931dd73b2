/*
 * Gives the exchange tests a shared Robolectric harness. Before each test it resets the static
 * database and purchase level and gives the device an id. It also points external storage at the
 * parent of public Downloads. Tests then start MainActivity, drive menus, dialogs and started
 * activities by hand, and seed or query SQLite through BarList.database. Every UI step ends with
 * idle() so queued main-looper work runs before the next check, and waitFor polls for results one
 * idle() does not yet show. After each test the database opened during it is closed.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared steps of the data exchange tests (issue 7): program start, fixtures, dialogs, files. */
abstract class ExchangeBaseTest {
    /**
     * Kept so stopMain can move this same activity through pause and stop.
     */
    ActivityController<MainActivity> mainController;
    MainActivity main;

    @Before
    public void resetStatics() {
        // These statics outlive a test in the shared JVM, so clearing them makes each test open
        // its own database and set its own level.
        BarList.database = null;
        MainActivity.purchaseLevel = null;
        // a device always has an id (Robolectric leaves it unset)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The cache is cleared before the storage root moves, so no cached root still names the
        // previous test's folder.
        clearFileProviderCache();
        // as on a device, public Downloads lies inside the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(downloads().getParentFile().toPath());
    }

    /** FileProvider keeps its roots in a static cache: drop those of an earlier test's folders. */
    static void clearFileProviderCache() {
        try {
            // sCache is a private static of FileProvider reached by reflection; if the lookup
            // fails the test stops with an AssertionError instead of running with old roots.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void closeBase() {
        // The database may never have been opened in this test, hence both null checks before
        // closing.
        if (BarList.database != null && BarList.database.db != null) BarList.database.db.close();
        BarList.database = null;
    }

    /** The program's start; level 2 = paid (set by test code only), 0 = unpaid. */
    MainActivity startMain(int level) {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        // The level is set after setup and idle, so the value the test asks for replaces whatever
        // start-up left in purchaseLevel.
        MainActivity.purchaseLevel = level;
        return main;
    }

    /** The main screen goes to the background: onStop clears MainActivity.instance. */
    void stopMain() {
        mainController.pause().stop();
        assertEquals(null, MainActivity.instance);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier cond) {
        // At most 1000 rounds of a 10 ms sleep, about ten seconds, each running the main looper so
        // posted results can land.
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        idle();
        // Checked once more after the loop, so a timeout shows up as a test failure.
        assertTrue("condition not reached", cond.getAsBoolean());
    }

    static void menu(Activity a, int id) {
        // The item carries only the id; the handler is called directly, so no menu has to be
        // inflated.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    static void confirm() {
        // Presses the positive button of the most recent alert dialog, so it needs a dialog to
        // have been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes the next started intent and checks its target class; building the activity from
        // that intent passes its extras on.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return a;
    }

    /** The opened document in BarList, through the documents list as the user goes. */
    BarList openDocument(long invoiceId) {
        main.findViewById(R.id.buttonOrders).performClick();
        OrdersActivity orders = follow(main, OrdersActivity.class);
        ListView lv = orders.listView;
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // Clicks the row whose id matches; if none matches, no activity starts and follow fails on
        // the missing intent.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItemId(i) == invoiceId) lv.performItemClick(null, i, invoiceId);
        return follow(orders, BarList.class);
    }

    /** Taps the entry with this text in the file dialog shown last. */
    static void pickInFileDialog(String name) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dlg).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(name)) {
                shadowOf(dlg).clickOnItem(i);
                idle();
                return;
            }
        }
        // The error lists every entry seen, so a wrong name is easy to spot.
        throw new AssertionError(name + " not in " + java.util.Arrays.toString(items));
    }

    static boolean dialogShown(String message) {
        // Scans every dialog shown so far, not just the latest, so a message hidden by a later
        // dialog still counts.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null
                    && shadowOf((AlertDialog) d).getMessage().toString().contains(message)) return true;
        return false;
    }

    static String latestMessage() {
        CharSequence m = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // An empty string when there is no message, so callers can call contains without a null
        // check.
        return m == null ? "" : m.toString();
    }

    static File downloads() {
        File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Created on demand so a fresh test storage has the folder before files are written or
        // listed.
        d.mkdirs();
        return d;
    }

    static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static long count(String sql, String... args) {
        Cursor c = BarList.database.db.rawQuery(sql, args);
        c.moveToFirst();
        // Reads only the first column of the first row; SQL NULL, for example a sum over no rows,
        // gives -1.
        long n = c.isNull(0) ? -1 : c.getLong(0);
        c.close();
        return n;
    }

    static long insert(String table, Object... kv) {
        ContentValues v = new ContentValues();
        // kv alternates column name and value, and every value is stored as its String.valueOf
        // text, so 12.5 is put as "12.5".
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return BarList.database.db.insert(table, null, v);
    }

    /** A sale document with lines (itemId, qty, price, ...) for a new partner. */
    static long document(String number, Object... lines) {
        long partner = insert("accounts", "account_name", "Shop " + number, "account_code", "S" + number, "account_type", 0);
        long doc = insert("invoices", "inv_type", 1, "inv_num", number, "inv_partner_id", partner,
                "inv_active", 1, "inv_date", "2024-03-12");
        for (int i = 0; i < lines.length; i += 3) {
            double qty = ((Number) lines[i + 1]).doubleValue(), price = ((Number) lines[i + 2]).doubleValue();
            insert("invcitem", "invcitem_invoice_id", doc, "invcitem_item_id", lines[i], "invcitem_qty", qty,
                    "invcitem_price", price, "invcitem_total", qty * price, "invcitem_linenumber", i / 3 + 1);
        }
        return doc;
    }

    /** The Vvs exchange records of two goods, a partner and an order with two lines (§7.3). */
    static final String VVS_BODY = "##goods\ncode:A100\nname:Widget\nprice:12.50\nunit:pcs\ngroup:Tools\n"
            + "barcode:4600000000017\n##endgoods\n"
            + "##goods\ncode:A200\nname:Gadget\nprice:3\nunit:box\ngroup:Tools\n##endgoods\n"
            + "##partner\ncode:P100\nname:ACME Ltd\ninn:7700000000\n##endpartner\n"
            + "##order\ntype:1\nnumber:ORD-1\ndate:2024-03-12\nnote:Urgent\n##endorder\n"
            + "##item\ncode:A100\nqty:3\nprice:12.50\nvat:10\n##enditem\n"
            + "##item\ncode:A200\nqty:2\n##enditem\n##closeorder\n";
}
