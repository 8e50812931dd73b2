/*
 * Runs the app's exchange against a local ExchangeServer on the loopback address. Each test writes
 * the goods file into a temporary folder, starts the server, and stores its address, port and a
 * login in the app's default preferences. It then starts an upload or a download from a screen's
 * menu and waits for the outcome. An upload is checked by reading the codes file the server
 * writes, and a download by the summary message and by queries on the tables it fills. Several
 * tests stop the main screen first, to show the exchange still finishes when started from another
 * screen.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.teltaria.vvsorders.exchange.ExchangeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Exchange with the PC program (issue 7, jobs 1 and 2) against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeServerTest extends ExchangeBaseTest {
    /**
     * A new folder for each test, removed afterwards, so files the server writes in one test never
     * reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ExchangeServer server;
    File folder;

    @Before
    public void startServer() throws Exception {
        folder = tmp.newFolder("pc");
        // The header line is followed by VVS_BODY, and every count the download tests expect comes
        // from that body.
        write(new File(folder, ExchangeServer.GOODS_FILE), "Vvs data for exchange,UTF-8\n" + VVS_BODY);
        // Port 0 is passed here, and the real port is read back through getPort in
        // pointAppAtServer, so no test hard-codes one.
        server = new ExchangeServer(0, folder, null, null);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Closed after each test so the next test's server starts on its own.
        server.close();
    }

    /** The app's own settings point at the stand-in. */
    void pointAppAtServer() {
        // commit, not apply, writes the values before the exchange is started and reads them.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("IP", "127.0.0.1")
                .putString("Port", String.valueOf(server.getPort())).putString("Login", "agent")
                .putString("Password", "secret").commit();
    }

    @Test
    public void uploadFromOpenDocumentReachesServerAfterMainScreenStopped() throws Exception {
        startMain(2);
        pointAppAtServer();
        long unit = insert("units", "unit_name", "pcs2");
        long group = insert("groups", "group_name", "Tools");
        // A1 is marked changed and has a unit and a group, while B2 is unmarked and has neither.
        long a = insert("items", "item_code", "A1", "item_name", "Widget", "item_price", 12.5, "item_changed", 1,
                "item_unit_id", unit, "item_group_id", group);
        long b = insert("items", "item_code", "B2", "item_name", "Bolt", "item_price", 2, "item_changed", 0);
        // The document U-1 gets two lines: A1 with 3 at 12.5, and B2 with 1 at 2.
        long doc = document("U-1", a, 3, 12.5, b, 1, 2);
        BarList bar = openDocument(doc);
        // The main screen is stopped before the upload, so the upload has to run from the document
        // screen alone.
        stopMain();

        menu(bar, R.id.action_upload);
        confirm();
        File codes = new File(folder, ExchangeServer.CODES_FILE);
        // Waits first for the file to appear, then for the toast that reports the two document
        // lines.
        waitFor(() -> codes.exists());
        waitFor(() -> "Ok upload: 2 strings".equals(ShadowToast.getTextOfLatestToast()));
        // Lines are split on CRLF: A1's header line, then one line per document line.
        String[] lines = read(codes).split("\r\n");
        assertEquals(3, lines.length);
        // Only A1's header is checked, and only by its prefix.
        assertTrue(lines[0], lines[0].startsWith("##\tA1\tDP8\tWidget\tDP6\tTools\tDP10\tpcs2\tDC1\t12.5"));
        assertEquals("A1\t3\t12.5", lines[1]);
        // A whole price is written without decimals, as 2 rather than 2.0.
        assertEquals("B2\t1\t2", lines[2]);
    }

    @Test
    public void downloadFromMainFillsGoodsPartnersAndDocumentsWithTrueCounts() {
        startMain(2);
        pointAppAtServer();
        menu(main, R.id.action_download);
        confirm();
        waitFor(() -> latestMessage().contains("Новых заказов"));
        String summary = latestMessage();
        // The summary counts processed and new goods and partners separately; here every processed
        // one is new.
        assertTrue(summary, summary.contains("Обработано товаров: 2, новых: 2"));
        assertTrue(summary, summary.contains("Обработано партнеров: 1, новых: 1"));
        assertTrue(summary, summary.contains("Новых заказов: 1"));

        assertEquals(2, count("select count(*) from items where item_code in ('A100','A200')"));
        // The price 12.5 is compared as 125 after multiplying by 10, because count yields a whole
        // number.
        assertEquals(125, count("select item_price * 10 from items where item_code = 'A100'"));
        assertEquals(1, count("select count(*) from barcodes b join items i on i._id = b.item_id "
                + "where b.code = '4600000000017' and i.item_code = 'A100'"));
        assertEquals(2, count("select count(*) from items i join groups g on g._id = i.item_group_id "
                + "where g.group_name = 'Tools'"));
        assertEquals(1, count("select count(*) from items i join units u on u._id = i.item_unit_id "
                + "where u.unit_name = 'box' and i.item_code = 'A200'"));
        long partner = count("select _id from accounts where account_code = 'P100' and account_name = 'ACME Ltd'");
        // The partner's id is passed as a text argument for the placeholder.
        long doc = count("select _id from invoices where inv_num = 'ORD-1' and inv_partner_id = ? and inv_type = 1",
                "" + partner);
        assertTrue(doc > 0);
        // The order's lines add up to 5 units.
        assertEquals(5, count("select sum(invcitem_qty) from invcitem where invcitem_invoice_id = ?", "" + doc));
        // the vat of an order line is that line's; the goods keep theirs
        assertEquals(10, count("select invcitem_vat from invcitem l join items i on i._id = l.invcitem_item_id "
                + "where invcitem_invoice_id = ? and i.item_code = 'A100'", "" + doc));
        assertEquals(0, count("select invcitem_vat from invcitem l join items i on i._id = l.invcitem_item_id "
                + "where invcitem_invoice_id = ? and i.item_code = 'A200'", "" + doc));
    }

    @Test
    public void downloadFromCatalogueAfterMainScreenStopped() {
        startMain(2);
        pointAppAtServer();
        main.findViewById(R.id.buttonGoods).performClick();
        ItemListActivity items = follow(main, ItemListActivity.class);
        stopMain();

        menu(items, R.id.action_download);
        confirm();
        waitFor(() -> dialogShown("Новых заказов: 1"));
        assertEquals(2, count("select count(*) from items where item_code in ('A100','A200')"));
        assertEquals(1, count("select count(*) from invoices where inv_num = 'ORD-1'"));
    }

    @Test
    public void downloadFromOpenDocumentAfterMainScreenStopped() {
        startMain(2);
        pointAppAtServer();
        BarList bar = openDocument(document("D-1"));
        stopMain();

        menu(bar, R.id.action_download);
        confirm();
        waitFor(() -> dialogShown("Новых заказов: 1"));
        assertEquals(2, count("select count(*) from items where item_code in ('A100','A200')"));
        assertEquals(1, count("select count(*) from accounts where account_code = 'P100'"));
    }

    @Test
    public void unpaidItemLimitSkipsNewGoodsButKeepsLaterOrderLines() {
        // startMain gets 0 here, where the other tests pass 2.
        startMain(0);
        pointAppAtServer();
        long have = count("select count(*) from items");
        // Tops the table up to 69 goods whatever the start count, so the download's first new item
        // is the 70th.
        for (long i = have; i < 69; i++) insert("items", "item_code", "F" + i, "item_name", "Filler " + i);

        menu(main, R.id.action_download);
        confirm();
        waitFor(() -> latestMessage().contains("Новых заказов"));
        // the 70th item comes in, the 71st is refused: the unpaid limit stays
        assertEquals(70, count("select count(*) from items"));
        assertEquals(1, count("select count(*) from items where item_code = 'A100'"));
        assertEquals(0, count("select count(*) from items where item_code = 'A200'"));
        // the order after the refused goods still gets its line for A100
        long doc = count("select _id from invoices where inv_num = 'ORD-1'");
        // 3 of the 5 units the full download gives ORD-1 remain, so the 2 units tied to the
        // refused A200 are gone.
        assertEquals(3, count("select sum(invcitem_qty) from invcitem where invcitem_invoice_id = ?", "" + doc));
    }
}
