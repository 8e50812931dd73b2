/*
 * Shows an HTML file, whose path comes in the "fileName" extra, in a WebView, and offers three
 * menu actions on it: system printing, sending the file through a share chooser, and PDF export
 * with iText XMLWorker. onCreate reads the path and loads the page, and onOptionsItemSelected
 * sends each menu choice to showPdfSetupDialog, printFile or sendEmail. accessLevel starts at 2
 * and is overwritten by whatever DateAndRoundingUtils.checkPreview reports to its listener; values
 * below 1 block the PDF dialog and make printing and sending depend on a stored "countExec"
 * counter. exportPdf writes the PDF next to the source file and then opens it in a viewer, or
 * offers to share it when no viewer accepts it.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.FontProvider;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

@SuppressLint("NewApi")
public class PrintPreview extends AppCompatActivity {
    /**
     * Used both for the on-screen preview and as the source of the print adapter; it is hidden for
     * as long as a print job is running.
     */
    private WebView webView;
    /**
     * Absolute path of the HTML file, or null when the activity was started without extras; of the
     * methods here, only exportPdf checks it for null.
     */
    private String filePath;
    /**
     * Starts at 2, so every action is allowed until the checkPreview listener in onCreate reports
     * a value; any value below 1 triggers the restrictions in the action methods.
     */
    private int accessLevel = 2;

    public static void start(Context context, String fileName) {
        Intent intent = new Intent(context, PrintPreview.class);
        intent.putExtra("fileName", fileName);
        context.startActivity(intent);
    }

    /**
     * Page settings are loaded from preferences into the inflated form; pressing OK reads them
     * back, saves them and exports at once, while Cancel closes the dialog and leaves the settings
     * and the file untouched.
     */
    public void showPdfSetupDialog() {
        if (accessLevel < 1) {
            MainActivity.showNoViewMessage(this);
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.print_page_title);
        final ScrollView scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.print_page_setup, null);
        final PrintSettings settings = new PrintSettings(this);
        settings.loadFromPreferences();
        settings.populateView(scrollView);
        alertDialogBuilder.setView(scrollView);
        alertDialogBuilder.setPositiveButton(R.string.print_page_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        settings.readFromView(scrollView);
                        settings.saveToPreferences();
                        exportPdf(settings);
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Set the width and height:
        WindowManager.LayoutParams alertParams = alertDialog.getWindow().getAttributes();
        // Both dimensions are set to MATCH_PARENT, so the scrolling setup form gets the whole
        // screen instead of wrapping its content.
        alertParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setAttributes(alertParams);
    }

    /**
     * With accessLevel below 1, the "countExec" value in the "Database" preferences decides the
     * outcome: at 110 the message is shown and printing still goes ahead; at 121 the message is
     * shown and the method returns; at 100 or less nothing is shown.
     */
    public void printFile() {
        if (accessLevel < 1) {
            SharedPreferences preferences = getSharedPreferences("Database", Context.MODE_PRIVATE);
            int countE = preferences.getInt("countExec", 0);
            if (countE > 100) {
                MainActivity.showNoViewMessage(this);
            }
            if (countE > 120) {
                return;
            }
        }
        // Check that the SDK version is large enough for printing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printWithSystemService();
        } else {
            TextInputDialog.showInfo(this, getString(R.string.print_no_title), getString(R.string.print_no_mess));
        }
    }

    /**
     * Wraps the WebView's own print adapter so that the view is invisible from onStart until
     * onFinish, and forwards every layout and write call to it unchanged.
     */
    @SuppressLint("WrongCall")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void printWithSystemService() {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        // lastIndexOf returns -1 when there is no slash, so the +1 yields 0 and the whole path is
        // used; "/data/x/order.html" gives "order.html".
        String baseName = filePath.substring(filePath.lastIndexOf("/") + 1);
        PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
            // Created once, when the anonymous adapter is built on the calling thread; only the
            // Lollipop and later variant carries a document name.
            private final PrintDocumentAdapter delegate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? webView.createPrintDocumentAdapter(baseName)
                    : webView.createPrintDocumentAdapter();

            @Override
            public void onFinish() {
                delegate.onFinish();
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback,
                                 Bundle metadata) {
                delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
            }

            @Override
            public void onStart() {
                webView.setVisibility(View.INVISIBLE);
                delegate.onStart();
            }

            @Override
            public void onWrite(PageRange[] pages,
                                ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                delegate.onWrite(pages, destination, cancellationSignal, callback);
            }
        };

        // The job name becomes the app name, ": " and the base name, for example "<app>:
        // order.html".
        String jobName = this.getString(R.string.app_name) + ": " + baseName;

        // NO_MARGINS is only the minimum margin offered to the print dialog; the user can still
        // change it there.
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
    }

    /**
     * Uses the same countExec gate as printFile, then shares the HTML file as a FileProvider
     * content URI; the authority string has to match the provider declared for the app, or
     * getUriForFile throws.
     */
    public void sendEmail(String title) {
        if (accessLevel < 1) {
            SharedPreferences preferences = getSharedPreferences("Database", Context.MODE_PRIVATE);
            int countE = preferences.getInt("countExec", 0);
            if (countE > 100) {
                MainActivity.showNoViewMessage(this);
            }
            if (countE > 120) {
                return;
            }
        }

        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_SUBJECT, title);
        Uri fileUri = FileProvider.getUriForFile(
                this,
                "com.teltaria.vvsorders",
                new File(filePath));
        email.putExtra(Intent.EXTRA_STREAM, fileUri);

        // The grant flags let the receiving app open the content URI without holding storage
        // permission itself.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The MIME type decides which apps the chooser lists.
        email.setType("text/HTML");

        try {
            startActivity(Intent.createChooser(email, getString(R.string.app_name)));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns at once when there is no file path; otherwise the whole file is read into memory
     * before anything is written, and the PDF goes to the same path with ".pdf" appended.
     */
    public void exportPdf(PrintSettings settings) {
        if (filePath == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every line gets a "\n" appended; on a read error only a log entry is written and the
        // export goes on with whatever text was collected, possibly none.
        StringBuilder buf = new StringBuilder();
        try {
            FileInputStream inputStream = new FileInputStream(new File(filePath));
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = in.readLine()) != null) {
                buf.append(line + "\n");
            }
            inputStream.close();
        } catch (IOException e) {
            Log.i("SalesPad", "I/O Error");
        }
        // The reader, getBytes() and Charset.defaultCharset() all use the platform default
        // charset, so text is decoded and re-encoded in the same encoding.
        String htmlText = buf.toString();

        Document doc;

        // "order.html" becomes "order.html.pdf"; an existing file of that name is overwritten.
        File file = new File(filePath + ".pdf");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Landscape rotates the page size; the margins below convert millimetres to points and
            // are truncated, so 20 mm gives (int)(72 × 20 / 25.4) = (int)56.69 = 56.
            if (!settings.landscape) {
                doc = new Document(settings.pageSize);
            } else {
                doc = new Document(settings.pageSize.rotate());
            }
            // Margins are stored in millimetres, PDF units are 1/72 inch
            doc.setMargins((int) (72.0 * settings.marginLeft / 25.4), (int) (72.0 * settings.marginRight / 25.4),
                    (int) (72.0 * settings.marginTop / 25.4), (int) (72.0 * settings.marginBottom / 25.4));

            // The writer must be bound to the document before open(), because XMLWorker renders
            // through it into doc.
            PdfWriter writer = PdfWriter.getInstance(doc, fos);

            doc.open();
            // Records whether the raw markup parsed, so that the cleaned retry runs only after a
            // failure.
            boolean ok = true;
            try {
                ByteArrayInputStream htmlStream = new ByteArrayInputStream(htmlText.getBytes());
                // The stylesheet is read as the classpath resource "/assets/default.css", and
                // PdfFontProvider maps every requested font to one registered face.
                XMLWorkerHelper.getInstance().parseXHtml(writer, doc, htmlStream,
                        PrintPreview.class.getResourceAsStream("/assets/default.css"),
                        Charset.defaultCharset(), new PdfFontProvider());
                doc.addCreator("Sales Pad for Android - www.salespad.example");
            } catch (Exception e) {
                ok = false;
                e.printStackTrace();
            }
            // Retry with cleaned HTML if the raw markup cannot be parsed
            if (!ok) try {
                // Whitelist.none() plus these tags keeps only style, html, head, body, img and br;
                // Jsoup removes every other element but keeps its text, so tables and paragraphs
                // become plain text runs.
                Whitelist whiteList = Whitelist.none();
                whiteList.addTags("style", "html", "head", "body", "img", "br");
                whiteList.addAttributes(":all", "class", "border", "style", "align", "cellspacing", "cellpadding", "src");
                // XML syntax (<br />), as XMLWorker reads XHTML only
                String htmlClean = Jsoup.clean(htmlText, "", whiteList,
                        new org.jsoup.nodes.Document.OutputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml));
                // The second parse goes into the same already-open document; if it also fails, the
                // error is only printed and the method carries on.
                ByteArrayInputStream htmlStream = new ByteArrayInputStream(htmlClean.getBytes());
                XMLWorkerHelper.getInstance().parseXHtml(writer, doc, htmlStream,
                        PrintPreview.class.getResourceAsStream("/assets/default.css"),
                        Charset.defaultCharset(), new PdfFontProvider());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after either parse outcome, so a PDF file is produced even when both parses
            // failed.
            doc.close();
            fos.close();
        } catch (Exception e) {
            // Only failures while creating the file, document or writer end up here: the stream is
            // closed, a toast appears, and no viewer is started.
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
            } catch (IOException e1) {
            }
            Toast.makeText(this, R.string.print_pdf_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Any exception from the view attempt, not only a missing viewer, leads to the share
        // chooser below.
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        Uri fileUri = FileProvider.getUriForFile(
                this,
                "com.teltaria.vvsorders",
                file);
        viewIntent.setDataAndType(fileUri, "application/pdf");

        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivity(viewIntent);
        } catch (Exception e) {
            // No PDF viewer: offer to share the file instead
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            Uri shareUri = FileProvider.getUriForFile(
                    this,
                    "com.teltaria.vvsorders",
                    file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            shareIntent.setType("application/pdf");

            try {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
            } catch (android.content.ActivityNotFoundException exception) {
                // The chooser may offer any app that accepts PDFs, but the toast text is the same
                // as in sendEmail.
                Toast.makeText(this, "There are no email clients installed.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The path is read before the WebView is configured, and the page is loaded only when a
        // path was supplied; otherwise the view stays empty.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_preview);

        filePath = null;
        if (getIntent().getExtras() != null) {
            filePath = getIntent().getExtras().getString("fileName");
        }

        webView = findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        if (filePath != null) {
            webView.loadUrl("file://" + filePath);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.printer);
        }
        // The listener may fire later; until it does, accessLevel keeps its default of 2.
        DateAndRoundingUtils.checkPreview(this, new IntChangeListener() {
            @Override
            public void onValueChanged(int value1) {
                accessLevel = value1;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.print_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each handled item returns true so the event is not passed on; the home button acts
            // as Back.
            case R.id.action_pdf:
                showPdfSetupDialog();
                return true;
            case R.id.action_print:
                printFile();
                return true;
            case R.id.action_send:
                sendEmail(getString(R.string.app_name));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_pdf);
        // The PDF item is hidden according to MainActivity.getProLevel, which is separate from the
        // accessLevel check inside showPdfSetupDialog.
        if (item != null && MainActivity.getProLevel(this) < 2) {
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers the system DroidSans file as "my_font" and a "barfont1.ttf" from the download
     * directory as "BarFont", where a failure of the second is only printed; getFont ignores the
     * requested name and encoding and always returns my_font with IDENTITY_H, embedded, at the
     * requested size, style and colour. exportPdf creates a new instance for every parse call, so
     * the registration is repeated each time.
     */
    public class PdfFontProvider implements FontProvider {
        public PdfFontProvider() {
            FontFactory.register("/system/fonts/DroidSans.ttf", "my_font");
            try {
                String dir = DateAndRoundingUtils.getDownloadDirectory().getAbsolutePath();
                FontFactory.register(dir + "/barfont1.ttf", "BarFont");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, BaseColor color) {
            return FontFactory.getFont("my_font", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, size, style, color);
        }

        @Override
        public boolean isRegistered(String fontname) {
            // Only "my_font" counts as registered; any other name, including "BarFont", returns
            // false.
            return fontname.equals("my_font");
        }
    }
}
