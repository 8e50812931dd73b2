package com.teltaria.vvsorders;

import static com.teltaria.vvsorders.OrdersListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RevAScratchTest {
	@Before public void setUp() { new OrdersListTest().setUp(); }
	@After public void tearDown() { new OrdersListTest().tearDown(); }

	long p1, p2, d1, d2, d3;

	OrdersActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		p1 = partner("Alpha Shop", "A1", 0);
		p2 = partner("Beta Supply", "B1", 0);
		d1 = doc(1, "S-1", p1, 0, 1);
		d2 = doc(1, "S-2", p2, 0, 1);
		d3 = doc(1, "S-3", p1, 0, 1);
		BarList.database.db.execSQL("update invoices set inv_note='urgent call', inv_status_id=(select min(_id) from status), inv_pay_type=(select min(_id) from paytypes), inv_date='2024-01-05' where _id=" + d2);
		main.findViewById(R.id.buttonOrders).performClick();
		OrdersActivity a = follow(shadowOf(main).getNextStartedActivity(), OrdersActivity.class);
		waitFor(() -> rows(a.listView) == 3);
		return a;
	}

	AlertDialog filter(OrdersActivity a) {
		menu(a, R.id.search);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void search(OrdersActivity a, AlertDialog dlg, int n) {
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(a.listView) == n);
		System.out.println("FILTER: " + OrdersActivity.extraFilter);
	}

	void uncheckAll(View v) {
		for (int id : new int[]{R.id.filter_ordIsNum, R.id.filter_ordIsDate, R.id.filter_ordIsDate2, R.id.filter_ordIsPartner,
				R.id.filter_ordIsItem, R.id.filter_ordIsAccept, R.id.filter_ordIsNote, R.id.filter_ordIsStatus, R.id.filter_ordIsPayType})
			((CheckBox) v.findViewById(id)).setChecked(false);
	}

	@Test
	public void filters() {
		OrdersActivity a = open();
		// note
		AlertDialog dlg = filter(a); View v = shadowOf(dlg).getView(); uncheckAll(v);
		((CheckBox) v.findViewById(R.id.filter_ordIsNote)).setChecked(true);
		((EditText) v.findViewById(R.id.filter_ord_note)).setText("URGENT");
		search(a, dlg, 1);
		assertEquals("S-2", rowText(a.listView, 0, R.id.order_num));
		// status
		dlg = filter(a); v = shadowOf(dlg).getView(); uncheckAll(v);
		((CheckBox) v.findViewById(R.id.filter_ordIsStatus)).setChecked(true);
		Spinner sp = v.findViewById(R.id.filter_status);
		long st = count("select inv_status_id from invoices where _id = " + d2);
		for (int i = 0; i < sp.getCount(); i++) if (sp.getItemIdAtPosition(i) == st) sp.setSelection(i);
		System.out.println("status count " + sp.getCount() + " sel " + sp.getSelectedItemId());
		search(a, dlg, 1);
		// pay type
		dlg = filter(a); v = shadowOf(dlg).getView(); uncheckAll(v);
		((CheckBox) v.findViewById(R.id.filter_ordIsPayType)).setChecked(true);
		sp = v.findViewById(R.id.filter_PayType);
		System.out.println("pay count " + sp.getCount() + " sel " + sp.getSelectedItemId());
		long pt = count("select inv_pay_type from invoices where _id = " + d2);
		for (int i = 0; i < sp.getCount(); i++) if (sp.getItemIdAtPosition(i) != pt) sp.setSelection(i);
		search(a, dlg, 0);
		dlg = filter(a); v = shadowOf(dlg).getView();
		sp = v.findViewById(R.id.filter_PayType);
		for (int i = 0; i < sp.getCount(); i++) if (sp.getItemIdAtPosition(i) == pt) sp.setSelection(i);
		search(a, dlg, 1);
		// date: today by default matches d1,d3 (created today? no: doc() uses 2024-03-12)
		dlg = filter(a); v = shadowOf(dlg).getView(); uncheckAll(v);
		((CheckBox) v.findViewById(R.id.filter_ordIsDate)).setChecked(true);
		v.findViewById(R.id.filter_ord_date1).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(2024, 0, 1);
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		v.findViewById(R.id.filter_ord_date2).performClick();
		dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(2024, 0, 31);
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		search(a, dlg, 1);
		assertEquals("S-2", rowText(a.listView, 0, R.id.order_num));
		// partner picked through the button, then applied
		dlg = filter(a); v = shadowOf(dlg).getView(); uncheckAll(v);
		v.findViewById(R.id.filter_ord_partner_select).performClick();
		AccountsActivityForId2 p = follow(shadowOf(a).getNextStartedActivity(), AccountsActivityForId2.class);
		waitFor(() -> rows(p.listView) == 2);
		p.listView.performItemClick(null, 0, p1);
		search(a, dlg, 2);
		// reopen the dialog: state kept
		dlg = filter(a); v = shadowOf(dlg).getView();
		assertTrue(((CheckBox) v.findViewById(R.id.filter_ordIsPartner)).isChecked());
		assertEquals("Alpha Shop", ((TextView) v.findViewById(R.id.filter_ord_partner)).getText().toString());
	}

	@Test
	public void newWithPayTypeAndReselect() {
		OrdersActivity a = open();
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("ask_paytype_new", true).commit();
		DbUtils.saveNumber(8, (double) p2);
		menu(a, R.id.action_new_order);
		idle();
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(f);
		ListView lv = ((SimpleListDialogFragment) f).getView().findViewById(R.id.listView1);
		waitFor(() -> rows(lv) > 1);
		long pt = lv.getAdapter().getItemId(1);
		lv.performItemClick(null, 1, pt);
		idle();
		long id = count("select max(_id) from invoices");
		assertEquals(pt, count("select inv_pay_type from invoices where _id = " + id));
		assertEquals(p2, count("select inv_partner_id from invoices where _id = " + id));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(id, open.getLongExtra("currId", -1));
		waitFor(() -> rows(a.listView) == 4);
		// RESULT_OK with an id reselects
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("currId", d1));
		waitFor(() -> rows(a.listView) == 4);
		idle();
		System.out.println("selected pos " + a.listView.getSelectedItemPosition() + " id " + a.listView.getSelectedItemId() + " d1 " + d1);
	}

	@Test
	public void copyOverLimit() {
		OrdersActivity a = open();
		for (int i = 0; i < 25; i++) doc(1, "X" + i, p1, 0, 1);
		waitFor(() -> true);
		a.reloadOrders(-1);
		waitFor(() -> rows(a.listView) == 28);
		long before = count("select count(*) from invoices");
		a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, 0, a.listView.getAdapter().getItemId(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals(before, count("select count(*) from invoices"));
		assertEquals(a.getString(R.string.NoViewMessage2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void optionsEditPartnerAndOrg() {
		OrdersActivity a = open();
		BarList.database.db.execSQL("update invoices set inv_org_id = 3 where _id = " + d3);
		a.listView.performItemClick(null, 0, d3);
		BarList bar = follow(shadowOf(a).getNextStartedActivity(), BarList.class);
		menu(bar, R.id.action_order_options);
		OrderOptions o = follow(shadowOf(bar).getNextStartedActivity(), OrderOptions.class);
		o.findViewById(R.id.order_options_partner_edit).performClick();
		Intent e = shadowOf(o).getNextStartedActivity();
		assertEquals(EditAccount2.class.getName(), e.getComponent().getClassName());
		assertEquals(p1, e.getLongExtra("currId", -1));
		EditAccount2 ed = follow(e, EditAccount2.class);
		((EditText) ed.findViewById(R.id.acc_edit_name)).setText("Alpha 2");
		menu(ed, R.id.action_save);
		shadowOf(o).receiveResult(e, Activity.RESULT_OK, shadowOf(ed).getResultIntent());
		assertEquals("Alpha 2", ((TextView) o.findViewById(R.id.order_options_partner)).getText().toString());
		o.findViewById(R.id.order_options_org_edit).performClick();
		e = shadowOf(o).getNextStartedActivity();
		System.out.println("org id " + e.getLongExtra("currId", -1));
		ed = follow(e, EditAccount2.class);
		assertEquals("My company", ((EditText) ed.findViewById(R.id.acc_edit_name)).getText().toString());
		Spinner sp = ed.findViewById(R.id.acc_edit_type);
		System.out.println("org type sel " + sp.getSelectedItemId());
		((EditText) ed.findViewById(R.id.acc_edit_name)).setText("My firm");
		menu(ed, R.id.action_save);
		shadowOf(o).receiveResult(e, Activity.RESULT_OK, shadowOf(ed).getResultIntent());
		assertEquals("My firm", ((TextView) o.findViewById(R.id.order_options_org)).getText().toString());
		assertEquals(2, count("select account_type from accounts where account_name='My firm'"));
	}
}
