/*
 * Gives each goods test the same start. Leftover static state is cleared, the device gets an id,
 * MainActivity is built, and two groups holding three goods and two barcodes are inserted. The
 * helpers write and read the database directly through BarList.database and let the main looper
 * and background threads run. They also follow a started activity by building it from its own
 * intent. They wait for the catalogue's ItemListAdapter to learn when a list has loaded.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared start-up and data of the goods tests: the program starts at MainActivity on a fresh database. */
public abstract class ItemsBaseTest {
    MainActivity main;
    /**
     * Row ids of the fixture, used by tests in queries and in group picks.
     */
    long drinks, food, tea, coffee, bread;

    @Before
    public void startProgram() {
        // Run at the start as well, in case an earlier test in the same process left statics set.
        resetStatics();
        MainActivity.purchaseLevel = 0;
        // a device has an id (the activation record is keyed to it)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f00d1c0ffee42");
        // Built before any insert, because insert goes through BarList.database, which
        // resetStatics has just cleared.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drinks = insert("groups", "group_name", "Drinks");
        food = insert("groups", "group_name", "Food");
        // Stocks of 3, 0 and -1 and prices of 5, 12.5 and 2 make each sort produce a different
        // order.
        tea = item("100", "Tea", 5, 3, drinks);
        coffee = item("101", "Coffee", 12.5, 0, drinks);
        bread = item("200", "Bread", 2, -1, food);
        // Coffee gets no barcode.
        insert("barcodes", "code", "4600001", "item_id", tea);
        insert("barcodes", "code", "4600002", "item_id", bread);
    }

    @After
    public void resetStatics() {
        ExchangeBaseTest.clearFileProviderCache();
        // The open database is closed before the reference is dropped, so a new one is opened for
        // the next test.
        if (BarList.database != null) BarList.database.close();
        BarList.database = null;
        MainActivity.purchaseLevel = null;
        ItemListActivity.currGroupId = 0;
        ItemListActivity.searchText = null;
    }

    static long insert(String table, Object... kv) {
        ContentValues v = new ContentValues();
        // Expects column and value pairs; every value is stored as its text form.
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        long id = BarList.database.db.insert(table, null, v);
        // SQLiteDatabase.insert returns -1 on failure; for barcodes any return passes, and that id
        // is not used.
        assertEquals(true, id > 0 || table.equals("barcodes"));
        return id;
    }

    static long item(String code, String name, double price, double stock, long group) {
        return insert("items", "item_code", code, "item_name", name, "item_price", price, "item_num", stock,
                "item_group_id", group);
    }

    static String value(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        Cursor c = BarList.database.db.rawQuery(sql, a);
        // Gives null when the query returns no row, which the tests use to show a row is gone.
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /** Runs posted work and lets AsyncTasks (real threads) post their results. */
    static void settle() {
        // Fifteen rounds of 20 ms give background threads about 300 ms to post their results; an
        // interrupt ends the wait early.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        // A last idle runs whatever the final sleep let post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started activity must be cls; it is built (setup) from that very intent. */
    static Intent lastIntent;

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // followed only once.
        Intent intent = lastIntent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The activity is built from that very intent, so its extras reach it as they would on a
        // device.
        T next = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return next;
    }

    /** The names shown in the catalogue, once the list task has delivered them. */
    static List<String> shown(ItemListActivity list) {
        // Settles up to 100 times, each about 300 ms, until the list task has set an
        // ItemListAdapter.
        for (int i = 0; i < 100 && !(list.listView.getAdapter() instanceof ItemListAdapter); i++) settle();
        List<String> names = new ArrayList<>();
        ItemListAdapter a = (ItemListAdapter) list.listView.getAdapter();
        if (a == null) fail("no goods list");
        for (ItemRow r : a.items) names.add(r.name);
        return names;
    }

    /** Runs an action that reloads the catalogue and returns the names it then shows. */
    static List<String> after(ItemListActivity list, Runnable action) {
        // Clearing the adapter first makes shown wait for the reload instead of returning the old
        // list.
        list.listView.setAdapter(null);
        action.run();
        return shown(list);
    }

    static View row(ItemListActivity list, int position) {
        ListView lv = list.listView;
        return lv.getAdapter().getView(position, null, lv);
    }

    static int positionOf(ItemListActivity list, String name) { return shown(list).indexOf(name); }

    /** Taps the group's row in the groups drawer and waits for the list of that group. */
    static void pickGroup(ItemListActivity list, long group) {
        ListView drawer = list.findViewById(R.id.left_drawer);
        int p = 0;
        while (drawer.getAdapter().getItemId(p) != group) p++;
        final int pos = p;
        after(list, () -> drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, group));
    }

    ItemListActivity openCatalogue() {
        main.findViewById(R.id.buttonGoods).performClick();
        ItemListActivity list = follow(main, ItemListActivity.class);
        // Waits for the first load, so callers start from a filled list.
        shown(list);
        return list;
    }
}
