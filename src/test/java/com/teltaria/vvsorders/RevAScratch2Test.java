package com.teltaria.vvsorders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebViewShadow.class, PrintTestBase.RecordingPrintManager.class})
public class RevAScratch2Test extends OrderEditTest {

    long form(String script) {
        ContentValues v = new ContentValues();
        v.put("doc_name", "auto");
        v.put("doc_type", 1);
        v.put("doc_form", script);
        return db.insert("docs1", null, v);
    }

    @Test
    public void acceptPrintsFormOfNums9First() {
        long f = form("util.setReturn(0);");
        DbUtils.saveNumber(9, (double) f);
        open(inv);
        askQty(false);
        type("100");
        shadowOf(bar).clickMenuItem(R.id.action_accept);
        yes(dialog("Accept the document"));
        RhinoWebViewShadow.settle(5000);
        settle();
        assertEquals(0, num("select coalesce(inv_accept,0) from invoices where _id = " + inv), 0);
        db.execSQL("update docs1 set doc_form = 'util.setReturn(1);' where _id = " + f);
        shadowOf(bar).clickMenuItem(R.id.action_accept);
        yes(dialog("Accept the document"));
        RhinoWebViewShadow.settle(5000);
        settle();
        assertEquals(1, num("select inv_accept from invoices where _id = " + inv), 0);
        assertEquals(49, num("select item_num from items where _id = 1"), 0);
    }

    @Test
    public void optionsHeaderFields() {
        db.execSQL("insert into accounts (_id, account_name, account_type) values (12, 'Other shop', 0)");
        open(inv);
        shadowOf(bar).clickMenuItem(R.id.action_order_options);
        ShadowActivity.IntentForResult f = next(bar, OrderOptions.class);
        OrderOptions o = Robolectric.buildActivity(OrderOptions.class, f.intent).setup().get();
        settle();
        setText(o, R.id.order_options_num, "N-77");
        setText(o, R.id.order_options_note, "call first");
        o.findViewById(R.id.order_options_partner_select).performClick();
        ShadowActivity.IntentForResult p = next(o, AccountsActivityForId.class);
        assertEquals(0, p.intent.getIntExtra("currType", -1));
        shadowOf(o).receiveResult(p.intent, Activity.RESULT_OK, new Intent().putExtra("id", 12L));
        assertEquals("Other shop", text(o, R.id.order_options_partner));
        android.widget.Spinner sp = o.findViewById(R.id.spin_paytype);
        sp.setSelection(2);
        long pt = sp.getSelectedItemId();
        o.findViewById(R.id.order_options_date).performClick();
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dp.updateDate(2023, 4, 6);
        dp.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        o.applyClick(null);
        shadowOf(bar).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(o).getResultIntent());
        settle();
        assertEquals("N-77", org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? "" : DbUtils.getStringField("invoices", inv, "inv_num"));
        assertEquals("call first", DbUtils.getStringField("invoices", inv, "inv_note"));
        assertEquals("2023-05-06", DbUtils.getStringField("invoices", inv, "inv_date"));
        assertEquals(12, num("select inv_partner_id from invoices where _id = " + inv), 0);
        assertEquals(pt, (long) num("select inv_pay_type from invoices where _id = " + inv));
        assertEquals("Other shop", text(bar, R.id.order_partner));
        System.out.println("TITLE " + bar.getSupportActionBar().getTitle());
    }
}
