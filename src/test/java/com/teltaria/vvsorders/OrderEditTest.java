/*
 * Drives the order editor BarList under Robolectric from start to finish. Each test starts
 * MainActivity so that it opens the shared database, writes three goods, two barcodes, one partner
 * and one sales document straight into it, then opens BarList on that document and acts through
 * menus, dialogs and result intents. Outcomes are read back with SQL through lines() and num(),
 * not only from the screen. settle() runs after every step that may post to the main looper. A
 * screen launched for a result is built by hand and its result delivered with receiveResult, in
 * the order launch, build, act, deliver.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The order editor (BarList) reached from the program's start, on goods and partners made here. */
@RunWith(RobolectricTestRunner.class)
public class OrderEditTest {
    /**
     * The launched MainActivity, the database handle it opened, the BarList under test (replaced
     * by each open) and the id of the document made in setUp.
     */
    MainActivity main;
    SQLiteDatabase db;
    BarList bar;
    long inv;

    /**
     * Eight rounds of idling the main looper with a 25 ms sleep give work on other threads about
     * 200 ms to finish and post back; the last idle runs whatever arrived during the final sleep.
     */
    static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // These statics outlive a single test, so they are cleared before MainActivity is built;
        // building MainActivity is what opens the database again.
        BarList.database = null;
        MainActivity.purchaseLevel = null;
        // a device always has an id (the licence test reads it)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        BarList.newCodeSelected = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The raw handle lets fixtures and checks go straight to the tables, past the app's own
        // code.
        db = BarList.database.db;
        // Tea costs 10 (vendor price 7), has 50 in stock and 12 in a pack; Coffee costs 25 with 5
        // in stock; Sugar has none in stock. Every later total and stock check is computed from
        // these figures.
        db.execSQL("insert into items (_id, item_code, item_name, item_price, item_price_vendor, item_num, item_num_in_pack, item_vat)"
                + " values (1, '100', 'Tea', 10, 7, 50, 12, 0), (2, '200', 'Coffee', 25, 20, 5, 1, 0), (3, '300', 'Sugar', 4, 3, 0, 1, 0)");
        // The first barcode points at Tea as a whole pack, the second at a single Coffee.
        db.execSQL("insert into barcodes (code, item_id, is_pack) values ('4600000000017', 1, 1), ('4600000000024', 2, 0)");
        // Partner 10 carries card code 7777 and a discount of 10, which the partner-card test
        // relies on.
        db.execSQL("insert into accounts (_id, account_name, account_code, account_type, account_discount) values (10, 'Corner shop', '7777', 0, 10)");
        inv = DbUtils.createInvoice(1, 10, null, null);
        // The discount is zeroed so a line total equals price times quantity (one Coffee gives 25)
        // until a test sets a discount itself.
        db.execSQL("update invoices set inv_discount = 0 where _id = " + inv);
    }

    BarList open(long id) {
        // currId tells BarList which document to edit.
        Intent i = new Intent(main, BarList.class).putExtra("currId", id);
        bar = Robolectric.buildActivity(BarList.class, i).setup().get();
        settle();
        return bar;
    }

    /**
     * Line count, summed quantity and summed total for the setUp document; coalesce makes an empty
     * document read as 0 instead of null.
     */
    double[] lines() {
        Cursor c = db.rawQuery("select count(*), coalesce(sum(invcitem_qty),0), coalesce(sum(invcitem_total),0) from invcitem where invcitem_invoice_id = ?",
                new String[]{String.valueOf(inv)});
        c.moveToFirst();
        double[] r = {c.getDouble(0), c.getDouble(1), c.getDouble(2)};
        c.close();
        return r;
    }

    /**
     * First column of the first row as a double, for single-value checks.
     */
    double num(String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        double d = c.getDouble(0);
        c.close();
        return d;
    }

    /**
     * Opens the code input dialog from the menu, types the code and confirms it, as a user with a
     * keyboard would.
     */
    void type(String code) {
        shadowOf(bar).clickMenuItem(R.id.action_input);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The shown AlertDialog with this title, the latest first. */
    static AlertDialog dialog(String title) {
        // Walking from the end finds the newest match first; String.valueOf lets an untitled
        // dialog compare as the text null instead of throwing.
        java.util.List<android.app.Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i) instanceof AlertDialog && all.get(i).isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) all.get(i)).getTitle())))
                return (AlertDialog) all.get(i);
        return null;
    }

    static void yes(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Follows the activity started for a result, builds it, lets the test act, hands its result back. */
    ShadowActivity.IntentForResult next(Activity from, Class<?> expected) {
        // Takes the next launch queued for a result, so each call consumes one and a second call
        // sees the launch after it.
        ShadowActivity.IntentForResult f = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(f);
        assertEquals(expected.getName(), f.intent.getComponent().getClassName());
        return f;
    }

    EditNum editNum(ShadowActivity.IntentForResult f) {
        // Built from the exact intent BarList sent, so EditNum gets the same extras.
        EditNum e = Robolectric.buildActivity(EditNum.class, f.intent).setup().get();
        settle();
        return e;
    }

    void applyBack(Activity to, ShadowActivity.IntentForResult f, EditNum e) {
        // applyClick runs with a null view; EditNum must finish with RESULT_OK, and its result
        // intent is handed to the caller under the original request intent, from which
        // receiveResult finds the request code.
        e.applyClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        shadowOf(to).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        settle();
    }

    static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    ListView list() {
        return bar.findViewById(R.id.listView1);
    }

    /**
     * Ticks or clears BarList's ask-quantity box, which decides whether a code opens EditNum
     * before any line is written.
     */
    void askQty(boolean on) {
        ((CheckBox) bar.findViewById(R.id.CheckNum)).setChecked(on);
    }

    @Test
    public void showCodeListOpensBarListWithoutExtras() {
        // showCodeList runs with a null view; the intent it starts carries no currId, so BarList
        // opens with no document.
        main.showCodeList(null);
        Intent i = shadowOf(main).getNextStartedActivity();
        bar = Robolectric.buildActivity(BarList.class, i).setup().get();
        settle();
        assertTrue(!bar.isFinishing());
        assertEquals(0, list().getCount());
        // with no document there is no invoice discount, and the quantity screen still opens
        askQty(true);
        type("200");
        // Coffee's name on the quantity screen shows that the code was resolved even without a
        // document.
        assertEquals("Coffee", text(editNum(next(bar, EditNum.class)), R.id.textItemName));
    }

    @Test
    public void typedCodeAddsLineShowsSumAndReopensInput() {
        open(inv);
        askQty(false);
        // With the box cleared, code 200 writes one Coffee line of quantity 1 and total 25 at
        // once.
        type("200");
        double[] l = lines();
        assertEquals(1, l[0], 0);
        assertEquals(1, l[1], 0);
        assertEquals(25, l[2], 0.001);
        assertEquals(1, list().getCount());
        assertEquals("25.00", text(bar, R.id.textSum).trim());
        // The input dialog is showing again after the add, ready for the next code.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cameraScanOfPackBarcodeAddsWholePack() {
        open(inv);
        askQty(false);
        shadowOf(bar).clickMenuItem(R.id.action_scan);
        ShadowActivity.IntentForResult f = shadowOf(bar).getNextStartedActivityForResult();
        // The scan is launched for a result under this request code, and the answer comes back in
        // the SCAN_RESULT extra.
        assertEquals(0x0000c0de, f.requestCode);
        shadowOf(bar).receiveResult(f.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600000000017"));
        settle();
        double[] l = lines();
        assertEquals(1, l[0], 0);
        // The pack barcode adds Tea's 12 per pack: quantity 12, total 12 × 10 = 120.
        assertEquals(12, l[1], 0);
        assertEquals(120, l[2], 0.001);
    }

    @Test
    public void dataWedgeBroadcastAddsLine() {
        // as on Android 14: a run-time receiver must say whether other apps (DataWedge) may send to it
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // The property is cleared in finally, so a failing open does not leave the check on for
        // later tests.
        try {
            open(inv);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        askQty(false);
        // BarList's receiver reads this action and extra key; the single Coffee barcode gives one
        // line of 25.
        bar.sendBroadcast(new Intent("DATA_SCAN").putExtra("com.hht.emdk.datawedge.data_string", "4600000000024"));
        settle();
        double[] l = lines();
        assertEquals(1, l[0], 0);
        assertEquals(1, l[1], 0);
        assertEquals(25, l[2], 0.001);
    }

    @Test
    public void weightBarcodeThenSameItemMergeIntoOneLine() {
        // With mask 2NNNVVVV and divider 1000, code 21001250 gives item code 100 and 1250 / 1000 =
        // 1.25. Typing 100 then adds 1 to the same Tea line: one line of 2.25 and total 2.25 × 10
        // = 22.5.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("WEIGHT_MASK", "2NNNVVVV").putString("WEIGHT_DIVIDER", "1000").commit();
        // Both preferences are committed before loadPreferences and before BarList opens, so the
        // mask is in force for the first code.
        DbUtils.loadPreferences();
        open(inv);
        askQty(false);
        type("21001250");
        type("100");
        double[] l = lines();
        assertEquals(1, l[0], 0);
        assertEquals(2.25, l[1], 0.0001);
        assertEquals(22.5, l[2], 0.001);
        // quantityCache, keyed by item id, holds the merged 2.25 as well.
        assertEquals(2.25, BarList.database.quantityCache.get(1L), 0.0001);
    }

    @Test
    public void askQuantityOpensEditNumBeforeTheLineIsWritten() {
        open(inv);
        askQty(true);
        type("200");
        // No line exists until EditNum returns.
        assertEquals(0, lines()[0], 0);
        ShadowActivity.IntentForResult f = next(bar, EditNum.class);
        EditNum e = editNum(f);
        assertEquals("Coffee", text(e, R.id.textItemName));
        setText(e, R.id.editQty, "3");
        // Typing 3 shows 3 × 25 = 75 on the screen before anything is applied.
        assertEquals("75", text(e, R.id.numEditTotal));
        applyBack(bar, f, e);
        double[] l = lines();
        assertEquals(1, l[0], 0);
        assertEquals(3, l[1], 0);
        assertEquals(75, l[2], 0.001);
    }

    @Test
    public void partnerCardSetsPartnerAndDiscountWithoutNewItemDialog() {
        // The document starts with partner 11, who has no discount, so the switch to partner 10
        // shows.
        db.execSQL("insert into accounts (_id, account_name, account_type) values (11, 'Walk-in', 0)");
        db.execSQL("update invoices set inv_partner_id = 11 where _id = " + inv);
        open(inv);
        askQty(false);
        type("200");
        // 7777 is partner 10's card code, not a goods code. The document takes partner 10 and its
        // discount of 10, and the Coffee line already there drops from 25 to 25 × 0.9 = 22.5.
        type("7777");
        assertEquals(10, num("select inv_partner_id from invoices where _id = " + inv), 0);
        assertEquals(10, num("select inv_discount from invoices where _id = " + inv), 0);
        assertEquals(22.5, lines()[2], 0.001);
        assertNotNull(dialog("Partner card"));
        assertNull(dialog("Code 7777 not found"));
        askQty(true); // the same when the quantity is asked first
        type("7777");
        // With the box ticked, the card code still raises no not-found dialog.
        assertNull(dialog("Code 7777 not found"));
    }

    @Test
    public void unknownCodeCreatesItemWithThatBarcodeAndAddsIt() {
        open(inv);
        askQty(false);
        type("555");
        // An unknown code raises a dialog titled with that code; the second child of its layout is
        // the name field.
        AlertDialog d = dialog("Code 555 not found");
        android.widget.LinearLayout v = (android.widget.LinearLayout) shadowOf(d).getView();
        ((EditText) v.getChildAt(1)).setText("Milk");
        yes(d);
        // Confirming creates Milk with barcode 555 and adds it to the document.
        assertEquals(1, num("select count(*) from items i join barcodes b on b.item_id = i._id where item_name = 'Milk' and code = '555'"), 0);
        assertEquals(1, num("select count(*) from invcitem join items on items._id = invcitem_item_id where invcitem_invoice_id = " + inv + " and item_name = 'Milk'"), 0);
    }

    @Test
    public void emptyCodeAddsNothing() {
        open(inv);
        askQty(false);
        // An empty code is reported as not found like any other, with nothing between the spaces
        // of the title; no line is written.
        type("");
        assertEquals(0, lines()[0], 0);
        assertNotNull(dialog("Code  not found"));
    }

    @Test
    public void lineEditedInEditNumIsWrittenBack() {
        open(inv);
        askQty(false);
        type("100");
        // Clicking the row with its id opens that line in EditNum.
        list().performItemClick(null, 0, list().getAdapter().getItemId(0));
        ShadowActivity.IntentForResult f = next(bar, EditNum.class);
        EditNum e = editNum(f);
        // Tea's single unit shows as 1.
        assertEquals("1", text(e, R.id.editQty));
        // The pack box is toggled twice, so the unit ends where it started before the real
        // quantity is typed.
        setText(e, R.id.editQty, ".");
        CheckBox pack = e.findViewById(R.id.numInPack);
        pack.performClick(); // a partly typed quantity is left as it is when the unit switches
        pack.performClick();
        setText(e, R.id.editQty, "4");
        // 4 × Tea's price 10 = 40; then price 12 gives 4 × 12 = 48.
        assertEquals("40", text(e, R.id.numEditTotal));
        setText(e, R.id.editPrice, "12");
        assertEquals("48", text(e, R.id.numEditTotal));
        // plusClick adds one unit: 5 × 12 = 60.
        e.plusClick(null);
        assertEquals("60", text(e, R.id.numEditTotal));
        // The set-price button offers a list of prices; its fifth entry sets 7, so the total
        // becomes 5 × 7 = 35.
        e.findViewById(R.id.edit_invcitem_setprice).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // vendor price 7
        assertEquals("35", text(e, R.id.numEditTotal));
        applyBack(bar, f, e);
        double[] l = lines();
        assertEquals(1, l[0], 0);
        assertEquals(5, l[1], 0);
        assertEquals(35, l[2], 0.001);
        // The cache follows the written quantity of 5.
        assertEquals(5, BarList.database.quantityCache.get(1L), 0);
    }

    @Test
    public void deleteLineAndClearRefusedOnceAccepted() {
        open(inv);
        askQty(false);
        type("100");
        type("200");
        ListView lv = list();
        // The long-click listener is called directly with a real row view; the second entry of the
        // action list deletes.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
        shadowOf(dialog("Choose an action")).clickOnItem(1);
        yes(dialog("Delete"));
        // One of the Tea and Coffee lines is left.
        assertEquals(1, lines()[0], 0);
        // With the document marked accepted and reopened, clear is refused with a dialog and the
        // line stays; after un-accepting, clear empties the document.
        db.execSQL("update invoices set inv_accept = 1 where _id = " + inv);
        open(inv);
        shadowOf(bar).clickMenuItem(R.id.action_clear);
        assertNotNull(dialog("Document accepted"));
        assertEquals(1, lines()[0], 0);
        db.execSQL("update invoices set inv_accept = 0 where _id = " + inv);
        open(inv);
        shadowOf(bar).clickMenuItem(R.id.action_clear);
        yes(dialog("Clear document"));
        assertEquals(0, lines()[0], 0);
    }

    @Test
    public void acceptAndUnacceptMoveStock() {
        open(inv);
        askQty(false);
        // Tea typed twice merges into one line of 2, plus one Coffee.
        type("100");
        type("100");
        type("200");
        shadowOf(bar).clickMenuItem(R.id.action_accept);
        yes(dialog("Accept the document"));
        // Accepting takes the lines from stock: Tea 50 − 2 = 48, Coffee 5 − 1 = 4. Un-accepting
        // puts them back.
        assertEquals(48, num("select item_num from items where _id = 1"), 0);
        assertEquals(4, num("select item_num from items where _id = 2"), 0);
        assertEquals(1, num("select inv_accept from invoices where _id = " + inv), 0);
        shadowOf(bar).clickMenuItem(R.id.action_accept);
        yes(dialog("Un-accept the document"));
        assertEquals(50, num("select item_num from items where _id = 1"), 0);
        assertEquals(5, num("select item_num from items where _id = 2"), 0);
        assertEquals(0, num("select inv_accept from invoices where _id = " + inv), 0);
    }

    @Test
    @Config(shadows = {RhinoWebViewShadow.class, PrintTestBase.RecordingPrintManager.class})
    public void acceptRunsTheFormOfNums9FirstAndGoesOnOnlyOnItsYes() {
        // A form stored in docs1, whose id is saved as number 9, runs before accepting; the value
        // its script returns decides whether accepting goes on.
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("doc_name", "Before accept");
        v.put("doc_type", 1);
        v.put("doc_form", "util.setReturn(2);");
        long form = db.insert("docs1", null, v);
        DbUtils.saveNumber(9, (double) form);
        open(inv);
        askQty(false);
        type("100");
        shadowOf(bar).clickMenuItem(R.id.action_accept);
        yes(dialog("Accept the document"));
        // A return of 2 leaves the document unaccepted.
        assertTrue(RhinoWebViewShadow.idleUntil(() -> JsUtils.returnValue == 2, 10000));
        assertTrue(RhinoWebViewShadow.settle(10000));
        assertEquals(0, num("select coalesce(inv_accept, 0) from invoices where _id = " + inv), 0);
        // With the script returning 1, accepting goes on and takes Tea's one unit: 50 − 1 = 49.
        db.execSQL("update docs1 set doc_form = 'util.setReturn(1);' where _id = " + form);
        shadowOf(bar).clickMenuItem(R.id.action_accept);
        yes(dialog("Accept the document"));
        assertTrue(RhinoWebViewShadow.idleUntil(() -> num("select inv_accept from invoices where _id = " + inv) == 1, 10000));
        assertEquals(49, num("select item_num from items where _id = 1"), 0);
    }

    @Test
    public void newDocumentAsksPartnerAndSwitchesThenFreeLimit() {
        open(inv);
        shadowOf(bar).clickMenuItem(R.id.action_new_order);
        ShadowActivity.IntentForResult f = next(bar, AccountsActivityForId.class);
        // The partner picker is asked for with currType 0.
        assertEquals(0, f.intent.getIntExtra("currType", -1));
        shadowOf(bar).receiveResult(f.intent, Activity.RESULT_OK, new Intent().putExtra("id", 10L));
        settle();
        // BarList switches to the new document in place: its own intent now carries the new
        // currId.
        long id = bar.getIntent().getLongExtra("currId", -1);
        assertTrue(id != inv);
        // The new document has type 1 and the picked partner 10.
        assertEquals(10, num("select inv_partner_id from invoices where inv_type = 1 and _id = " + id), 0);
        // After 25 more documents and number 8 set to 10, a new order is refused: the count stays
        // the same and the NoViewMessage2 dialog shows.
        for (int i = 0; i < 25; i++)
            db.execSQL("insert into invoices (inv_type, inv_num) values (1, 'x')");
        db.execSQL("insert or replace into nums (_id, cnt) values (8, 10)");
        long before = (long) num("select count(*) from invoices");
        shadowOf(bar).clickMenuItem(R.id.action_new_order);
        settle();
        assertEquals(before, (long) num("select count(*) from invoices"));
        assertEquals(main.getString(R.string.NoViewMessage2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void headerOptionsStatusAndActive() {
        open(inv);
        askQty(false);
        type("200");
        shadowOf(bar).clickMenuItem(R.id.action_order_options);
        ShadowActivity.IntentForResult f = next(bar, OrderOptions.class);
        // OrderOptions is built from BarList's intent and filled field by field.
        OrderOptions o = Robolectric.buildActivity(OrderOptions.class, f.intent).setup().get();
        settle();
        setText(o, R.id.order_options_discount, "20");
        setText(o, R.id.order_options_num, "N-77");
        setText(o, R.id.order_options_note, "Call first");
        o.findViewById(R.id.order_options_date).performClick();
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so index 4 is stored as month 05.
        dp.updateDate(2023, 4, 6);
        dp.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        db.execSQL("insert into accounts (_id, account_name, account_type) values (12, 'Other shop', 0)");
        o.findViewById(R.id.order_options_partner_select).performClick();
        ShadowActivity.IntentForResult p = next(o, AccountsActivityForId.class);
        // Partner 12 comes back from the picker in the id extra.
        shadowOf(o).receiveResult(p.intent, Activity.RESULT_OK, new Intent().putExtra("id", 12L));
        Spinner pay = o.findViewById(R.id.spin_paytype);
        pay.setSelection(2);
        // Applying returns everything in one result intent, which BarList then receives.
        o.applyClick(null);
        shadowOf(bar).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(o).getResultIntent());
        settle();
        // Discount 20 turns the Coffee line of 25 into 25 × 0.8 = 20.
        assertEquals(20, lines()[2], 0.001);
        assertEquals("20%", text(bar, R.id.order_discount));
        assertEquals("Other shop", text(bar, R.id.order_partner));
        assertEquals(1, num("select count(*) from invoices where inv_num = 'N-77' and inv_note = 'Call first'"
                + " and inv_date = '2023-05-06' and inv_partner_id = 12 and inv_pay_type = " + pay.getSelectedItemId()), 0);
        // Clicking the active box writes inv_active 0 at once, with no save step.
        bar.findViewById(R.id.order_active).performClick();
        assertEquals(0, num("select inv_active from invoices where _id = " + inv), 0);
        Spinner sp = bar.findViewById(R.id.order_status);
        // The status listener is called directly; the id of the chosen row is stored as
        // inv_status_id.
        sp.getOnItemSelectedListener().onItemSelected(sp, null, 1, sp.getAdapter().getItemId(1));
        assertEquals(sp.getAdapter().getItemId(1), (long) num("select inv_status_id from invoices where _id = " + inv));
    }

    @Test
    public void cataloguePickAddsToLineAndShowsPickedQuantity() {
        open(inv);
        askQty(false);
        type("100");
        shadowOf(bar).clickMenuItem(R.id.action_list);
        ShadowActivity.IntentForResult lf = next(bar, ItemListActivity2.class);
        ItemListActivity2 pick = Robolectric.buildActivity(ItemListActivity2.class, lf.intent).setup().get();
        settle();
        ItemListAdapter a = (ItemListAdapter) pick.listView.getAdapter();
        // The loop finds Tea's row in the catalogue by item id.
        int pos = 0;
        while (a.items.get(pos).itemId != 1) pos++;
        pick.listView.performItemClick(null, pos, 1);
        ShadowActivity.IntentForResult f = next(pick, EditNum.class);
        EditNum e = editNum(f);
        setText(e, R.id.editQty, "2");
        applyBack(pick, f, e);
        // pickedQty is Tea's 1 already on the document plus the 2 picked: 3.
        assertEquals(3, a.items.get(pos).pickedQty, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // A null result intent is enough: BarList rereads the document and shows one line of 3 ×
        // 10 = 30.00.
        shadowOf(bar).receiveResult(lf.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, lines()[0], 0);
        assertEquals(3, lines()[1], 0);
        assertEquals("30.00", text(bar, R.id.textSum).trim());
    }

    @Test
    public void specialCodesRunTheirActions() {
        open(inv);
        // Each twelve-digit special code opens its own screen or dialog: 8 options, 6 catalogue, 3
        // print list, 1 partner picker, 2 accept, 9 clear. Each next() consumes its launch, so the
        // following check sees the right one.
        type("000000000008");
        next(bar, OrderOptions.class);
        type("000000000006");
        next(bar, ItemListActivity2.class);
        type("000000000003");
        next(bar, PrintDocList.class);
        type("000000000001");
        next(bar, AccountsActivityForId.class);
        type("000000000002");
        assertNotNull(dialog("Accept the document"));
        type("000000000009");
        assertNotNull(dialog("Clear document"));
    }
}
