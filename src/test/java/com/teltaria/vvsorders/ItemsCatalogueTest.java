/*
 * Drives the goods catalogue opened from MainActivity's Goods button through its groups drawer,
 * search box, filter dialog, sort and picture menus, row taps and long-press choices. Each test
 * checks what the list then shows and what the database holds. Reloads are observed through the
 * base class's after and shown, which wait for a new adapter. Dialogs are found as the latest
 * AlertDialog once the main looper has idled. inInvoice puts a good into a document, and deletion
 * and clearing then keep it.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The goods catalogue from MainActivity's Goods button. */
@RunWith(RobolectricTestRunner.class)
public class ItemsCatalogueTest extends ItemsBaseTest {

    static AlertDialog dialog() {
        // Idles first, so a dialog posted to the looper has been shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /** Long-press a row and choose an entry of ChooseItem (0 edit, 1 delete, 2 copy). */
    static void longPress(ItemListActivity list, String name, int choice) {
        int pos = positionOf(list, name);
        ListView lv = list.listView;
        // Calls the listener directly, with a freshly built row view and the adapter's id for that
        // position.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, pos), pos, lv.getAdapter().getItemId(pos));
        shadowOf(dialog()).clickOnItem(choice);
        settle();
    }

    void inInvoice(long itemId) {
        // An invoice of type 1 with one line of quantity 1 makes the good count as used in a
        // document.
        long inv = insert("invoices", "inv_type", 1, "inv_num", "1");
        insert("invcitem", "invcitem_invoice_id", inv, "invcitem_item_id", itemId, "invcitem_qty", 1);
    }

    @Test
    public void groupsDrawerShowsAllGoodsAndFiltersByGroup() {
        ItemListActivity list = openCatalogue();
        // The list is sorted by name.
        assertEquals(Arrays.asList("Bread", "Coffee", "Tea"), shown(list));
        // The drawer has three entries for the two groups.
        assertEquals(3, ((ListView) list.findViewById(R.id.left_drawer)).getAdapter().getCount());
        pickGroup(list, drinks);
        assertEquals(Arrays.asList("Coffee", "Tea"), shown(list));
        assertEquals("Drinks", ((TextView) list.findViewById(R.id.groupTitle)).getText().toString());
        // The pick is kept in the static currGroupId, which resetStatics sets back to 0 after each
        // test.
        assertEquals(drinks, ItemListActivity.currGroupId);
    }

    @Test
    public void searchBoxFiltersByNameAfterAPause() {
        ItemListActivity list = openCatalogue();
        // "tE" finds only Tea, so the match ignores case; 1300 ms lets the pause before searching
        // pass.
        assertEquals(Arrays.asList("Tea"), after(list, () -> {
            ((EditText) list.findViewById(R.id.editText1)).setText("tE");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        }));
        assertEquals(3, after(list, () -> {
            // button1 empties the search, and all three goods come back.
            list.findViewById(R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        }).size());
        // once the screen is destroyed (left or rotated) it no longer polls the box nor reloads
        ActivityController<ItemListActivity> c = Robolectric.buildActivity(ItemListActivity.class).setup();
        shown(c.get());
        // After destroy, typing and waiting 1300 ms must leave the adapter null, since no reload
        // ran.
        c.pause().stop().destroy();
        c.get().listView.setAdapter(null);
        ((EditText) c.get().findViewById(R.id.editText1)).setText("tE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        settle();
        assertNull(c.get().listView.getAdapter());
    }

    @Test
    public void filterDialogSearchesAndResets() {
        ItemListActivity list = openCatalogue();
        shadowOf(list).clickMenuItem(R.id.search);
        AlertDialog d = dialog();
        ((CheckBox) d.findViewById(R.id.filterIsCode)).setChecked(true);
        ((EditText) d.findViewById(R.id.filter_code)).setText("10");
        assertEquals(Arrays.asList("Coffee", "Tea"), after(list, () -> press(DialogInterface.BUTTON_POSITIVE)));
        // The checkbox state is kept in the FilterItemsInfo preferences.
        assertTrue(list.getSharedPreferences("FilterItemsInfo", 0).getBoolean("isCode", false));
        shadowOf(list).clickMenuItem(R.id.search);
        // The neutral button resets the filter: all three goods return and searchText is null.
        assertEquals(3, after(list, () -> press(DialogInterface.BUTTON_NEUTRAL)).size());
        assertNull(ItemListActivity.searchText);
    }

    @Test
    public void sortMenuOrdersByPriceCodeAndStock() {
        // Coffee's stock goes to -5, below Bread's -1, so the stock order differs from the code
        // and price orders.
        BarList.database.db.execSQL("update items set item_num = -5 where _id = ?", new Object[]{coffee});
        ItemListActivity list = openCatalogue();
        // Price rises: Bread 2, Tea 5, Coffee 12.5.
        assertEquals(Arrays.asList("Bread", "Tea", "Coffee"),
                after(list, () -> shadowOf(list).clickMenuItem(R.id.action_sort_price)));
        // Code rises: 100, 101, 200.
        assertEquals(Arrays.asList("Tea", "Coffee", "Bread"),
                after(list, () -> shadowOf(list).clickMenuItem(R.id.action_sort_code)));
        // Stock rises: -5, -1, 3.
        assertEquals(Arrays.asList("Coffee", "Bread", "Tea"),
                after(list, () -> shadowOf(list).clickMenuItem(R.id.action_sort_num)));
    }

    @Test
    public void picturesShownOrMarkedAndTheirSize() {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // An 8 by 8 JPEG, stored as Base64 text, gives Tea and only Tea a picture.
        insert("image", "image_item_id", tea, "image_image", Base64.encodeToString(out.toByteArray(), 0));
        ItemListActivity list = openCatalogue();
        View teaRow = row(list, positionOf(list, "Tea"));
        // With pictures on, the row shows the picture view and hides the marker.
        assertEquals(View.VISIBLE, teaRow.findViewById(R.id.menuIcon).getVisibility());
        assertEquals(View.GONE, teaRow.findViewById(R.id.item_is_img).getVisibility());
        // Toggling the picture setting turns showImage off, and rows then mark only the goods that
        // have a picture.
        after(list, () -> shadowOf(list).clickMenuItem(R.id.setting_showimage));
        assertFalse(list.getSharedPreferences("Options", 0).getBoolean("showImage", true));
        assertEquals(View.VISIBLE, row(list, positionOf(list, "Tea")).findViewById(R.id.item_is_img).getVisibility());
        assertEquals(View.GONE, row(list, positionOf(list, "Bread")).findViewById(R.id.item_is_img).getVisibility());

        shadowOf(list).clickMenuItem(R.id.setting_sizeimage);
        ((EditText) shadowOf(dialog()).getView()).setText("200");
        // 200 is accepted and saved as sizeImageInList.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(200, list.getSharedPreferences("Options", 0).getInt("sizeImageInList", 0));
        shadowOf(list).clickMenuItem(R.id.setting_sizeimage);
        ((EditText) shadowOf(dialog()).getView()).setText("5");
        press(DialogInterface.BUTTON_POSITIVE);
        // 5 is refused, and the stored size stays at 200.
        assertEquals(200, list.getSharedPreferences("Options", 0).getInt("sizeImageInList", 0));
    }

    @Test
    public void rowShowsStockAndPriceAndMarkIsWritten() {
        ItemListActivity list = openCatalogue();
        View teaRow = row(list, positionOf(list, "Tea"));
        // Tea's stock of 3 is shown as "3"; for the price only the leading 5 is checked.
        assertEquals("3", ((TextView) teaRow.findViewById(R.id.item_ostat)).getText().toString());
        assertTrue(((TextView) teaRow.findViewById(R.id.item_price)).getText().toString().startsWith("5"));
        teaRow.findViewById(R.id.item_mark).performClick();
        // Tapping the mark writes 1 to item_mark at once.
        assertEquals("1", value("select item_mark from items where _id=?", tea));
    }

    @Test
    public void longPressEditOpensTheEditorForTheRow() {
        ItemListActivity list = openCatalogue();
        longPress(list, "Tea", 0);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EditItem2.class.getName(), started.intent.getComponent().getClassName());
        // Edit uses request code 12, and Tea's position is 2 because it is third in name order.
        assertEquals(12, started.requestCode);
        assertEquals(tea, started.intent.getLongExtra("currId", -1));
        assertEquals(2, started.intent.getIntExtra("position", -1));
    }

    @Test
    public void longPressDeleteRemovesUnusedGoodsAndRefusesUsedOnesKeepingBarcodes() {
        inInvoice(tea);
        ItemListActivity list = openCatalogue();
        // Bread is in no document, so it is deleted.
        longPress(list, "Bread", 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Coffee", "Tea"), shown(list));
        assertNull(value("select _id from items where _id=?", bread));

        longPress(list, "Tea", 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Tea is in a document, so deletion is refused with list_delete_error, and its barcode
        // stays.
        assertEquals(list.getString(R.string.list_delete_error), shadowOf(dialog()).getMessage().toString());
        assertEquals(Arrays.asList("Coffee", "Tea"), shown(list));
        assertEquals("4600001", value("select code from barcodes where item_id=?", tea));
    }

    @Test
    public void longPressCopyAppendsACopyWithTheNextCode() {
        ItemListActivity list = openCatalogue();
        longPress(list, "Tea", 2);
        // The copy goes to the end of the list rather than to its place in name order.
        assertEquals(Arrays.asList("Bread", "Coffee", "Tea", "Tea"), shown(list));
        assertEquals("2", value("select count(*) from items where item_name='Tea' and item_group_id=?", drinks));
        // The copy gets a code other than the original's 100.
        assertFalse("100".equals(((ItemListAdapter) list.listView.getAdapter()).items.get(3).code));
    }

    @Test
    public void clearUnusedGoodsKeepsGoodsOfDocuments() {
        inInvoice(tea);
        ItemListActivity list = openCatalogue();
        shadowOf(list).clickMenuItem(R.id.action_clearitems);
        // Only Tea remains, because it is in a document.
        assertEquals(Arrays.asList("Tea"), after(list, () -> press(DialogInterface.BUTTON_POSITIVE)));
        // One drawer entry fewer than the three at the start.
        assertEquals(2, ((ListView) list.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void printListOpensItemListFormsWithGroupAndFilter() {
        ItemListActivity list = openCatalogue();
        pickGroup(list, food);
        shadowOf(list).clickMenuItem(R.id.action_print);
        Intent print = shadowOf(list).getNextStartedActivity();
        assertEquals(PrintDocList.class.getName(), print.getComponent().getClassName());
        // Print goes to PrintDocList with typeDoc 11, the picked group as extId, and a filter on
        // item_group_id.
        assertEquals(11, print.getIntExtra("typeDoc", -1));
        assertEquals(food, print.getLongExtra("extId", -1));
        assertEquals(" item_group_id = " + food, print.getStringExtra("filter"));
    }

    @Test
    public void newItemObeysTheFreeTierLimit() {
        ItemListActivity list = openCatalogue();
        shadowOf(list).clickMenuItem(R.id.newItem);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EditItem2.class.getName(), started.intent.getComponent().getClassName());
        // A new item uses request code 13 and carries isNew.
        assertEquals(13, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("isNew", false));

        // The 3 fixture goods plus 67 make 70, and with 70 present the next new item is refused.
        for (int i = 0; i < 67; i++) item("x" + i, "Item " + i, 1, 0, food);
        while (shadowOf(list).getNextStartedActivityForResult() != null) continue;
        shadowOf(list).clickMenuItem(R.id.newItem);
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        // The refusal shows NoViewMessage2 instead of starting the editor.
        assertEquals(list.getString(R.string.NoViewMessage2), shadowOf(dialog()).getMessage().toString());
    }
}
