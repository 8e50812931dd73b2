/*
 * Exercises the partner screens end to end under Robolectric, using the shared fixture and helpers
 * of OrdersListTest. Each test starts from MainActivity through open(), which also inserts two
 * customers and one supplier and stores their ids in the fields. The tests then follow each
 * started Intent into the next activity and check list rows, dialog messages, Intent extras and
 * database rows. The last two tests reach partners from the Orders screen, through the document
 * options and the order filter.
 */
package com.teltaria.vvsorders;

import static com.teltaria.vvsorders.OrdersListTest.count;
import static com.teltaria.vvsorders.OrdersListTest.doc;
import static com.teltaria.vvsorders.OrdersListTest.follow;
import static com.teltaria.vvsorders.OrdersListTest.idle;
import static com.teltaria.vvsorders.OrdersListTest.menu;
import static com.teltaria.vvsorders.OrdersListTest.partner;
import static com.teltaria.vvsorders.OrdersListTest.rowText;
import static com.teltaria.vvsorders.OrdersListTest.rows;
import static com.teltaria.vvsorders.OrdersListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Partners (issue 6), each job started from MainActivity's Partners (or Orders) button. */
@RunWith(RobolectricTestRunner.class)
public class PartnersTest {

	/**
	 * Account ids returned by partner(...), filled in by open(); they stay unset until a test
	 * calls open() or openPartners().
	 */
	private long buyer1, buyer2, supplier;

	@Before
	public void setUp() {
		// Delegates to a fresh OrdersListTest, so both classes run on the same database and static
		// setup.
		new OrdersListTest().setUp();
	}

	@After
	public void tearDown() {
		new OrdersListTest().tearDown();
	}

	/**
	 * Builds the main screen, inserts the three partners after idle(), clicks the given button and
	 * follows the Intent it started. The result is an activity of type cls that is already
	 * running.
	 */
	private <T extends Activity> T open(int button, Class<T> cls) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// The last argument is the account type: the two 0 rows are customers and the 1 row is the
		// supplier.
		buyer1 = partner("Alpha Shop", "A1", 0);
		buyer2 = partner("Omega Market", "O7", 0);
		supplier = partner("Beta Supply", "B1", 1);
		main.findViewById(button).performClick();
		return follow(shadowOf(main).getNextStartedActivity(), cls);
	}

	private AccountsActivity openPartners() {
		AccountsActivity a = open(R.id.buttonPartners, AccountsActivity.class);
		// The partners list starts with two rows, the two type-0 customers, so the supplier is not
		// shown until the drawer filter changes.
		waitFor(() -> rows(a.listView) == 2);
		return a;
	}

	@Test
	public void partnersOfEachTypeListedAndSearched() {
		AccountsActivity a = openPartners();
		assertEquals("Alpha Shop", rowText(a.listView, 0, R.id.acc_name));
		ListView drawer = a.findViewById(R.id.left_drawer);
		// rows: all accounts, customers, suppliers, own organisations
		drawer.performItemClick(null, 2, 1);
		waitFor(() -> rows(a.listView) == 1);
		assertEquals("Beta Supply", rowText(a.listView, 0, R.id.acc_name));
		// Position 0 shows all accounts: 4 rows, the three partners made in open() plus one
		// account already present.
		drawer.performItemClick(null, 0, -1);
		waitFor(() -> rows(a.listView) == 4);

		((EditText) a.findViewById(R.id.editText1)).setText("mega");
		waitFor(() -> rows(a.listView) == 1);
		assertEquals("O7", rowText(a.listView, 0, R.id.acc_code));
	}

	@Test
	public void foundByTypedOrScannedCode() {
		AccountsActivity a = openPartners();
		menu(a, R.id.findByCode);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText("O7");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(EditAccount2.class.getName(), edit.getComponent().getClassName());
		assertEquals(buyer2, edit.getLongExtra("currId", -1));

		menu(a, R.id.findByCamera);
		Intent scan = shadowOf(a).getNextStartedActivity();
		// The scan Intent that the activity started is reused as the request for both results;
		// "A1" resolves to buyer1.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A1"));
		assertEquals(buyer1, shadowOf(a).getNextStartedActivity().getLongExtra("currId", -1));

		// A code that matches no account starts nothing and shows the not-found message with the
		// scanned code put into it.
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ZZ"));
		idle();
		assertEquals(a.getString(R.string.account_not_found_mess, "ZZ"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void newPartnerAddedWithNextCode() {
		AccountsActivity a = openPartners();
		menu(a, R.id.newAccount);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// currId -1 asks EditAccount2 for a new account rather than an edit.
		assertEquals(-1, intent.getLongExtra("currId", 0));
		EditAccount2 e = follow(intent, EditAccount2.class);
		((EditText) e.findViewById(R.id.acc_edit_name)).setText("Gamma Store");
		((EditText) e.findViewById(R.id.acc_edit_discount)).setText("5");
		menu(e, R.id.action_save);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		long id = shadowOf(e).getResultIntent().getLongExtra("item_id", -1);
		// count returns the first column of the first row, so these three checks read type 0, code
		// 1 and discount 5 straight from the saved row.
		assertEquals(0, count("select account_type from accounts where _id = " + id));
		assertEquals(1, count("select account_code from accounts where _id = " + id));
		assertEquals(5, count("select account_discount from accounts where _id = " + id));

		// Passing the editor's result back makes the list reload: 2 customers plus the new one
		// gives 3 rows.
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		waitFor(() -> rows(a.listView) == 3);
	}

	@Test
	public void newPartnerRefusedAtFreeLimit() {
		AccountsActivity a = openPartners();
		// Adds 45 more customers, 47 in all. At that size the New action starts no activity and
		// shows NoViewMessage2 instead.
		for (int i = 0; i < 45; i++) partner("P" + i, "C" + i, 0);
		menu(a, R.id.newAccount);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.NoViewMessage2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void partnerEdited() {
		AccountsActivity a = openPartners();
		// Row 0 is Alpha Shop (buyer1); the adapter's item id is passed as the clicked id.
		a.listView.performItemClick(null, 0, a.listView.getAdapter().getItemId(0));
		EditAccount2 e = follow(shadowOf(a).getNextStartedActivity(), EditAccount2.class);
		EditText name = e.findViewById(R.id.acc_edit_name);
		assertEquals("Alpha Shop", name.getText().toString());
		name.setText("Alpha Shop Ltd");
		((EditText) e.findViewById(R.id.acc_edit_phone)).setText("555");
		menu(e, R.id.action_save);
		assertEquals(buyer1, shadowOf(e).getResultIntent().getLongExtra("item_id", -1));
		// The row is matched on the edited name and phone together with the unchanged code and
		// type, so saving changed only the fields that were typed.
		assertEquals(1, count("select count(*) from accounts where account_name = 'Alpha Shop Ltd'"
				+ " and account_phone = '555' and account_code = 'A1' and account_type = 0"));
	}

	@Test
	public void partnerDeletedUnlessInUse() {
		AccountsActivity a = openPartners();
		// Creates a document that refers to buyer1, which makes buyer1 an account in use.
		doc(1, "S-1", buyer1, 0, 1);
		// row 0, Alpha Shop, has a document
		a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, a.listView, 0, buyer1);
		// Item 1 of the long-press menu is delete. For an account in use it shows
		// acc_delete_err_mess and keeps the row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(a.getString(R.string.acc_delete_err_mess),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, a.listView, 1, buyer2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// For buyer2, which has no documents, delete asks for confirmation, and the positive
		// button removes it, leaving one row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(a.listView) == 1);
		assertEquals(0, count("select count(*) from accounts where _id = " + buyer2));
		assertEquals(1, count("select count(*) from accounts where _id = " + buyer1));
	}

	@Test
	public void documentOptionsEditPartnerAndOrganisation() {
		OrdersActivity o = open(R.id.buttonOrders, OrdersActivity.class);
		// An invoice for buyer1 is created after the list opened, so reloadOrders(-1) is called to
		// make it appear.
		long inv = DbUtils.createInvoice(1, buyer1, null, null);
		o.reloadOrders(-1);
		waitFor(() -> rows(o.listView) == 1);
		o.listView.performItemClick(null, 0, inv);
		BarList bar = follow(shadowOf(o).getNextStartedActivity(), BarList.class);
		menu(bar, R.id.action_order_options);
		OrderOptions opt = follow(shadowOf(bar).getNextStartedActivity(), OrderOptions.class);
		// Each pair is {edit button, label showing the account name} for the partner and for the
		// own organisation.
		int[][] buttons = {{R.id.order_options_partner_edit, R.id.order_options_partner}, {R.id.order_options_org_edit, R.id.order_options_org}};
		// The organisation id is read through DbUtils.getFloatNumber(5) and cast to long for
		// comparison with the currId extra.
		long[] ids = {buyer1, (long) DbUtils.getFloatNumber(5)};
		for (int i = 0; i < 2; i++) {
			opt.findViewById(buttons[i][0]).performClick();
			Intent edit = shadowOf(opt).getNextStartedActivity();
			assertEquals(EditAccount2.class.getName(), edit.getComponent().getClassName());
			assertEquals(ids[i], edit.getLongExtra("currId", -1));
			EditAccount2 e = follow(edit, EditAccount2.class);
			((EditText) e.findViewById(R.id.acc_edit_name)).setText("Renamed " + i);
			menu(e, R.id.action_save);
			// Delivering the editor's result to OrderOptions refreshes the label, and the new name
			// is checked both on screen and in the accounts table.
			shadowOf(opt).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
			assertEquals("Renamed " + i, ((TextView) opt.findViewById(buttons[i][1])).getText().toString());
			assertEquals("Renamed " + i, DbUtils.getStringField("accounts", ids[i], "account_name"));
		}
		// Editing the organisation through the same EditAccount2 leaves its account_type at 2.
		assertEquals(2, count("select account_type from accounts where _id = " + ids[1]));
	}

	@Test
	public void pickedForOrderFilter() {
		OrdersActivity o = open(R.id.buttonOrders, OrdersActivity.class);
		menu(o, R.id.search);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.findViewById(R.id.filter_ord_partner_select).performClick();
		Intent pick = shadowOf(o).getNextStartedActivity();
		// The partner button in the filter dialog opens AccountsActivityForId2, which lists the
		// two customers.
		assertEquals(AccountsActivityForId2.class.getName(), pick.getComponent().getClassName());
		AccountsActivityForId2 p = follow(pick, AccountsActivityForId2.class);
		waitFor(() -> rows(p.listView) == 2);
		// Picking row 1 (Omega Market) finishes the picker. No result is passed back by hand, yet
		// the static filterHelper, the checkbox and the label in the still-open dialog all show
		// buyer2.
		p.listView.performItemClick(null, 1, p.listView.getAdapter().getItemId(1));
		assertTrue(p.isFinishing());
		assertEquals(buyer2, OrdersActivity.filterHelper.partnerId);
		assertTrue(((CheckBox) dlg.findViewById(R.id.filter_ordIsPartner)).isChecked());
		assertEquals("Omega Market", ((TextView) dlg.findViewById(R.id.filter_ord_partner)).getText().toString());
	}
}
