/*
 * Tests the print-form screens on top of PrintTestBase: PrintDocList opened from the Reports,
 * order, partners, goods and item-card screens, the long-press copy, delete and edit actions, the
 * PrintEditForm editor with its VbrField field picker, and importing form sets from the menu or an
 * XML file. A form is run with runForm, and its HTML output is read back with fileOf.
 * RhinoWebViewShadow and RecordingPrintManager replace the WebView and print service while the
 * forms run. Forms are rows of docs1, where doc_type holds the typeDoc of the list that owns them
 * and doc_form holds the script.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The form list (PrintDocList), the form editor (PrintEditForm) and importing forms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebViewShadow.class, PrintTestBase.RecordingPrintManager.class})
public class PrintFormsTest extends PrintTestBase {

    @Test
    public void reportsButtonRunsReportFormIntoPreview() throws Exception {
        startMain();
        addOrder();
        main.findViewById(R.id.buttonReports).performClick();
        PrintDocList list = follow(main, PrintDocList.class);
        // The Reports button opens the list with typeDoc 13, the type that owns "Documents
        // summary".
        assertEquals(13, list.getIntent().getIntExtra("typeDoc", -1));

        PrintPreview preview = runForm(list, "Documents summary");
        String path = preview.getIntent().getStringExtra("fileName");
        assertTrue(path.startsWith(DateAndRoundingUtils.getDownloadDirectory().getAbsolutePath()));
        String html = fileOf(preview);
        // The one order added by addOrder appears as one sales invoice totalling 19.75.
        assertTrue(html, html.contains("<td>Sales invoices</td><td align=\"right\">1</td><td align=\"right\">19.75</td>"));
        assertEquals("file://" + path, shadowOf((WebView) preview.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void documentPrintedFromOrderScreen() throws Exception {
        startMain();
        long order = addOrder();
        BarList bar = Robolectric.buildActivity(BarList.class,
                new Intent(main, BarList.class).putExtra("currId", order)).setup().get();
        shadowOf(bar).clickMenuItem(R.id.action_print);
        PrintDocList list = follow(bar, PrintDocList.class);
        // Printing from an order's screen opens the list with typeDoc 1, the sales-invoice forms.
        assertEquals(1, list.getIntent().getIntExtra("typeDoc", -1));

        String html = fileOf(runForm(list, "Sales invoice"));
        assertTrue(html, html.contains("<h2>Sales invoice No S-17 of 05.03.2024</h2>"));
        assertTrue(html, html.contains("Customer: Acme Ltd 1 Main St"));
        // Each line is quantity × price: for Bread 3 × 2.25 = 6.75. The three lines add up to the
        // bold total of 19.75.
        assertTrue(html, html.contains("<td>Bread</td><td align=\"right\">3</td><td align=\"right\">2.25</td><td align=\"right\">6.75</td>"));
        assertTrue(html, html.contains("<b>19.75</b>"));
        // The footer gives the line count, then the total written in words, so 19.75 becomes
        // "nineteen dollars and seventy-five cents".
        assertTrue(html, html.contains("Lines: 3. nineteen dollars and seventy-five cents"));
    }

    @Test
    public void partnersGoodsAndItemCardFormsPrintFromTheirScreens() throws Exception {
        startMain();
        addOrder();
        main.findViewById(R.id.buttonPartners).performClick();
        AccountsActivity partners = follow(main, AccountsActivity.class);
        shadowOf(partners).clickMenuItem(R.id.action_print);
        PrintDocList list = follow(partners, PrintDocList.class);
        // Each screen's print action passes its own typeDoc: 16 for partners and 11 for goods.
        assertEquals(16, list.getIntent().getIntExtra("typeDoc", -1));
        String html = fileOf(runForm(list, "Partners list"));
        assertTrue(html, html.contains("Acme Ltd"));

        main.findViewById(R.id.buttonGoods).performClick();
        ItemListActivity goods = follow(main, ItemListActivity.class);
        shadowOf(goods).clickMenuItem(R.id.action_print);
        list = follow(goods, PrintDocList.class);
        assertEquals(11, list.getIntent().getIntExtra("typeDoc", -1));
        html = fileOf(runForm(list, "Price list"));
        assertTrue(html, html.contains("Apples") && html.contains("Cheese"));

        // count here is used to fetch Bread's _id, which is then passed as currId to open its item
        // card.
        long bread = count("select _id from items where item_name = 'Bread'");
        EditItem2 card = Robolectric.buildActivity(EditItem2.class,
                new Intent(main, EditItem2.class).putExtra("currId", bread)).setup().get();
        shadowOf(card).clickMenuItem(R.id.action_print);
        list = follow(card, PrintDocList.class);
        html = fileOf(runForm(list, "Item card"));
        assertTrue(html, html.contains("Bread") && html.contains("B2"));
    }

    @Test
    public void longPressCopiesDeletesAndEditsForms() {
        startMain();
        main.findViewById(R.id.buttonReports).performClick();
        PrintDocList list = follow(main, PrintDocList.class);
        long original = formId("Documents summary");

        // Choice 2 copies the form: the copy gets a higher _id, the name with " copy" added, and
        // the same type and script.
        longPress(list, "Documents summary", 2);
        final long copy = formId("Documents summary copy");
        assertTrue(copy > original);
        assertEquals(1, count("select count(*) from docs1 where _id = ? and doc_type = 13 and doc_form = "
                + "(select doc_form from docs1 where _id = ?)", "" + copy, "" + original));
        waitFor(() -> rows(list) == 2);

        longPress(list, "Documents summary copy", 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks for confirmation first. Only the positive button removes the docs1 row and
        // reloads the list.
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("select count(*) from docs1 where _id = ?", "" + copy));
        waitFor(() -> rows(list) == 1);

        longPress(list, "Documents summary", 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(PrintEditForm.class.getName(), edit.getComponent().getClassName());
        // Choice 0 opens the editor for the existing row, passing its id and the list's type 13.
        assertEquals(original, edit.getLongExtra("currId", 0));
        assertEquals(13, edit.getIntExtra("currType", 0));
    }

    @Test
    public void newFormIsWrittenInEditorAndSelectedInList() {
        startMain();
        main.findViewById(R.id.buttonReports).performClick();
        PrintDocList list = follow(main, PrintDocList.class);
        // Called before the menu click, so the forms list is already in place when the new-form
        // dialog opens.
        formsList(list);

        shadowOf(list).clickMenuItem(R.id.newForm);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Stock report");
        // The name typed in the dialog is passed to the editor as formName, with currId -1 meaning
        // a new form.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(-1, open.getLongExtra("currId", 0));
        assertEquals("Stock report", open.getStringExtra("formName"));

        PrintEditForm editor = Robolectric.buildActivity(PrintEditForm.class, open).setup().get();
        EditText name = editor.findViewById(R.id.editFormName);
        assertEquals("Stock report", name.getText().toString());
        ((EditText) editor.findViewById(R.id.editFormScript)).setText("doc.outopen(); doc.outclose();");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        long id = shadowOf(editor).getResultIntent().getLongExtra("currId", -1);
        // Saving a new form inserts it with the list's type 13 and returns the new _id as currId.
        assertEquals(1, count("select count(*) from docs1 where _id = ? and doc_name = 'Stock report' and doc_type = 13"
                + " and doc_form = 'doc.outopen(); doc.outclose();'", "" + id));

        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        waitFor(() -> rows(list) == 2);
        ListView lv = formsList(list);
        // After the result reloads the list, the row named "Stock report" carries the new form's
        // id.
        assertEquals(id, lv.getAdapter().getItemId(position(lv, "Stock report")));

        Intent reopen = new Intent(list, PrintEditForm.class).putExtra("currId", id).putExtra("currType", 13);
        editor = Robolectric.buildActivity(PrintEditForm.class, reopen).setup().get();
        name = editor.findViewById(R.id.editFormName);
        assertEquals("Stock report", name.getText().toString());
        name.setText("Stock report 2");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Reopening with that id and saving updates the same row, so the returned currId is
        // unchanged and only doc_name moves to "Stock report 2".
        assertEquals(id, shadowOf(editor).getResultIntent().getLongExtra("currId", -1));
        assertEquals("Stock report 2", DbUtils.getTextField("docs1", "_id", id, "doc_name"));
    }

    @Test
    public void fieldPickedInEditorGoesIntoScriptAtCursor() {
        startMain();
        main.findViewById(R.id.buttonReports).performClick();
        PrintDocList list = follow(main, PrintDocList.class);
        long id = formId("Documents summary");
        longPress(list, "Documents summary", 0);
        PrintEditForm editor = follow(list, PrintEditForm.class);
        EditText script = editor.findViewById(R.id.editFormScript);
        script.setText("doc.out(X);");
        // Selects the single character X: in "doc.out(X);" offsets 8 to 9 cover it, so the picked
        // field replaces X.
        script.setSelection(8, 9);

        shadowOf(editor).clickMenuItem(R.id.action_field);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        VbrField picker = Robolectric.buildActivity(VbrField.class, pick).setup().get();
        ViewGroup tree = picker.findViewById(R.id.container);
        // The picker tree has no "Desktop" node.
        assertNull(findText(tree, "Desktop"));
        View node = findText(tree, "Goods");
        while (!node.hasOnClickListeners()) node = (View) node.getParent();
        node.performClick();
        ListView fields = picker.findViewById(R.id.listViewFields);
        // The Goods node lists 9 fields, and the picker title changes to "Goods".
        assertEquals(9, fields.getAdapter().getCount());
        assertEquals("Goods", picker.getTitle().toString());
        // Field 1 is returned as item_name. Once the result reaches the editor, it takes the place
        // of the selection, giving "doc.out(item_name);".
        fields.performItemClick(fields.getAdapter().getView(1, null, fields), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("doc.out(item_name);", script.getText().toString());

        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals("doc.out(item_name);", DbUtils.getTextField("docs1", "_id", id, "doc_form"));
    }

    // Depth-first search in child order that returns the first TextView whose text equals s
    // exactly, or null when none matches.
    static View findText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void defaultFormSetsSkipDuplicates() {
        startMain();
        long before = count("select count(*) from docs1");
        shadowOf(main).clickMenuItem(R.id.action_import_forms_en);
        // The English set is already present after startMain, so importing it again reports
        // success and leaves the docs1 count unchanged.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Forms imported"));
        assertEquals(before, count("select count(*) from docs1"));

        shadowOf(main).clickMenuItem(R.id.action_import_forms_ru);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The Russian set is not present, so all 8 of its forms are added, including a
        // sales-invoice form of type 1.
        waitFor(() -> count("select count(*) from docs1") == before + 8);
        assertEquals(1, count("select count(*) from docs1 where doc_name = 'Расходная накладная' and doc_type = 1"));
    }

    @Test
    public void formsImportedFromPickedFile() throws Exception {
        startMain();
        // The picker lists files from the public Downloads directory, so the test form file is
        // written there.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "myforms.xml"))) {
            // One form of type 1 in the format the importer reads, with FormName, FormType and the
            // script in a CDATA FormScript.
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Forms><Form><FormName>Delivery note</FormName>"
                    + "<FormType>1</FormType><FormScript><![CDATA[doc.outopen();]]></FormScript></Form></Forms>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(main).clickMenuItem(R.id.action_import_forms);
        ShadowAlertDialog files = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int index = -1;
        // Finds the list index of "myforms.xml" among the offered file names; if the name appears
        // more than once, the last match is kept.
        for (int i = 0; i < files.getItems().length; i++) if (files.getItems()[i].toString().equals("myforms.xml")) index = i;
        files.clickOnItem(index);
        // The import runs in the background, so the test waits until the row exists with its name,
        // type and script.
        waitFor(() -> count("select count(*) from docs1 where doc_name = 'Delivery note' and doc_type = 1"
                + " and doc_form = 'doc.outopen();'") == 1);
    }

    /** Long-presses a form and picks 0 edit, 1 delete or 2 copy. */
    private static void longPress(PrintDocList list, String name, int choice) {
        ListView lv = formsList(list);
        int pos = position(lv, name);
        // Builds the row view through the adapter and passes it to the long-click listener, just
        // as a real long press would.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos,
                lv.getAdapter().getItemId(pos));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }
}
