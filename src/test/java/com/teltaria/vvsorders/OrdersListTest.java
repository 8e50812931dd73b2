/*
 * Tests the documents list OrdersActivity as a user reaches it through MainActivity's Orders
 * button, with accounts and documents written into the database MainActivity opened before the
 * button is clicked. The list is filled by background work, so checks poll with waitFor until the
 * row count or the adapter object changes. OrdersActivity keeps its type, inactive flag and
 * filters in static fields; setUp resets them, and tearDown closes the database. The helpers are
 * static so other tests can use them: startFromMain and follow build screens from started intents,
 * and partner, doc and count write and read rows directly.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The documents list (issue 4), each job started from MainActivity's Orders button. */
@RunWith(RobolectricTestRunner.class)
public class OrdersListTest {

	@Before
	public void setUp() {
		// Statics keep their values from one test to the next, so each is put back before any
		// screen is built; invoiceType 1 opens the list on the type the fixtures fill most.
		BarList.database = null;
		MainActivity.purchaseLevel = 0;
		// a device has an id (the activation record is keyed to it)
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5e1f00d1c0ffee42");
		OrdersActivity.invoiceType = 1;
		OrdersActivity.showInactive = false;
		OrdersActivity.extraFilter = null;
		OrdersActivity.filterHelper = null;
	}

	@After
	public void tearDown() {
		// Closing the handle and clearing the static means the next MainActivity opens the
		// database afresh.
		if (BarList.database != null && BarList.database.db != null)
			BarList.database.db.close();
		BarList.database = null;
		MainActivity.purchaseLevel = null;
	}

	// ---- helpers shared with PartnersTest ----

	/** MainActivity set up, its button clicked, the started screen built from that intent. */
	static <T extends Activity> T startFromMain(int buttonId, Class<T> cls) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(buttonId).performClick();
		// The button's intent is checked against the expected class before it is built.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return follow(next, cls);
	}

	static <T extends Activity> T follow(Intent intent, Class<T> cls) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	static void idle() {
		// Runs only what is queued on the main looper now; work still on other threads needs
		// waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the list AsyncTask finish on its thread and post its result. */
	static void waitFor(BooleanSupplier cond) {
		// Up to 1000 rounds of idle plus 10 ms, about ten seconds, then a final idle and an
		// assertion that fails with a message.
		for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
			idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		idle();
		assertTrue("condition not reached", cond.getAsBoolean());
	}

	static int rows(ListView lv) {
		// A list with no adapter yet, before the first load posts, counts as empty.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	static String rowText(ListView lv, int pos, int id) {
		// Builds a fresh row view for the position and reads one field from it.
		View v = lv.getAdapter().getView(pos, null, lv);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static long partner(String name, String code, int type) {
		ContentValues v = new ContentValues();
		v.put("account_name", name);
		v.put("account_code", code);
		v.put("account_type", type);
		// Returns the new row id, or -1 if SQLite refuses the insert.
		return BarList.database.db.insert("accounts", null, v);
	}

	/**
	 * Each document gets one line of 2 × 5 = 10 and the same date, so every total reads 10 and
	 * date filters can only separate documents a test has moved.
	 */
	static long doc(int type, String num, long partnerId, int accept, int active) {
		ContentValues v = new ContentValues();
		v.put("inv_type", type);
		v.put("inv_num", num);
		v.put("inv_partner_id", partnerId);
		v.put("inv_accept", accept);
		v.put("inv_active", active);
		v.put("inv_date", "2024-03-12");
		long id = BarList.database.db.insert("invoices", null, v);
		ContentValues l = new ContentValues();
		l.put("invcitem_invoice_id", id);
		l.put("invcitem_qty", 2);
		l.put("invcitem_price", 5);
		l.put("invcitem_total", 10);
		BarList.database.db.insert("invcitem", null, l);
		return id;
	}

	/**
	 * Reads the first column as a long; it also fetches ids and single values, not only counts.
	 */
	static long count(String sql) {
		Cursor c = BarList.database.db.rawQuery(sql, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	static void menu(Activity a, int id) {
		// Calls the handler with a fake menu item, bypassing the action bar.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	/** Opens the list after fixtures are written into the database MainActivity opened. */
	private OrdersActivity openOrders(Runnable fixtures) {
		// MainActivity comes first because it opens the database the fixtures write into; only
		// then is the Orders button clicked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		fixtures.run();
		main.findViewById(R.id.buttonOrders).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
		return follow(next, OrdersActivity.class);
	}

	private long p1, d1, d2;

	/**
	 * Type 1 has S-1 (open), S-2 (accepted) and the inactive S-old: two rows by default, three
	 * with inactive shown. Types 0, 2 and 3 have one, one and two documents. Alpha Shop is account
	 * type 0, Beta Supply type 1.
	 */
	private void fixtures() {
		p1 = partner("Alpha Shop", "A1", 0);
		long p2 = partner("Beta Supply", "B1", 1);
		d1 = doc(1, "S-1", p1, 0, 1);
		d2 = doc(1, "S-2", p2, 1, 1);
		doc(1, "S-old", p1, 0, 0);
		doc(0, "P-1", p2, 0, 1);
		doc(2, "R-1", p2, 0, 1);
		doc(3, "RB-1", p1, 0, 1);
		doc(3, "RB-2", p1, 0, 1);
	}

	@Test
	public void documentsOfEachTypeListedAndTypeKept() {
		OrdersActivity a = openOrders(this::fixtures);
		ListView lv = a.listView;
		waitFor(() -> rows(lv) == 2);
		// Here, as with RB-2 later, the document inserted later is listed first.
		assertEquals("S-2", rowText(lv, 0, R.id.order_num));
		assertEquals("Beta Supply", rowText(lv, 0, R.id.order_partner));
		assertEquals(10.0, Double.parseDouble(rowText(lv, 0, R.id.order_total)), 0.001);

		int[] expected = {1, 2, 1, 2};
		String[] first = {"P-1", "S-2", "R-1", "RB-2"};
		ListView drawer = a.findViewById(R.id.left_drawer);
		for (int t = 0; t < 4; t++) {
			// Drawer position t selects invoice type t; the expected counts and first rows follow
			// from the fixtures.
			drawer.performItemClick(null, t, t);
			final int n = expected[t];
			waitFor(() -> rows(lv) == n);
			assertEquals(t, OrdersActivity.invoiceType);
			assertEquals(first[t], rowText(lv, 0, R.id.order_num));
		}

		// inactive documents only with "show inactive"
		drawer.performItemClick(null, 1, 1);
		// Back on type 1, showing inactive documents brings S-old in: 3 rows.
		menu(a, R.id.action_show_inactive);
		waitFor(() -> rows(lv) == 3);

		// the chosen type survives a restart
		drawer.performItemClick(null, 3, 3);
		// Stopping saves the type; setting the static back to 1 before the new start shows that 3
		// is restored from what was saved, not left over in the field.
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
		OrdersActivity.invoiceType = 1;
		OrdersActivity b = startFromMain(R.id.buttonOrders, OrdersActivity.class);
		assertEquals(3, OrdersActivity.invoiceType);
		waitFor(() -> rows(b.listView) == 2);
	}

	@Test
	public void newDocumentCreatedWithPickedPartnerAndOpened() {
		OrdersActivity a = openOrders(this::fixtures);
		menu(a, R.id.action_new_order);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(AccountsActivityForId.class.getName(), pick.getComponent().getClassName());
		// The partner picker is asked for with currType 0.
		assertEquals(0, pick.getIntExtra("currType", -1));

		AccountsActivityForId picker = follow(pick, AccountsActivityForId.class);
		// Only Alpha Shop, account type 0, is listed.
		waitFor(() -> rows(picker.listView) == 1);
		picker.listView.performItemClick(null, 0, picker.listView.getAdapter().getItemId(0));
		// A tap picks the partner and finishes the picker, returning the partner's id in the id
		// extra.
		assertTrue(picker.isFinishing());
		Intent res = shadowOf(picker).getResultIntent();
		assertEquals(p1, res.getLongExtra("id", -1));

		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, res);
		idle();
		// The new document has the highest id.
		long id = count("select max(_id) from invoices");
		assertEquals(1, count("select inv_type from invoices where _id = " + id));
		assertEquals(p1, count("select inv_partner_id from invoices where _id = " + id));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(BarList.class.getName(), open.getComponent().getClassName());
		// BarList opens on it with currId and isChange set, and the list reloads to three type-1
		// rows.
		assertEquals(id, open.getLongExtra("currId", -1));
		assertTrue(open.getBooleanExtra("isChange", false));
		waitFor(() -> rows(a.listView) == 3);
	}

	@Test
	public void newDocumentOverFreeLimitRefused() {
		OrdersActivity a = openOrders(() -> {
			fixtures();
			// Twenty more documents make 27 with the fixtures' seven.
			for (int i = 0; i < 20; i++) doc(1, "X" + i, p1, 0, 1);
			DbUtils.saveNumber(8, (double) p1);
		});
		// The refusal writes nothing, shows a toast and the NoViewMessage2 dialog, and starts no
		// screen.
		long before = count("select count(*) from invoices");
		menu(a, R.id.action_new_order);
		assertEquals(before, count("select count(*) from invoices"));
		assertEquals("Error add new order!", ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.NoViewMessage2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void tapOpensDocumentInBarListAndReselectsItOnReturn() {
		OrdersActivity a = openOrders(this::fixtures);
		waitFor(() -> rows(a.listView) == 2);
		// Row 1 is S-1, that is d1.
		a.listView.performItemClick(null, 1, a.listView.getAdapter().getItemId(1));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(d1, open.getLongExtra("currId", -1));
		BarList bar = follow(open, BarList.class);
		assertEquals("Alpha Shop", ((TextView) bar.findViewById(R.id.order_partner)).getText().toString());

		// a change made in the editor comes back as RESULT_OK with currId: the list reloads and selects it
		PreferenceManager.getDefaultSharedPreferences(bar).edit().putBoolean("dont_confirm_accept", true).commit();
		Spinner status = bar.findViewById(R.id.order_status);
		// Changing the status through the listener counts as a change, so leaving returns
		// RESULT_OK.
		status.getOnItemSelectedListener().onItemSelected(status, null, 1, status.getAdapter().getItemId(1));
		bar.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(bar).getResultCode());
		// Selection moves to row 0 first, so ending on d1 shows that the reload selected it again.
		a.listView.setSelection(0);
		ListAdapter before = a.listView.getAdapter();
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(bar).getResultIntent());
		// The reload replaces the adapter object; waiting for a different one keeps the old rows
		// from being read.
		waitFor(() -> a.listView.getAdapter() != before);
		idle();
		assertEquals(d1, a.listView.getSelectedItemId());
	}

	@Test
	public void newDocumentAsksPayTypeFirst() {
		OrdersActivity a = openOrders(() -> {
			fixtures();
			DbUtils.saveNumber(8, (double) p1);
		});
		// With ask_paytype_new on, a new order first shows a list of pay types in a fragment
		// tagged dialog.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("ask_paytype_new", true).commit();
		menu(a, R.id.action_new_order);
		SimpleListDialogFragment dlg = (SimpleListDialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView types = dlg.getView().findViewById(R.id.listView1);
		// The pay-type rows load in the background.
		waitFor(() -> rows(types) > 1);
		long payType = types.getAdapter().getItemId(1);
		// Picking the second creates the document with that pay type and partner p1, whose id was
		// saved as number 8, and opens it straight away with no partner picker in between.
		types.performItemClick(null, 1, payType);
		idle();
		long id = count("select max(_id) from invoices");
		assertEquals(payType, count("select inv_pay_type from invoices where _id = " + id));
		assertEquals(p1, count("select inv_partner_id from invoices where _id = " + id));
		assertEquals(id, shadowOf(a).getNextStartedActivity().getLongExtra("currId", -1));
	}

	private AlertDialog longPress(OrdersActivity a, int pos, int choice) {
		// The listener is called with a null view, then the chosen action entry is clicked (1
		// deletes, 2 copies); the dialog returned is whatever came last, a confirmation or a
		// message.
		a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, pos,
				a.listView.getAdapter().getItemId(pos));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void deleteRemovesDocumentAndLinesButNotAccepted() {
		OrdersActivity a = openOrders(this::fixtures);
		waitFor(() -> rows(a.listView) == 2);
		// row 0 is S-2, accepted: refused
		AlertDialog info = longPress(a, 0, 1);
		// The refusal shows accept_cannot_mess, and the row stays.
		assertEquals(a.getString(R.string.accept_cannot_mess), shadowOf(info).getMessage().toString());
		assertEquals(1, count("select count(*) from invoices where _id = " + d2));

		AlertDialog confirm = longPress(a, 1, 1);
		// Confirming removes d1 together with its line.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(a.listView) == 1);
		assertEquals(0, count("select count(*) from invoices where _id = " + d1));
		assertEquals(0, count("select count(*) from invcitem where invcitem_invoice_id = " + d1));
	}

	@Test
	public void copyDuplicatesDocumentWithLines() {
		OrdersActivity a = openOrders(this::fixtures);
		waitFor(() -> rows(a.listView) == 2);
		// Copy needs no confirmation; the list grows to three.
		longPress(a, 1, 2);
		waitFor(() -> rows(a.listView) == 3);
		long id = count("select max(_id) from invoices");
		assertTrue(id > d1);
		assertEquals(p1, count("select inv_partner_id from invoices where _id = " + id));
		assertEquals(1, count("select inv_type from invoices where _id = " + id));
		// The copy keeps the partner, the type and the line total of 10.
		assertEquals(10, count("select sum(invcitem_total) from invcitem where invcitem_invoice_id = " + id));

		// unpaid, a copy beyond 25 documents is refused
		for (int i = 0; i < 20; i++) doc(1, "X" + i, p1, 0, 1);
		longPress(a, 1, 2);
		// 7 fixtures, 1 copy and 20 more make 28, and the refused copy leaves the count there.
		assertEquals(28, count("select count(*) from invoices"));
		assertEquals(a.getString(R.string.NoViewMessage2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void filterNarrowsListAndCanMatchNothing() {
		OrdersActivity a = openOrders(this::fixtures);
		waitFor(() -> rows(a.listView) == 2);

		// filterHelper is set while the filter dialog is open and cleared once it is applied.
		menu(a, R.id.search);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		View v = shadowOf(dlg).getView();
		assertNotNull(OrdersActivity.filterHelper);
		((CheckBox) v.findViewById(R.id.filter_ordIsNum)).setChecked(true);
		((EditText) v.findViewById(R.id.filter_ord_num)).setText("s-1");
		// s-1 matches S-1 whatever the case.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(a.listView) == 1);
		assertEquals("S-1", rowText(a.listView, 0, R.id.order_num));
		assertNull(OrdersActivity.filterHelper);

		// the number and an accepted state no document has together
		menu(a, R.id.search);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		v = shadowOf(dlg).getView();
		((CheckBox) v.findViewById(R.id.filter_ordIsAccept)).setChecked(true);
		v.findViewById(R.id.filter_ordAccYes).performClick();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(a.listView) == 0);

		// reset
		menu(a, R.id.search);
		// The neutral button resets: extraFilter becomes null and both rows come back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertNull(OrdersActivity.extraFilter);
		waitFor(() -> rows(a.listView) == 2);
	}

	/**
	 * The filter dialog opened last by filterView, which search confirms.
	 */
	private AlertDialog filterDlg;

	/** Opens the filter with every criterion off; the test ticks the ones it needs. */
	private View filterView(OrdersActivity a) {
		menu(a, R.id.search);
		filterDlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Filter", shadowOf(filterDlg).getTitle().toString());
		View v = shadowOf(filterDlg).getView();
		// The dialog keeps earlier criteria, so all nine boxes are cleared first.
		for (int id : new int[]{R.id.filter_ordIsNum, R.id.filter_ordIsDate, R.id.filter_ordIsDate2, R.id.filter_ordIsPartner,
				R.id.filter_ordIsItem, R.id.filter_ordIsAccept, R.id.filter_ordIsNote, R.id.filter_ordIsStatus, R.id.filter_ordIsPayType})
			((CheckBox) v.findViewById(id)).setChecked(false);
		return v;
	}

	private void search(OrdersActivity a, int expectedRows) {
		ListAdapter before = a.listView.getAdapter();
		filterDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a new adapter, or, when there was none before, for rows to appear; a search
		// must replace the adapter or fill an empty list for the wait to end.
		waitFor(() -> a.listView.getAdapter() != before || before == null && rows(a.listView) > 0);
		assertEquals(expectedRows, rows(a.listView));
	}

	private static void pickDate(View v, int button, int year, int month, int day) {
		v.findViewById(button).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based.
		dp.updateDate(year, month, day);
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void select(View v, int spinner, long id) {
		Spinner sp = v.findViewById(spinner);
		// Selects the position whose row id matches; with no match the spinner stays where it was.
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemIdAtPosition(i) == id) sp.setSelection(i);
	}

	@Test
	public void filterByNoteDatesStatusPayTypeAndPartner() {
		OrdersActivity a = openOrders(() -> {
			fixtures();
			// Only d2 gets a note, a date outside the month doc() uses, the first status and the
			// largest pay type id.
			BarList.database.db.execSQL("update invoices set inv_note = 'Call first', inv_date = '2024-01-05',"
					+ " inv_status_id = (select min(_id) from status), inv_pay_type = (select max(_id) from paytypes)"
					+ " where _id = " + d2);
		});
		waitFor(() -> rows(a.listView) == 2);
		View v = filterView(a);
		((CheckBox) v.findViewById(R.id.filter_ordIsNote)).setChecked(true);
		((EditText) v.findViewById(R.id.filter_ord_note)).setText("call");
		// call matches d2's note Call first whatever the case.
		search(a, 1);
		assertEquals("S-2", rowText(a.listView, 0, R.id.order_num));

		v = filterView(a);
		((CheckBox) v.findViewById(R.id.filter_ordIsDate)).setChecked(true);
		// Month index 2 is the month of doc()'s date; d2 was moved out of it and S-old is
		// inactive, so only S-1 remains.
		pickDate(v, R.id.filter_ord_date1, 2024, 2, 1);
		pickDate(v, R.id.filter_ord_date2, 2024, 2, 31);
		search(a, 1);
		assertEquals("S-1", rowText(a.listView, 0, R.id.order_num));

		v = filterView(a);
		((CheckBox) v.findViewById(R.id.filter_ordIsStatus)).setChecked(true);
		select(v, R.id.filter_status, count("select inv_status_id from invoices where _id = " + d2));
		((CheckBox) v.findViewById(R.id.filter_ordIsPayType)).setChecked(true);
		// d2's status paired with the smallest pay type id matches no document.
		select(v, R.id.filter_PayType, count("select min(_id) from paytypes"));
		search(a, 0);
		v = filterView(a);
		((CheckBox) v.findViewById(R.id.filter_ordIsPayType)).setChecked(true);
		// With only the pay type ticked and set to d2's, S-2 is found.
		select(v, R.id.filter_PayType, count("select inv_pay_type from invoices where _id = " + d2));
		search(a, 1);
		assertEquals("S-2", rowText(a.listView, 0, R.id.order_num));

		// the partner picked through the filter's button narrows the list
		v = filterView(a);
		// The partner button starts a second picker; its one row is Alpha Shop, and under type 1
		// that leaves S-1.
		v.findViewById(R.id.filter_ord_partner_select).performClick();
		AccountsActivityForId2 p = follow(shadowOf(a).getNextStartedActivity(), AccountsActivityForId2.class);
		waitFor(() -> rows(p.listView) == 1);
		p.listView.performItemClick(null, 0, p.listView.getAdapter().getItemId(0));
		search(a, 1);
		assertEquals("S-1", rowText(a.listView, 0, R.id.order_num));
	}
}
