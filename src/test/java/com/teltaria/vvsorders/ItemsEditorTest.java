/*
 * Exercises the item editors and the catalogue picker. EditItem2 is opened by tapping a catalogue
 * row or through the new-item menu, then edited through its fields, pickers, barcode list and
 * camera button, and saved. Its result intent is handed back to the catalogue to check the list
 * refresh. EditItem is built directly from an intent with currId, and ItemListActivity2 is reached
 * from an order's list menu. Each result is checked both in the returned intent and with queries
 * on the tables.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The item editors (EditItem2 from the catalogue, the older EditItem) and the catalogue picker. */
@RunWith(RobolectricTestRunner.class)
public class ItemsEditorTest extends ItemsBaseTest {

    static void tap(ListView lv, int pos) {
        // Builds the row view and clicks it with the adapter's id, then settles so the started
        // activity is queued.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    EditItem2 editFromCatalogue(ItemListActivity list, String name) {
        // A plain tap, not a long press, opens EditItem2 for the row.
        tap(list.listView, positionOf(list, name));
        return follow(list, EditItem2.class);
    }

    @Test
    public void editorSavesFieldsAndPictureAndTheCatalogueRefreshesTheRow() {
        // A purchase price of 4 is set directly, for the editor's price-in field to show.
        BarList.database.db.execSQL("update items set item_price_vendor = 4 where _id = ?", new Object[]{tea});
        ItemListActivity list = openCatalogue();
        EditItem2 editor = editFromCatalogue(list, "Tea");
        // Kept so the editor's result can be handed to the catalogue as the reply to this intent.
        Intent toEditor = lastIntent;
        assertEquals("Tea", text(editor, R.id.edit_item_name));
        assertEquals("4", text(editor, R.id.edit_item_price_in));
        type(editor, R.id.edit_item_name, "Green tea");

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        // Registers a handler for ACTION_IMAGE_CAPTURE in the shadow package manager, so the
        // capture intent resolves to an activity.
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        editor.findViewById(R.id.but_add_img_camera).performClick();
        Intent shot = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The bitmap comes in the "data" extra, where ACTION_IMAGE_CAPTURE returns its small
        // picture.
        shadowOf(editor).receiveResult(shot, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)));

        editor.findViewById(R.id.but_img_setting).performClick();
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) settings.findViewById(R.id.img_quality)).setText("");
        ok(settings);

        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(tea, result.getLongExtra("item_id", -1));
        assertEquals("Green tea", value("select item_name from items where _id=?", tea));
        // The purchase price stays at 4 through the save.
        assertEquals("4", value("select item_price_vendor from items where _id=?", tea));
        assertNotNull(value("select image_image from image where image_item_id=?", tea));

        shadowOf(list).receiveResult(toEditor, Activity.RESULT_OK, result);
        // Green tea now sorts after Coffee.
        assertEquals(Arrays.asList("Bread", "Coffee", "Green tea"), shown(list));
    }

    @Test
    public void barcodesAreAddedByTypingAndScanMarkedAsPackAndDeleted() {
        ItemListActivity list = openCatalogue();
        EditItem2 editor = editFromCatalogue(list, "Coffee");
        ViewGroup codes = editor.findViewById(R.id.list_recycled_parts);
        editor.findViewById(R.id.but_add_barcode).performClick();
        // Runs the pending fragment transaction, so the input dialog can be found by its tag.
        editor.getFragmentManager().executePendingTransactions();
        InputDialogFragment input = (InputDialogFragment) editor.getFragmentManager().findFragmentByTag("dialog");
        input.input.setText("4600010");
        ok((AlertDialog) input.getDialog());
        assertEquals(String.valueOf(coffee), value("select item_id from barcodes where code='4600010'"));

        editor.findViewById(R.id.but_add_barcode2).performClick();
        Intent scan = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The scanned code arrives in the SCAN_RESULT extra, giving a second barcode row.
        shadowOf(editor).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600011"));
        assertEquals(2, codes.getChildCount());

        ((ViewGroup) codes.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("1", value("select is_pack from barcodes where code='4600010'"));
        codes.getChildAt(1).findViewById(R.id.imageButton1).performClick();
        // Confirming removes the second barcode from the table and its row from the view.
        ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertNull(value("select code from barcodes where code='4600011'"));
        assertEquals(1, codes.getChildCount());
    }

    @Test
    public void newItemTakesNextCodeAndNewGroupAndIsAppended() {
        ItemListActivity list = openCatalogue();
        pickGroup(list, food);
        shadowOf(list).clickMenuItem(R.id.newItem);
        EditItem2 editor = follow(list, EditItem2.class);
        Intent toEditor = lastIntent;
        // The group count before the attempts, to compare against after the empty-name try.
        String groups = value("select count(*) from groups");
        editor.findViewById(R.id.but_add_group).performClick();
        // OK with an empty name adds no group.
        ok((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("empty name refused", groups, value("select count(*) from groups"));
        editor.findViewById(R.id.but_add_group).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Snacks");
        ok(d);
        type(editor, R.id.edit_item_name, "Rolls");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        Intent result = shadowOf(editor).getResultIntent();
        // isNewGroup is set because a group was created during the edit.
        assertTrue(result.getBooleanExtra("isNewGroup", false));
        long id = result.getLongExtra("item_id", -1);
        assertEquals("Snacks", value("select group_name from items join groups on groups._id=item_group_id where items._id=?", id));
        // The new item gets the code "1".
        assertEquals("1", value("select item_code from items where _id=?", id));

        shadowOf(list).receiveResult(toEditor, Activity.RESULT_OK, result);
        // Rolls is appended after Bread although it sits in the new group, and the drawer grows
        // from three entries to four.
        assertEquals(Arrays.asList("Bread", "Rolls"), shown(list));
        assertEquals(4, ((ListView) list.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void unitVendorCountryPickersAndExpiryAreSaved() {
        ItemListActivity list = openCatalogue();
        EditItem2 editor = editFromCatalogue(list, "Bread");
        int[] buttons = {R.id.but_add_unit, R.id.but_add_vendor, R.id.but_add_country};
        String[] names = {"loaf", "Bakery", "Freedonia"};
        for (int i = 0; i < buttons.length; i++) {
            editor.findViewById(buttons[i]).performClick();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText(names[i]);
            ok(d);
        }
        // the expiry date button next to the date text (android:onClick="setDate1")
        ((ViewGroup) editor.findViewById(R.id.item_edit_expirydate).getParent()).getChildAt(1).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is the first month, since DatePicker months count from zero; the saved text
        // shows it as 01.
        date.updateDate(2030, 0, 31);
        ok(date);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Unit, vendor, country and expiry are joined with '|' in one query, so one comparison
        // checks all four.
        assertEquals("loaf|Bakery|Freedonia|2030-01-31", value("select unit_name||'|'||vendor_name||'|'||country_name||'|'||item_expiry"
                + " from items join units on units._id=item_unit_id join vendors on vendors._id=item_vendor_id"
                + " join countries on countries._id=item_country_id where items._id=?", bread));
    }

    @Test
    public void olderEditorOpensTheItemItIsGivenAndSavesIt() {
        // Only currId and position are passed.
        Intent intent = new Intent(main, EditItem.class).putExtra("currId", bread).putExtra("position", 0);
        EditItem editor = Robolectric.buildActivity(EditItem.class, intent).setup().get();
        assertEquals("Bread", text(editor, R.id.edit_item_name));
        assertEquals("200", text(editor, R.id.edit_item_code));
        type(editor, R.id.edit_item_name, "Rye bread");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(bread, shadowOf(editor).getResultIntent().getLongExtra("item_id", -1));
        assertEquals("Rye bread", value("select item_name from items where _id=?", bread));
        // Still one item with code 200, so the save updated the existing row rather than adding
        // one.
        assertEquals("1", value("select count(*) from items where item_code='200'"));
    }

    @Test
    public void cataloguePickerAddsTheAppliedLineAndShowsThePickedQuantity() {
        long shop = insert("accounts", "account_name", "Shop", "account_type", 0);
        // A type-1 invoice linked to the Shop account.
        long inv = insert("invoices", "inv_type", 1, "inv_num", "7", "inv_partner_id", shop);
        BarList order = Robolectric.buildActivity(BarList.class, new Intent(main, BarList.class).putExtra("currId", inv))
                .setup().get();
        // Settles so the order screen finishes loading.
        settle();
        shadowOf(order).clickMenuItem(R.id.action_list);
        ItemListActivity2 picker = follow(order, ItemListActivity2.class);
        Intent toPicker = lastIntent;
        // The picker receives the invoice's id as invId.
        assertEquals(inv, toPicker.getLongExtra("invId", -1));
        int pos = positionOf(picker, "Tea");
        tap(picker.listView, pos);
        EditNum line = follow(picker, EditNum.class);
        Intent toLine = lastIntent;
        // Applies the default quantity; its result is passed back to the picker by hand below.
        shadowOf(line).clickMenuItem(R.id.action_apply);
        shadowOf(picker).receiveResult(toLine, Activity.RESULT_OK, shadowOf(line).getResultIntent());
        assertEquals("1", value("select invcitem_qty from invcitem where invcitem_invoice_id=? and invcitem_item_id=?", inv, tea));
        // The picker's row for Tea shows the picked quantity of 1.
        assertEquals("1", ((TextView) row(picker, pos).findViewById(R.id.item_selkol)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }
}
