/*
 * Runs a data exchange with a server through SocketClient in the background while a progress
 * dialog is shown. onPreExecute shows the dialog and notes the start time; doInBackground loads
 * the invoice lines for docId and calls runImport. In mode 0 runImport sends a "CODES" header and
 * then the invoice lines. In mode 1 it sends "GOODS" and passes the server's replies to
 * OrderImporter until "END". The processed counter becomes the result, or -1 on failure, which
 * onPostExecute reports in a toast and a summary and then passes to the listener.
 */
package com.teltaria.vvsorders;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import app.banks.CancelableProgressDialog;
import app.banks.SocketClient;

public class OrderUploadTask extends AsyncTask<Void, String, Long> {

    private IdCallback resultListener;
    /**
     * Counts lines sent in mode 0 or lines parsed in mode 1; it becomes the task's result.
     */
    int processed=0;
    private Context context;
    private long startTime, endTime;
    private long docId;
    private CancelableProgressDialog progressDialog;
    private OrdersDatabase orderDb;
    String address;int clientId;
    /**
     * 0 uploads invoice lines, 1 imports goods; any other value only connects and closes, giving a
     * result of 0.
     */
    int mode;
    OrderImporter importer;

    public OrderUploadTask(Context context, String address, int clientId, OrdersDatabase orderDb, int mode, long docId){
        this.context=context;
        this.orderDb=orderDb;
        this.address=address;this.clientId=clientId;
        this.docId=docId;
        resultListener=null;
        this.mode=mode;
        importer=new OrderImporter(context);
    }

    @Override
    protected Long doInBackground(Void... params) {
        long upLoaded=0;
        System.out.println("begin");
        // The cursor is loaded in every mode and closed on both branches below.
        Cursor inv = orderDb.loadInvoiceLines(docId);
        if(!runImport(inv, mode)) {
            if (inv != null) {
                inv.close();
            }
            // -1 tells onPostExecute that the exchange failed.
            return -1L;
        } else {
            if (inv != null) {
                inv.close();
            }
            upLoaded = processed;
            return upLoaded;
        }

    }

    @Override
    protected void onPostExecute(Long res) {
        super.onPostExecute(res);
        try{
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e){
            System.out.println(e.getMessage());
        }
        if (res == null) return;
        // The duration is measured from startTime, set in onPreExecute; 2500 ms is shown as
        // "2.5s".
        endTime = System.currentTimeMillis();
        if (res < 0) {
            Toast.makeText(context,"Error conections!", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(context,"Ok upload: "+res+" strings", Toast.LENGTH_LONG).show();
            // linesRead above zero means an import parsed lines, so the importer's counters are
            // shown; otherwise only the line count is shown.
            int lineCount = importer.linesRead;
            if (lineCount > 0) {
                String message = String.format(
                        "Обработано строк: %d "
                                + "Обработано товаров: %d, новых: %d "
                                + "Обработано партнеров: %d, новых: %d "
                                + "Новых заказов: %d",
                        lineCount, importer.itemsDone, importer.itemsAdded,
                        importer.accountsDone, importer.accountsAdded,
                        importer.invoicesDone
                );
                TextInputDialog.showInfo(context, "", message + ", ("
                        + String.valueOf((endTime - startTime) / 1000f) + "s)"
                );
            } else {
                TextInputDialog.showInfo(context, "", res
                        + " " + context.getString(R.string.ExchangeNum)
                        + ", ("
                        + String.valueOf((endTime - startTime) / 1000f) + "s)"
                );
            }
        }
        // The listener gets -1 on failure, otherwise the count.
        if(resultListener!=null) resultListener.accept(res);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is shown.
        if(progressDialog!=null) progressDialog.setMessage(values[0]);
        super.onProgressUpdate(values);
    }
    boolean runImport(Cursor inv, int mode){
        System.out.println("Connect1"+address +" "+ clientId);

        SocketClient sc = new SocketClient();
        try {
            // A failed connect makes doInBackground return -1.
            if(!sc.connect()) {
                return false;
            }
            if(mode==0) {
                sc.write("CODES");
                // The "CODES" header is already sent; with no cursor, the socket is closed and the
                // call fails.
                if (inv == null) {
                    sc.close();
                    return false;
                }
                inv.moveToFirst();
                int rowCount = inv.getCount();
                int posCode = inv.getColumnIndex("code");
                int posNum = inv.getColumnIndex("num");
                int posPrice = inv.getColumnIndex("outprice");
                // Stops at the end of the cursor, on task cancellation, or when the dialog's
                // cancelled flag is set. An empty cursor skips the loop.
                while (!inv.isAfterLast() && !isCancelled()) {
                    if (progressDialog!=null && progressDialog.isShowing() && progressDialog.cancelled)
                        break;
                    // Example: 3 of 12 rows processed gives "Processing 25%".
                    publishProgress("Processing " + String.valueOf((int) ((float) processed / rowCount * 100)) + "%");
                    String invcode;
                    int pos = inv.getColumnIndex("item_changed");
                    // A missing item_changed column counts as unchanged.
                    boolean changed = (pos >= 0 ? inv.getInt(pos) != 0 : false);
                    if (changed) {
                        invcode = inv.getString(posCode);
                        // A changed item first sends a tab-separated "##" record with its code and
                        // DP8 name; when the item is found, the record gains DP6 group, DP10 unit,
                        // DC1 price, DP22 pack size and DSERV 1 or 0.
                        invcode = "##" + "\t" + invcode + "\t" + "DP8" + "\t" + inv.getString(inv.getColumnIndex("item_name"));
                        long invcitemItemId = inv.getLong(inv.getColumnIndex("invcitem_item_id"));
                        if (invcitemItemId > 0) {
                            OrdersDatabase.ItemRecord item = orderDb.loadInvoiceItem(docId, invcitemItemId);
                            if (item.found) {
                                invcode = invcode + "\t" + "DP6"
                                        + "\t" + item.groupName;
                                invcode = invcode + "\t" + "DP10"
                                        + "\t" + item.unitName;
                                invcode = invcode + "\t" + "DC1"
                                        + "\t" + item.price;
                                invcode = invcode + "\t" + "DP22"
                                        + "\t" + item.packSize;
                                invcode = invcode + "\t" + "DSERV"
                                        + "\t" + (item.isService ? 1 : 0);
                            }
                        }
                        sc.write(invcode);
                    }
                    // Every row, changed or not, sends code, num and outprice separated by tabs.
                    sc.write(inv.getString(posCode) + "\t" + inv.getString(posNum) + "\t" + inv.getString(posPrice));
                    processed++;
                    inv.moveToNext();
                }
            } else if(mode==1) {
                sc.write("GOODS");
                String line = sc.read();
                // This first reply is consumed here: the importer is reset only when it is
                // "BEGIN", and the line is never passed to parseLine.
                if (line.equalsIgnoreCase("BEGIN")) {
                    importer.reset();
                }
                while (!isCancelled()) {
                    if (progressDialog != null && progressDialog.cancelled) break;
                    line = sc.read();
                    if (line.equalsIgnoreCase("END")) {
                        break;
                    }
                    // Progress is published only every tenth line.
                    if (processed % 10 == 0)
                        if(context!=null) {
                            publishProgress(context.getString(R.string.import_file_mess) + "\n" + String.valueOf(processed));
                        } else {
                            publishProgress(String.valueOf(processed));
                        };
                    // A false from parseLine ends the loop, but runImport still returns true.
                    if (!importer.parseLine(line)) break;
                    processed++;
                }
                if(context!=null) {
                    publishProgress(context.getString(R.string.import_file_mess));
                }
                importer.setListener(new ImportListener() {});
                importer.clearValues();
            }
            sc.close();
        } catch (Exception e) {
            sc.close();
            return false;
        }
        return true;
    }
    public void setResultListener(IdCallback resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try{
            progressDialog = new CancelableProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.loading));
            // Back and outside taps don't dismiss the dialog; the loops in runImport check its
            // cancelled flag instead.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if(progressDialog!=null) {
                progressDialog.show();
            }
        } catch (Exception e){
            System.out.println(e.getMessage());
        }
        // The start time is recorded even if the dialog could not be shown.
        startTime = System.currentTimeMillis();
    }
}
