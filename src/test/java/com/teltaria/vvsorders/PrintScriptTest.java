/*
 * Runs form scripts end to end under Robolectric, with Rhino executing the scripts and print jobs
 * recorded instead of printed. Each test starts the main activity, seeds rows through the base
 * class helpers and stores a form script. It then opens that form from the reports list so the app
 * runs the script, and waits with settle or waitFor until both the script thread and the main
 * looper are done. The assertions cover the lines the script writes to its output file, the share
 * intent and print job it starts, the error dialog for an uncaught script error, and whether a
 * pre-save form's returned value lets an order's acceptance be stored.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Form scripts: the bridges as scripts call them, the pre-save form's answer, script errors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebViewShadow.class, PrintTestBase.RecordingPrintManager.class})
public class PrintScriptTest extends PrintTestBase {

    // One script calls the query, doc, f, util, mess and connector bridges and writes one line per
    // check; the lines[k] assertions read them back in order, so adding or removing a doc.wl call
    // shifts every later index.
    @Test
    public void bridgesServeScripts() throws Exception {
        startMain();
        // Creates the Apples, Bread and Cheese items that the item queries and the A1 lookups
        // below rely on; with the two purchase invoices there are three invoice rows, of which the
        // count line expects 1.
        addOrder();
        // stock, two accepted purchases (average cost 1.3, 1.2 up to the first) and a picture of Apples
        long apples = count("select _id from items where item_code = 'A1'");
        insert("qty_store", "qty_item_id", apples, "qty_store_id", 1, "qty_qty", 7.5);
        // Each purchase is 10 units, so the expected average cost is (10 * 1.2 + 10 * 1.4) / 20 =
        // 1.3.
        for (String[] p : new String[][] {{"2024-03-01", "1.2"}, {"2024-03-02", "1.4"}}) {
            // The number is built from the price, giving distinct numbers "P1.2" and "P1.4".
            long in = insert("invoices", "inv_type", 0, "inv_num", "P" + p[1], "inv_date", p[0], "inv_ship_date", p[0],
                    "inv_accept", 1, "inv_active", 1);
            insert("invcitem", "invcitem_invoice_id", in, "invcitem_item_id", apples, "invcitem_qty", 10,
                    "invcitem_price", p[1], "invcitem_total", 10 * Double.parseDouble(p[1]));
        }
        // An 80 x 40 picture; the script asks for a width of 40, and the test expects a 40 x 20
        // image back, keeping the 2:1 ratio.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        insert("image", "image_item_id", apples, "image_image", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        // a line server that answers "ping" with "pong"
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves the single connection the backlog of 1 allows and answers each line read until
        // the client closes; socket errors, including the one from server.close at the end, just
        // end the thread.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (in.readLine() != null) s.getOutputStream().write("pong\n".getBytes());
            } catch (IOException ignored) {
            }
        }).start();
        // mess.askdate blocks the script until the date dialog below is answered, the regex strips
        // the whitespace Base64 output may contain so the image stays on one output line, and the
        // noon line is the difference between two times in milliseconds divided by 60000 to give
        // minutes.
        addForm("Bridges", 13, "doc.outopen();\n"
                + "var q = query.newq();\n"
                + "q.select('select _id, item_name from items order by item_name');\n"
                + "doc.wl('fields=' + q.fldcnt() + ' ' + q.fldname(1) + ' ' + q.value('item_name'));\n"
                + "doc.wl('obj=' + doc.newObj('abc').get());\n"
                + "doc.wl('orders=' + (query.select('select count(*) as n from invoices where ' + doc.invfilter())"
                + " ? query.getint('n') : query.lasterror()));\n"
                + "doc.wl('ru=' + f.numberinwords_ru(21, true) + '; ' + f.sumprop(1234.5, 1));\n"
                + "doc.wl('fr=' + f.amountinwords_fr(80.01, 'euros', 'centimes'));\n"
                + "doc.wl('qr=' + (util.qrImage('A1', 0, 'PNG').length > 100));\n"
                + "var it = query.newq(); it.select(\"select _id from items where item_code = 'A1'\"); var a1 = it.getint('_id');\n"
                + "doc.wl('stock=' + util.qtyStore(a1, 1) + ' cost=' + f.round(util.calcCost(a1, 1, false), 2) + ' '"
                + " + util.calcCostDate(a1, 1, '2024-03-01'));\n"
                + "doc.wl('img=' + util.imagebase64size(a1, 40).replace(/\\s/g, ''));\n"
                + "doc.wl('fmt=' + f.fmt(2.5) + ' ' + f.dateinwords_ru('2024-03-05') + ' ' + f.datetemplate('2024-03-05', 'dd/MM/yy'));\n"
                + "mess.show(); mess.say('working'); mess.close();\n"
                + "doc.wl('date=' + mess.askdate(''));\n"
                + "connector.connect('127.0.0.1', " + server.getLocalPort() + ", '', ''); connector.write('ping');\n"
                + "doc.wl('socket=' + connector.read());\n"
                + "connector.closeinput(); connector.close();\n"
                + "doc.wl('closed=' + connector.isconnect() + ' ' + connector.write('lost'));\n"
                + "doc.wl('files=' + util.base64tofile('eA==', 'note.txt') + ' ' + util.filetobase64(util.pathdata() + '/note.txt').trim()"
                + " + ' ' + util.base64tofile('eA==', util.pathbase() + '-x') + ' ' + util.filetobase64(util.pathbase()).length);\n"
                + "doc.wl('noon=' + (f.timeparse('2024-03-05 12:30:00') - f.timeparse('2024-03-05 00:30:00')) / 60000);\n"
                + "doc.outclose();\n"
                + "doc.open();\n"
                + "doc.print('');\n"
                + "doc.send('Bridges');\n");
        // Static list settings are set before the form runs; static state can otherwise carry over
        // from an earlier test in the same JVM.
        OrdersActivity.invoiceType = 1;
        OrdersActivity.showInactive = false;
        OrdersActivity.extraFilter = "";

        main.findViewById(R.id.buttonReports).performClick();
        // The reports button starts PrintDocList; follow builds it from the started intent so its
        // form list loads.
        PrintDocList list = follow(main, PrintDocList.class);
        android.widget.ListView lv = formsList(list);
        int pos = position(lv, "Bridges");
        lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
        // The script is blocked on the JavaBridge thread inside mess.askdate, so only polling the
        // looper lets the dialog appear.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so (2024, 1, 29) is 29 February 2024, expected back as
        // "date=2024-02-29".
        picker.updateDate(2024, 1, 29);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // Waits for the rest of the script, from the askdate answer through doc.send.
        settle();

        // The share intent arrives wrapped as EXTRA_INTENT of a chooser; its subject is the name
        // passed to doc.send.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The output lines are expected to end with CRLF, so a split on "\r\n" yields one entry
        // per doc.wl call.
        String[] lines = fileOf(follow(list, PrintPreview.class)).split("\r\n");
        assertEquals("Bridges", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // doc.print is expected to hand exactly one job, named after the app, to the recording
        // print manager.
        assertEquals(main.getString(R.string.app_name) + " Document", RecordingPrintManager.jobs.get(0));
        assertEquals("fields=2 item_name Apples", lines[0]);
        assertEquals("obj=abc", lines[1]);
        assertEquals("orders=1", lines[2]);
        assertEquals(platform("ru=двадцать одна; Одна тысяча двести тридцать четыре рубля 50 копеек"), lines[3]);
        assertEquals(platform("fr=quatre-vingts euros et un centimes"), lines[4]);
        assertEquals("qr=true", lines[5]);
        assertEquals("stock=7.5 cost=1.3 1.2", lines[6]);
        // substring(4) drops the "img=" prefix before decoding.
        byte[] jpeg = Base64.decode(lines[7].substring(4), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, image.getWidth());
        // 80 x 40 scaled to width 40 gives height 20.
        assertEquals(20, image.getHeight());
        assertEquals(platform("fmt=2.5 5 марта 2024 г. 05/03/24"), lines[8]);
        assertEquals("date=2024-02-29", lines[9]);
        assertEquals("socket=pong", lines[10]);
        // After close, isconnect reports false and a further write reports failure.
        assertEquals("closed=false false", lines[11]);
        // files by plain name or inside the data folder; none elsewhere, e.g. the database
        assertEquals("files=true eA== false 0", lines[12]);
        // 12:30 minus 00:30 is 12 hours, that is 720 minutes.
        assertEquals("noon=720", lines[13]);
        // Closing the server also ends the accept thread if it is still waiting.
        server.close();
    }

    @Test
    public void scriptErrorIsReportedInDialog() {
        startMain();
        addForm("Broken", 13, "doc.outopen();\nvar n = 1;\nnoSuchFunction(n);\n");
        main.findViewById(R.id.buttonReports).performClick();
        PrintDocList list = follow(main, PrintDocList.class);
        android.widget.ListView lv = formsList(list);
        int pos = position(lv, "Broken");
        lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
        // No date prompt here, so settling alone lets the error reach the dialog.
        settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("noSuchFunction") && message.contains(main.getString(R.string.error_line) + "3"));
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    // The type 1 form returns 1 when the invoice has a line priced above 5; addOrder's Cheese line
    // at 10 lets the first accept be stored, and the second order, with every price set to 1, gets
    // 0 and stays unaccepted.
    @Test
    public void preSaveFormAnswerDecidesTheSave() {
        startMain();
        long order = addOrder();
        long form = addForm("Check lines", 1, "util.setReturn(query.select("
                + "'select _id from invcitem where invcitem_price > 5 and invcitem_invoice_id = ' + doc.id()) ? 1 : 0);");
        BarList.database.db.execSQL("update nums set cnt = ? where _id = 9", new Object[] {form});

        BarList bar = Robolectric.buildActivity(BarList.class,
                new Intent(main, BarList.class).putExtra("currId", order)).setup().get();
        shadowOf(bar).clickMenuItem(R.id.action_accept);
        // Accepting asks for confirmation first; the positive button confirms it.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        // count returns the first column of the first row, so here it is inv_accept itself, not a
        // row count.
        assertEquals(1, count("select inv_accept from invoices where _id = ?", "" + order));

        long other = addOrder();
        BarList.database.db.execSQL("update invcitem set invcitem_price = 1 where invcitem_invoice_id = ?", new Object[] {other});
        bar = Robolectric.buildActivity(BarList.class,
                new Intent(main, BarList.class).putExtra("currId", other)).setup().get();
        shadowOf(bar).clickMenuItem(R.id.action_accept);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(0, count("select inv_accept from invoices where _id = ?", "" + other));
    }

    /** Text as the platform charset keeps it (doc.w writes with String.getBytes()). */
    private static String platform(String s) {
        // With a UTF-8 default charset this returns s unchanged; characters the default charset
        // cannot encode come back as its replacement.
        return new String(s.getBytes());
    }
}
