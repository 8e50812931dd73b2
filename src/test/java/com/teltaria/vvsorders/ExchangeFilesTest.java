/*
 * Runs end-to-end exchange scenarios through the harness. They cover exporting a document's lines
 * to a tab-separated file and sharing it, and importing goods or order lines from text files
 * picked in the file dialog. Other scenarios are the unpaid limit during a Vvs text import,
 * print-form XML import and downloading a bank list. Each test seeds rows or files, drives the UI
 * with menu, pickInFileDialog and confirm, then waits for a dialog message or a database count
 * before asserting. The bank tests install a process-wide https handler once and steer it with a
 * system property naming a local port.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Text files, XML imports, the file dialog and the bank list (issue 7, jobs 3 to 6). */
@RunWith(RobolectricTestRunner.class)
public class ExchangeFilesTest extends ExchangeBaseTest {

    @Test
    public void documentExportedToBarcodesTxtSharedAndImportedIntoAnotherDocument() throws Exception {
        startMain(2);
        long a = insert("items", "item_code", "A1", "item_name", "Widget", "item_price", 12.5);
        long b = insert("items", "item_code", "B2", "item_name", "Bolt", "item_price", 2);
        // doc1 gets two lines, A1 three at 12.5 and B2 one at 2; doc2 starts with no lines.
        long doc1 = document("E-1", a, 3, 12.5, b, 1, 2);
        long doc2 = document("E-2");
        File barcodes = new File(downloads(), "barcodes.txt");
        // Deleted first so the read below sees only this export.
        barcodes.delete();

        BarList bar = openDocument(doc1);
        menu(bar, R.id.action_upload_file);
        confirm();
        // The export result message is the signal that the file has been written.
        waitFor(() -> latestMessage().contains(bar.getString(R.string.ExchangeNum)));
        // Code, quantity and price are tab-separated with CRLF endings, and numbers are written as
        // doubles, so 3 becomes "3.0".
        assertEquals("A1\t3.0\t12.5\r\nB2\t1.0\t2.0\r\n", read(barcodes));
        Intent chooser = shadowOf(bar).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content Uri whose authority is the package name, not a plain file
        // path.
        assertEquals("com.teltaria.vvsorders", stream.getAuthority());

        // The first line's quantity "x" is not a number; this file is used later to test skipping.
        write(new File(downloads(), "another.txt"), "A1\tx\nB2\t9\n");
        BarList bar2 = openDocument(doc2);
        menu(bar2, R.id.action_download_file);
        // the default name comes first among the files
        CharSequence[] entries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // In the dialog, barcodes.txt sits right before another.txt.
        assertEquals("barcodes.txt", entries[Arrays.asList(entries).indexOf("another.txt") - 1].toString());
        pickInFileDialog("barcodes.txt");
        // Importing barcodes.txt into doc2 copies both lines, so it ends with two.
        waitFor(() -> count("select count(*) from invcitem where invcitem_invoice_id = ?", "" + doc2) == 2);
        assertEquals(3, count("select invcitem_qty from invcitem where invcitem_invoice_id = ? and invcitem_item_id = ?",
                "" + doc2, "" + a));
        // Prices are multiplied by 10 because count reads a long: 12.5 becomes 125.
        assertEquals(125, count("select invcitem_price * 10 from invcitem where invcitem_invoice_id = ? "
                + "and invcitem_item_id = ?", "" + doc2, "" + a));

        // a line whose quantity is no number is skipped; the lines after it still come in
        menu(bar2, R.id.action_download_file);
        pickInFileDialog("another.txt");
        // B2 had 1 from barcodes.txt and gains 9 here, making 10.
        waitFor(() -> count("select sum(invcitem_qty) from invcitem where invcitem_invoice_id = ? and invcitem_item_id = ?",
                "" + doc2, "" + b) == 10);
        // A1 stays at 3 because the "x" line added nothing.
        assertEquals(3, count("select sum(invcitem_qty) from invcitem where invcitem_invoice_id = ? and invcitem_item_id = ?",
                "" + doc2, "" + a));
    }

    @Test
    public void goodsImportedFromTextFilePickedInSubfolderSkippingMalformedLine() throws Exception {
        startMain(2);
        // Files sit in a subfolder so the dialog has to open a folder entry first.
        File in = new File(downloads(), "in");
        write(new File(in, "goods.txt"), "C300\tCable\t7.5\t10\tpcs\tWires\t20\t4600000000031\n"
                + "broken line without tabs\n" + "C400\tPlug\t1.25\t5\tpcs\tWires\n");
        write(new File(in, "notes.csv"), "x");

        menu(main, R.id.action_download_file);
        pickInFileDialog("in/");
        CharSequence[] entries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Inside the folder the list is ".." and the .txt file; notes.csv is not offered.
        assertEquals("[.., goods.txt]", Arrays.toString(entries));
        pickInFileDialog("goods.txt");
        waitFor(() -> latestMessage().contains(main.getString(R.string.ExchangeNum)));
        // Only the two well-formed goods lines are counted; the line without tabs is not.
        assertTrue(latestMessage(), latestMessage().startsWith("2 "));
        assertEquals(2, count("select count(*) from items i join groups g on g._id = i.item_group_id "
                + "where g.group_name = 'Wires' and i.item_code in ('C300','C400')"));
        // The price 7.5 is stored as 7.5, read as 75 after multiplying by 10.
        assertEquals(75, count("select item_price * 10 from items where item_code = 'C300'"));
        assertEquals(1, count("select count(*) from barcodes b join items i on i._id = b.item_id "
                + "where b.code = '4600000000031' and i.item_code = 'C300'"));
    }

    @Test
    public void goodsImportedFromTextFileInCatalogueAppearInItsListAndDrawer() throws Exception {
        startMain(2);
        write(new File(downloads(), "kitchen.txt"), "K1\tKettle\t30\t2\tpcs\tKitchen\n");
        main.findViewById(R.id.buttonGoods).performClick();
        ItemListActivity items = follow(main, ItemListActivity.class);
        ListView drawer = items.findViewById(R.id.left_drawer);
        // The group count before import; the new group Kitchen should add one.
        int groups = drawer.getAdapter().getCount();

        menu(items, R.id.action_download_file);
        pickInFileDialog("kitchen.txt");
        // The list is refilled on its own after the import and shows the new Kettle as its only
        // item.
        waitFor(() -> items.listView.getAdapter() instanceof ItemListAdapter
                && ((ItemListAdapter) items.listView.getAdapter()).items.size() == 1
                && "Kettle".equals(((ItemListAdapter) items.listView.getAdapter()).items.get(0).name));
        assertEquals(groups + 1, ((ListView) items.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void vvsTextImportStopsAtUnpaidDocumentLimitWithDialogAndTrueCounts() throws Exception {
        // Level 0 is the unpaid state, where the document limit applies.
        startMain(0);
        long p = insert("accounts", "account_name", "Old", "account_code", "OLD");
        // Tops invoices up to 26, counting any rows start-up already made.
        for (long i = count("select count(*) from invoices"); i < 26; i++)
            insert("invoices", "inv_type", 1, "inv_num", "N" + i, "inv_partner_id", p);
        write(new File(downloads(), "vvs.txt"), "Vvs data for exchange\n"
                + "##goods\ncode:A300\nname:Rope\n##endgoods\n##partner\ncode:P300\nname:Buyer\n##endpartner\n"
                + "##order\nnumber:X-1\n##endorder\n##goods\ncode:A400\nname:Late\n##endgoods\n");

        menu(main, R.id.action_download_file);
        pickInFileDialog("vvs.txt");
        // The summary dialog is the last one shown, after the limit notice.
        waitFor(() -> latestMessage().contains("New orders"));
        assertTrue(dialogShown(main.getString(R.string.NoViewMessage2)));
        String summary = latestMessage();
        assertTrue(summary, summary.contains("Goods processed: 1, new: 1"));
        assertTrue(summary, summary.contains("Partners processed: 1, new: 1"));
        assertTrue(summary, summary.contains("New orders: 0"));
        // Still 26: order X-1 was refused.
        assertEquals(26, count("select count(*) from invoices"));
        assertEquals(1, count("select count(*) from items where item_code = 'A300'"));
        // A300, read before the order, is stored; A400, after it, is not, so the import stops at
        // the refused order.
        assertEquals(0, count("select count(*) from items where item_code = 'A400'"));
    }

    @Test
    public void printFormsImportedFromPickedXmlFileCountriesAndUnitsFromAssets() throws Exception {
        startMain(2);
        // Units and countries are loaded from assets after start, hence the wait before checking
        // them.
        waitFor(() -> count("select count(*) from units where unit_name = 'kg'") == 1);
        assertEquals(1, count("select count(*) from countries where country_name = 'Russia' and country_code = 'RU'"));
        write(new File(downloads(), "forms.xml"), "<Forms><Form><FormName>Exchange form</FormName>"
                + "<FormType>1</FormType><FormScript>doc.w('x');</FormScript><FORMEDITOR></FORMEDITOR></Form></Forms>");

        menu(main, R.id.action_import_forms);
        pickInFileDialog("forms.xml");
        waitFor(() -> latestMessage().contains(String.format(main.getString(R.string.import_forms_result), "1")));
        // The FormScript text is stored as doc_form, with its quote doubled in the SQL literal.
        assertEquals(1, count("select count(*) from docs1 where doc_name = 'Exchange form' and doc_type = 1 "
                + "and doc_form = 'doc.w(''x'');'"));
    }

    // ---- bank list: the placeholder host in the code stays; test code may send it to a stand-in here ----

    static final String BANKS_PORT = "exchange.test.banks.port";

    /**
     * A URL stream handler factory can be set only once per JVM, so a system property marks that
     * it is already installed.
     */
    static void redirectPlaceholderHost() throws IOException {
        if (System.getProperty(BANKS_PORT + ".on") != null) return;
        // Made before the factory exists, so it keeps the default https handler; URLs built
        // against it reuse that handler.
        final URL plain = new URL("https://orders.example/"); // keeps the JVM's own https handler
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(BANKS_PORT);
                if (port != null && "orders.example".equals(u.getHost()))
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
                return new URL(plain, u.toString()).openConnection();
            }
        });
        System.setProperty(BANKS_PORT + ".on", "1");
    }

    File banksFile() {
        return new File(main.getExternalFilesDir(null), "banks.txt");
    }

    @Test
    public void bankListErrorShownAndNothingWrittenWhenHostUnreachable() throws Exception {
        redirectPlaceholderHost();
        int closedPort;
        // Binds a free port and closes it at once, so connections there are refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        System.setProperty(BANKS_PORT, String.valueOf(closedPort)); // nothing answers there
        startMain(2);
        banksFile().delete();
        menu(main, R.id.action_download_banks);
        // Waits for the error dialog, since the download fails off the main flow.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.error).equals(latestMessage()));
        assertFalse(banksFile().exists());
        System.clearProperty(BANKS_PORT);
    }

    @Test
    public void bankListSavedToBanksTxtFromStandIn() throws Exception {
        redirectPlaceholderHost();
        // Port 0 lets the system choose a free port, read back below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "044525225;SBERBANK;MOSCOW\n044525593;ALFA-BANK;MOSCOW\n".getBytes(StandardCharsets.UTF_8);
        http.createContext("/banks.txt", ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        http.start();
        System.setProperty(BANKS_PORT, String.valueOf(http.getAddress().getPort()));
        try {
            startMain(2);
            menu(main, R.id.action_download_banks);
            waitFor(() -> banksFile().exists() && ShadowAlertDialog.getLatestAlertDialog() != null
                    && main.getString(R.string.Ok).equals(latestMessage()));
            // The saved file matches the served body byte for byte.
            assertEquals(new String(body, StandardCharsets.UTF_8), read(banksFile()));
        } finally {
            System.clearProperty(BANKS_PORT);
            http.stop(0);
        }
    }
}
