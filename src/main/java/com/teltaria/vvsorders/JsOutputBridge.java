/*
 * Lets JavaScript in a WebView write a text or HTML file into the download directory, then
 * preview, print or share that file, and gives scripts filter conditions, paths and the document
 * id. A script opens the file with outopen or openoutfile, appends with write, writeln or their
 * short aliases, and ends with outclose. The stream and the file are shared state: open, print and
 * send read outFile, so they need an earlier successful outopen. The filter methods build
 * condition strings from static fields of the order and item screens.
 */
package com.teltaria.vvsorders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.banks.JsStringHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JsOutputBridge {

    /**
     * Set only inside outopen, after the name check passes; outname and pathout fall back to other
     * values while it is null.
     */
    private File outFile;
    private Context context;
    private String filterText;
    /**
     * Non-null while a file is open; isopen and every write method test it, and outclose sets it
     * back to null.
     */
    private OutputStream out;
    private long docId;
    /**
     * File name relative to the download directory; outopen replaces a null or empty value with
     * "out.htm".
     */
    private String outName;


    JsOutputBridge(Context context, String outName, long docId) {
        this.context = context;
        this.outName=outName;
        this.docId=docId;
        this.out = null;
    }

    public void setFilterText(String filterText) {this.filterText=filterText;};


    @JavascriptInterface
    public boolean isopen() {
        return out != null;
    }

    @JavascriptInterface
    public boolean outopen() {
        // Closes any earlier stream first so it is flushed before out is replaced.
        if (isopen()) outclose();
        if (outName == null || outName.equals("")) outName = "out.htm";
        try {
            File outDir = DateAndRoundingUtils.getDownloadDirectory();
            File target = new File(outDir, outName);
            // Canonical paths resolve "..", so a name such as "../a.htm" points outside the
            // download directory and is refused with an IOException.
            if (!isInsideDirectory(outDir, target)) {
                throw new IOException("Invalid file name: " + outName);
            }
            outFile = target;
            // FileOutputStream without the append flag empties an existing file of the same name.
            out = new FileOutputStream(outFile);
        } catch (IOException e) {
            Log.i("vvsorder", "I/O Error: " + e.getMessage());
            Toast.makeText(context,"I/O Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling with the same prefix from matching: with base
        // "/x/Download/", the path "/x/Downloads/a" is refused. The directory itself is also
        // refused, because its canonical path has no trailing separator.
        if (!base.endsWith(File.separator)) base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @JavascriptInterface
    public boolean openoutfile(String fname) {
        outName = fname;
        return outopen();
    }

    @JavascriptInterface
    public void setoutname(String fname) {
        outName = fname;
    }

    @JavascriptInterface
    public void outclose() {
        // Does nothing when no file is open.
        if (out == null) return;
        try {
            out.flush();
            out.close();
            // If flush or close throws, the error is only logged and out keeps its value, so
            // isopen still returns true.
            out = null;
        } catch (IOException e) {
            Log.i("vvsorder", "I/O Error: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public boolean write(String s) {
        // Returns false when no file is open, so a script can detect the failure without an
        // exception.
        if (out == null) return false;
        try {
            // String.getBytes() encodes with the platform default charset.
            out.write(s.getBytes());
        } catch (IOException e) {
            Log.i("vvsorder", "I/O Error");
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean writeln(String s) {
        if (out == null) {
            System.out.println("out==null");
            return false;
        }
        try {
            // Each line ends with CR LF.
            byte[] buf = (s + "\r\n").getBytes();
            out.write(buf, 0, buf.length);
        } catch (IOException e) {
            Log.i("vvsorder", "I/O Error");
            return false;
        }
        return true;
    }
    @JavascriptInterface
    public void open(){
        // Reads outFile, so an earlier outopen must have set it.
        PrintPreview.start(context,outFile.getAbsolutePath());
    }

    /**
     * Runs on the UI thread, which needs context to be an Activity because of the cast. It loads
     * outFile into a new off-screen WebView, and PrintPageClient starts the print job once loading
     * ends.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @JavascriptInterface
    public void print19(String file){
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run(){
                WebView webView = new WebView(context);
                webView.setWebViewClient(new PrintPageClient());
                webView.loadUrl("file://"+outFile.getAbsolutePath());
            }});
    }

    /**
     * When the page finishes loading, it builds a print adapter from the same WebView and submits
     * a job named after the app with default print attributes.
     */
    private final class PrintPageClient extends WebViewClient {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onPageFinished(WebView view, String url) {
            System.out.println("onPageFinished");
            super.onPageFinished(view, url);
            PrintManager printManager=(PrintManager)context.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter=view.createPrintDocumentAdapter();
            printManager.print(context.getString(R.string.app_name) + " Document", printAdapter,
                    new PrintAttributes.Builder().build());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            System.out.println("Error: "+description+"\n"+failingUrl);
        }
    }
    @JavascriptInterface
    public void print(String file) {
        // WebView printing needs API 19 (KitKat), so older devices share the file through send,
        // with the argument as the subject.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT) {
            print19(file);
        } else {
            send(file);
        }
    }
    @JavascriptInterface
    public void send(String subject) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The authority string has to match a FileProvider declared by the app; the two grant
        // flags give the chosen app access to the content URI.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.teltaria.vvsorders", outFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("text/HTML");
        try {
            // If no app handles ACTION_SEND, the exception is caught and a toast is shown.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }


    @JavascriptInterface
    public void copybarfont() {
        try {
            // Copies the barfont1.ttf asset into the download directory; failures are only
            // printed.
            DateAndRoundingUtils.copyAsset(context.getApplicationContext(),"barfont1.ttf", new File(DateAndRoundingUtils.getDownloadDirectory(),"barfont1.ttf"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String ww(String s) {
        // Returns the same fixed string as toString.
        return "injectedObject";
    }

    @JavascriptInterface
    public boolean w(String s) {
        return write(s);
    }
    @JavascriptInterface
    public void setExtEditor(String ed) {
    }
    @JavascriptInterface
    public boolean wl(String s) {
        return writeln(s);
    }
    @JavascriptInterface
    public boolean wxml(String s) {
        // Writes the result of DateAndRoundingUtils.decryptValue as one line.
        return writeln(DateAndRoundingUtils.decryptValue(s));
    }

    @JavascriptInterface
    public String pathapp(){
        String apkPath;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // Gives the installed APK path, or the package name when the lookup fails.
            ApplicationInfo info = pm.getPackageInfo(packageName, 0).applicationInfo;
            apkPath = info.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            apkPath = packageName;
            e.printStackTrace();
        }
        return apkPath;
    }

    @JavascriptInterface
    public String pathbase(){
        // Absolute path of the database file named by MainActivity.currentBaseName.
        return context.getDatabasePath(MainActivity.currentBaseName).getAbsolutePath();
    }
    @JavascriptInterface
    public String filter() {
        // "1=1" is an always-true condition, used when no filter text is set.
        String s="1=1";
        if( filterText != null && filterText.length() != 0 ) {
            s=filterText;
        }
        return s;
    }
    @JavascriptInterface
    public String invfilter() {
        // Example: invoiceType 2, showInactive false and an empty extraFilter give " inv_type = 2
        // and inv_active = 1 ".
        String s=" inv_type = " + String.valueOf(OrdersActivity.invoiceType);

        if(!OrdersActivity.showInactive) {
            s=s+ " and inv_active = 1 ";
        }
        // Filter text from OrdersActivity is appended to the condition when there is any.
        if (OrdersActivity.extraFilter != null && OrdersActivity.extraFilter.length() > 0) {
            s=s+" and " + OrdersActivity.extraFilter;
        }
        if( s.length() == 0 ) {
            s="1=1";
        }
        return s;
    }
    @JavascriptInterface
    public String itemsfilter() {
        // Example: group 5 and search text "x" give " item_group_id = 5 and x"; with neither, the
        // result is "1=1". The search text is inserted as it is.
        String s = "";
        if(ItemListActivity.currGroupId > 0) {
            s= " item_group_id = "+String.valueOf(ItemListActivity.currGroupId);
        }
        if (ItemListActivity.searchText != null && ItemListActivity.searchText.length() > 0) {
            if(s.length() > 0) s=s+" and ";
            s=s+ItemListActivity.searchText;
        }
        if( s.length() == 0 ) {
            s="1=1";
        }
        return s;
    }

    @JavascriptInterface
    public long id() {
        return docId;
    }
    @JavascriptInterface
    public String outname() {
        // Gives the absolute path after an open; before that, the bare configured name, which may
        // be null.
        if(outFile!=null) {
            return outFile.getAbsolutePath();
        }
        return outName;
    }

    @JavascriptInterface
    public String pathout() {
        if(outFile!=null){
            // Keeps only the directory part by cutting at the last separator.
            return outFile.getAbsolutePath().substring(0,outFile.getAbsolutePath().lastIndexOf(File.separator));
        }
        return DateAndRoundingUtils.getDownloadDirectory().getAbsolutePath();
    }

    @JavascriptInterface
    public JsStringHolder newObj(String value) {
        System.out.println("new JsObject()");
        return new JsStringHolder(value);
    }

    @JavascriptInterface
    public int os() {
        // Always returns 0.
        return 0;
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "injectedObject";
    }

}
