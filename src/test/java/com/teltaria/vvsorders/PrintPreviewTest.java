package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** PrintPreview: print through the print service, send, PDF export, and their licence checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebViewShadow.class, PrintTestBase.RecordingPrintManager.class})
public class PrintPreviewTest extends PrintTestBase {

    // Runs "Documents summary" over one added order and returns the preview it opens.
    private PrintPreview openSummary() {
        startMain();
        addOrder();
        main.findViewById(R.id.buttonReports).performClick();
        return runForm(follow(main, PrintDocList.class), "Documents summary");
    }

    @Test
    public void printAndSendWithTheirLimitAfterManyStarts() {
        PrintPreview preview = openSummary();
        // With countExec at 121, neither print nor send goes through: no print job is recorded and
        // no activity starts.
        main.getSharedPreferences("Database", Context.MODE_PRIVATE).edit().putInt("countExec", 121).commit();
        shadowOf(preview).clickMenuItem(R.id.action_print);
        shadowOf(preview).clickMenuItem(R.id.action_send);
        assertTrue(RecordingPrintManager.jobs.isEmpty());
        assertNull(shadowOf(preview).getNextStartedActivity());

        // At countExec 5 the same actions succeed, starting with one print job named after the app
        // and out.htm.
        main.getSharedPreferences("Database", Context.MODE_PRIVATE).edit().putInt("countExec", 5).commit();
        shadowOf(preview).clickMenuItem(R.id.action_print);
        assertEquals(main.getString(R.string.app_name) + ": out.htm", RecordingPrintManager.jobs.get(0));

        shadowOf(preview).clickMenuItem(R.id.action_send);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/HTML", send.getType());
        // The HTML is shared as a content URI ending in /out.htm inside an ACTION_SEND wrapped in
        // a chooser.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.toString(), uri.getPath().endsWith("/out.htm"));
    }

    @Test
    public void pdfStopsUnpaidAndIsWrittenWhenPaid() throws Exception {
        startMain();
        addOrder();
        // HTML, not XHTML (<br>): the first parse fails and the jsoup-cleaned retry writes the page
        addForm("Address", 13, "doc.outopen(); query.select(\"select account_name, account_address from accounts where account_code = '101'\");"
                + "doc.wl('<html><body><p>' + query.value('account_name') + '<br>' + query.value('account_address')"
                + " + '</p></body></html>'); doc.outclose(); doc.open();");
        main.findViewById(R.id.buttonReports).performClick();
        PrintPreview preview = runForm(follow(main, PrintDocList.class), "Address");
        String path = preview.getIntent().getStringExtra("fileName");
        // At the default purchase level the PDF item is hidden, and calling the action directly
        // only shows NoViewMessage without writing a file.
        assertFalse(pdfItemVisible(preview));
        shadowOf(preview).clickMenuItem(R.id.action_pdf);
        assertEquals(main.getString(R.string.NoViewMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new File(path + ".pdf").exists());

        // purchaseLevel is static, so the preview is rebuilt from the same Intent for the new
        // level to take effect in its menu.
        MainActivity.purchaseLevel = 2;
        preview = Robolectric.buildActivity(PrintPreview.class, preview.getIntent()).setup().get();
        assertTrue(pdfItemVisible(preview));
        shadowOf(preview).clickMenuItem(R.id.action_pdf);
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) setup.findViewById(R.id.page_margin_top)).setText("");
        press(setup, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, main.getSharedPreferences("PrintPageSetup", Context.MODE_PRIVATE).getInt("marginTop", -1));

        byte[] pdf = Files.readAllBytes(new File(path + ".pdf").toPath());
        // The file starts with the %PDF header, and the text extracted from page 1 holds the
        // account name and address the script wrote.
        assertEquals("%PDF", new String(pdf, 0, 4));
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
        assertTrue(text, text.contains("Acme Ltd") && text.contains("1 Main St"));
        Intent view = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    // Builds a menu outside the action bar and runs both create and prepare, because visibility
    // may be set in either step.
    private static boolean pdfItemVisible(PrintPreview preview) {
        Menu menu = new RoboMenu(preview);
        preview.onCreateOptionsMenu(menu);
        preview.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_pdf).isVisible();
    }
}
