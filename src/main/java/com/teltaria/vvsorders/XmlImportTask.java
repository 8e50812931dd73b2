/*
 * Runs an XML import or export off the main thread while a non-cancelable progress dialog is
 * shown. In mode 1 it reads the file (from assets when isVvsFormat is set, otherwise from disk),
 * parses it into a DOM and hands the first node to the subclass's parseNode. In mode 0 the
 * subclass's writeXml fills a string, which is then saved to the file. doInBackground opens the
 * database first and may repeat the same mode once for a path given to setNextFile. onPostExecute
 * shows importCount in a toast, then either notifies the result listener after an import that did
 * not fail or offers a share chooser after a non-empty export.
 */
package com.teltaria.vvsorders;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.banks.CancelableProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

abstract public class XmlImportTask extends AsyncTask<Void, String, Void> {
    /**
     * Record count for the run; an import sets -1 on failure, and an export writes and shares its
     * file only when this is above zero.
     */
    public int importCount=0;
    public Context context;
    /**
     * When true, filePath is opened as an asset name instead of a disk file, and the result toast
     * is skipped.
     */
    public boolean isVvsFormat = false;
    private String filePath;
    /**
     * Optional second path, processed once after the first one in the same mode.
     */
    private String nextFile;
    /**
     * Set by setFilePath and used for disk imports, as the export target, in the toast and for the
     * share URI.
     */
    File file;
    // 1 imports the file, 0 exports to it
    private int mode;
    private ResultListener listener;
    protected CancelableProgressDialog progressDialog;

    public XmlImportTask(Context ctxt, int mode, String filePath) {
        context = ctxt;
        this.mode = mode;
        nextFile = null;
        setFilePath(filePath);
        progressDialog = new CancelableProgressDialog(ctxt);
        // The user cannot dismiss the dialog; only onPostExecute and onCancelled close it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(ctxt.getString(R.string.loading));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (null!=progressDialog) progressDialog.show();
    }

    private void exportXml() {
        // Reset first, because writeXml must raise the count for the file to be written at all.
        importCount = 0;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            writeXml(serializer);
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
        // With zero records no file is written, and onPostExecute then offers no share.
        if (importCount==0) return;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(writer.toString());
            osw.close();
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            System.out.println("FileNotFoundException: " + e.getMessage());
            // Zero stops onPostExecute from sharing a file that failed to save.
            importCount = 0;
        } catch (IOException e) {
            System.out.println("IOException: " + e.getMessage());
            importCount = 0;
        }
    }

    /**
     * Static helper that parses an asset or a disk file into a DOM, closes the stream in finally,
     * and returns null after logging any failure.
     */
    public static Document loadDocument(Context context, String path, boolean fromAssets) {
        String message="";
        String prefix="";
        InputStream is = null;
        try {
            if (fromAssets) {
                is = context.getAssets().open(path);
            } else {
                File file = new File(path);
                is = new FileInputStream(file);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            Document document = factory.newDocumentBuilder().parse(is);
            if (is!=null) is.close();
            return document;
        } catch (FileNotFoundException e) {
            message = e.getMessage();
            prefix = "FileNotFoundException: ";
        } catch (IOException e) {
            message = e.getMessage();
            prefix = "IOException: ";
        } catch (Exception e) {
            message = e.getMessage();
            prefix = "Exception: ";
        } finally {
            try {
                if (is!=null) is.close();
            } catch (IOException e) {
            }
        }
        // Reached only after a caught exception, because success returns from inside the try; the
        // prefix is used as the log tag.
        Log.e(prefix, message);
        return null;
    }

    /**
     * Subclasses write the document body here and must increase importCount for each record they
     * write.
     */
    abstract void writeXml(XmlSerializer serializer);

    @Override
    protected Void doInBackground(Void... params) {
        // Both modes need the database, so if it cannot be opened no file is read or written.
        if (!BarList.openDatabase(context.getApplicationContext())) return null;
        if (mode==1) {
            importFile();
        } else
            if (mode ==0) exportXml();

        // After this pass, file points at the second path, so the toast and the share refer to
        // that file.
        if (nextFile!=null) {
            setFilePath(nextFile);
            if (mode==1) {
                importFile();
            } else
                if (mode ==0) exportXml();
        }
        return null;
    }

    public void importFile() {
        InputStream is;
        Document doc=null;
        try {
            if (isVvsFormat) {
                is = context.getAssets().open(filePath);
            } else {
                is = new FileInputStream(file);
            }
            // Runs onProgressUpdate on the UI thread, which replaces the dialog message.
            publishProgress("Parse XML file");
            doc = parseStream(is);
            if (is!=null) is.close();
        } catch (FileNotFoundException e) {
            System.out.println("FileNotFoundException: " + e.getMessage());
            // -1 makes onPostExecute skip the result listener.
            importCount = -1;
            return;
        } catch (IOException e) {
            System.out.println("IOException: " + e.getMessage());
            importCount = -1;
            return;
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            importCount = -1;
            return;
        }
        // -1 marks a failed import, so the result listener is not told of success.
        if (null==doc) { importCount = -1; return; }

        publishProgress("Import XML data");
        // Only the document's first child is passed, and the subclass walks the tree from there.
        parseNode(doc.getFirstChild());
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // For example, a failed disk import shows "-1", then the result text and the file path.
        if (!isVvsFormat)
            Toast.makeText(context, importCount + " " + context.getString(R.string.xml_result) + " " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        // An import with zero records still counts as finished, while an export is shared only if
        // at least one record was written.
        if (importCount>=0 && mode ==1) {
            if (listener != null) listener.onResult(this);
        } else
        if (importCount>0 && mode ==0) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Vvs orders XML");
            sharingIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(context, "com.teltaria.vvsorders", file));
            // These flags let the receiving app open the file through the content URI.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.addFlags((Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                sharingIntent.setType("text/xml");
            try {
                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.xml_export_title)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the dialog must be
        // closed here too.
        if (progressDialog!=null) progressDialog.dismiss();
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (progressDialog != null) {
            // Only the first progress string is shown.
            progressDialog.setMessage(values[0]);
        }
        super.onProgressUpdate(values);
    }

    /**
     * Uses the same parser settings as loadDocument but leaves closing the stream to the caller;
     * returns null if parsing fails.
     */
    public Document parseStream(InputStream is) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            return factory.newDocumentBuilder().parse(is);
        } catch (Exception e) {
            System.out.println("Parce XML Exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Receives the first child of the parsed document; records it imports should be counted in
     * importCount.
     */
    abstract void parseNode(Node node);

    /**
     * A null path falls back to vvs_order.xml in the public Downloads directory.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        if (filePath!=null) {
            file = new File(filePath);
        } else
            file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "vvs_order.xml");
    }

    /**
     * doInBackground reads this once, so it must be set before the task starts.
     */
    public void setNextFile(String nextFile) {
        this.nextFile = nextFile;
    }

    /**
     * The listener receives this task after any import whose importCount is not -1.
     */
    void setResultListener(ResultListener listener) {
        this.listener = listener;
    }
}
