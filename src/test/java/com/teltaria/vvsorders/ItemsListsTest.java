/*
 * Drives the reference-list screens that open from the main activity's list menu, checking both
 * the rows shown and the rows stored in the database. The static helpers work on whichever
 * AlertDialog is latest, so each step must open its dialog before the next helper reads one. They
 * find a row's adapter position by its id, tap it, long-press it and pick Delete, or type into a
 * dialog and press OK. The tests cover the groups, units, countries and account-types lists. They
 * rely on the main activity, last intent, seeded ids and query helpers that the base class
 * provides.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reference lists from MainActivity's list menu. */
@RunWith(RobolectricTestRunner.class)
public class ItemsListsTest extends ItemsBaseTest {

    /**
     * Calls settle() and then returns the dialog Robolectric recorded last; every helper below
     * reads dialogs only through this.
     */
    static AlertDialog dialog() {
        settle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static int position(SimpleList list, long id) {
        ListView lv = list.findViewById(R.id.listView1);
        // Scans the adapter's item ids one by one, because a row's position need not match its id;
        // returns -1 when no row carries that id.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (lv.getAdapter().getItemId(i) == id) return i;
        return -1;
    }

    static void tap(SimpleList list, long id) {
        ListView lv = list.findViewById(R.id.listView1);
        int p = position(list, id);
        // A row view is built through the adapter so the click listener receives a view, a
        // position and an id, as it would from a real tap.
        lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, id);
        settle();
    }

    /** Long-press the row (it offers Edit and Delete only) and choose Delete, then confirm. */
    static void delete(SimpleList list, long id) {
        ListView lv = list.findViewById(R.id.listView1);
        int p = position(list, id);
        // The long-click listener is called directly with a built row view rather than by
        // simulating a press.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(p, null, lv), p, id);
        // The long-press menu must hold exactly two entries; index 1 below is Delete.
        assertEquals(2, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(1);
        settle();
        // The second ok() confirms the delete question that Delete opens.
        ok();
    }

    static void enter(String s) {
        ((EditText) shadowOf(dialog()).getView()).setText(s);
        // Presses the dialog's positive button after the text is set; ok() also settles.
        ok();
    }

    <T extends SimpleList> T open(int menuId, Class<T> cls) {
        shadowOf(main).clickMenuItem(menuId);
        return follow(main, cls);
    }

    @Test
    public void groupsAreAddedRenamedAndAUsedGroupIsNotDeleted() {
        SimpleList list = open(R.id.list_menu_groups, SimpleList.class);
        // The same SimpleList screen serves several tables and is told which one through the
        // "Table" extra.
        assertEquals("groups", lastIntent.getStringExtra("Table"));
        ListView lv = list.findViewById(R.id.listView1);
        // The fresh database starts with two groups.
        assertEquals(2, lv.getAdapter().getCount());
        shadowOf(list).clickMenuItem(R.id.simple_list_add);
        // A name of one space must be refused, so the row count stays at two.
        enter(" ");
        assertEquals("empty name refused", 2, lv.getAdapter().getCount());
        shadowOf(list).clickMenuItem(R.id.simple_list_add);
        enter("Snacks");
        long snacks = Long.parseLong(value("select _id from groups where group_name='Snacks'"));
        // Tapping an existing row opens the name dialog for that row, and enter() replaces the
        // name.
        tap(list, snacks);
        enter("Sweets");
        assertEquals("Sweets", value("select group_name from groups where _id=?", snacks));

        // drinks is a group that the seeded data uses, so Delete shows list_delete_error and the
        // row stays.
        delete(list, drinks);
        assertEquals(list.getString(R.string.list_delete_error), shadowOf(dialog()).getMessage().toString());
        assertEquals("Drinks", value("select group_name from groups where _id=?", drinks));
        delete(list, snacks);
        assertNull(value("select _id from groups where _id=?", snacks));
        // The ListView is looked up again after the deletion; two rows remain, the seeded ones.
        assertEquals(2, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
    }

    @Test
    public void unitsAndCountriesAreEditedWithNameAndCode() {
        UnitList units = open(R.id.list_menu_units, UnitList.class);
        shadowOf(units).clickMenuItem(R.id.simple_list_add);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editText1)).setText("Box");
        ((EditText) d.findViewById(R.id.editText2)).setText("BX");
        ok();
        assertEquals("BX", value("select unit_code from units where unit_name='Box'"));

        // Inserted straight into the table before the list is opened, so the new row is listed.
        long utopia = insert("countries", "country_name", "Utopia", "country_code", "UT");
        CountryList countries = open(R.id.list_menu_countries, CountryList.class);
        tap(countries, utopia);
        d = dialog();
        // The edit dialog is filled in with the stored name.
        assertEquals("Utopia", ((EditText) d.findViewById(R.id.editText1)).getText().toString());
        ((EditText) d.findViewById(R.id.editText2)).setText("UO");
        ok();
        assertEquals("UO", value("select country_code from countries where _id=?", utopia));
    }

    @Test
    public void anAccountTypeInUseIsNotDeleted() {
        long agents = insert("account_types", "type_name", "Agents", "parent_id", 0);
        // The seeded account "My company" points at this account type, which makes the type in
        // use.
        long used = Long.parseLong(value("select account_type from accounts where account_name='My company'"));
        AccountTypesList types = open(R.id.list_menu_accounts_types, AccountTypesList.class);
        ListView lv = types.findViewById(R.id.listView1);
        int p = position(types, used);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(p, null, lv), p, used);
        // Picking Delete on a type in use shows account_type_delete_error at once, with no
        // confirmation step first.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(types.getString(R.string.account_type_delete_error), shadowOf(dialog()).getMessage().toString());
        assertEquals(String.valueOf(used), value("select _id from account_types where _id=?", used));
        // The unused type, with parent_id 0, goes through the full long-press, Delete and confirm
        // path and is removed.
        delete(types, agents);
        assertNull(value("select _id from account_types where _id=?", agents));
    }
}
