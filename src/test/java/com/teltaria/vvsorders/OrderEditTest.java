package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order editor (BarList) reached from the program's start, on goods and partners made here. */
@RunWith(RobolectricTestRunner.class)
public class OrderEditTest {
    MainActivity main;
    SQLiteDatabase db;
    BarList bar;
    long inv;

    static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        BarList.database = null;
        MainActivity.purchaseLevel = null;
        // a device always has an id (the licence test reads it)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        db = BarList.database.db;
        db.execSQL("insert into items (_id, item_code, item_name, item_price, item_price_vendor, item_num, item_num_in_pack, item_vat)"
                + " values (1, '100', 'Tea', 10, 7, 50, 12, 0), (2, '200', 'Coffee', 25, 20, 5, 1, 0), (3, '300', 'Sugar', 4, 3, 0, 1, 0)");
        db.execSQL("insert into barcodes (code, item_id, is_pack) values ('4600000000017', 1, 1), ('4600000000024', 2, 0)");
        db.execSQL("insert into accounts (_id, account_name, account_code, account_type, account_discount) values (10, 'Corner shop', '7777', 0, 10)");
        inv = DbUtils.createInvoice(1, 10, null, null);
        db.execSQL("update invoices set inv_discount = 0 where _id = " + inv);
    }

    BarList open(long id) {
        Intent i = new Intent(main, BarList.class).putExtra("currId", id);
        bar = Robolectric.buildActivity(BarList.class, i).setup().get();
        settle();
        return bar;
    }

    double[] lines() {
        Cursor c = db.rawQuery("select count(*), coalesce(sum(invcitem_qty),0), coalesce(sum(invcitem_total),0) from invcitem where invcitem_invoice_id = ?",
                new String[]{String.valueOf(inv)});
        c.moveToFirst();
        double[] r = {c.getDouble(0), c.getDouble(1), c.getDouble(2)};
        c.close();
        return r;
    }

    double num(String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        double d = c.getDouble(0);
        c.close();
        return d;
    }

    void type(String code) {
        shadowOf(bar).clickMenuItem(R.id.action_input);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    void askQty(boolean on) {
        ((CheckBox) bar.findViewById(R.id.CheckNum)).setChecked(on);
    }

    @Test
    public void showCodeListOpensBarListWithoutExtras() {
        main.showCodeList(null);
        Intent i = shadowOf(main).getNextStartedActivity();
        bar = Robolectric.buildActivity(BarList.class, i).setup().get();
        settle();
        assertTrue(!bar.isFinishing());
        assertEquals(0, bar.<android.widget.ListView>findViewById(R.id.listView1).getCount());
    }

    @Test
    public void typedCodeAddsLineAndReopensInput() {
        open(inv);
        askQty(false);
        type("200");
        double[] l = lines();
        assertEquals(1, l[0], 0);
        assertEquals(1, l[1], 0);
        assertEquals(25, l[2], 0.001);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals("25.00", ((android.widget.TextView) bar.findViewById(R.id.textSum)).getText().toString().trim());
    }
}
