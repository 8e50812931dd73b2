/*
 * Gives page scripts, under the name util, access to app and database facts, file and image
 * conversions, cost and stock lookups and a channel for handing an integer back to Java. Most
 * methods read through DbUtils, DateAndRoundingUtils or MainActivity.applicationContext and answer
 * with an empty string, false or zero when the context, record or file is missing. File reads and
 * writes accept either a bare name, resolved in the download directory, or a path, and both are
 * checked to stay inside that directory. Images leave as Base64 text, either QR codes drawn by
 * encodeQr or stored pictures rescaled to a requested size. setReturn writes the static
 * returnValue that FormHtmlWriter reads once a script has finished.
 */
package com.teltaria.vvsorders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public class JsUtils {
    /**
     * Static, so every instance and FormHtmlWriter share one value; it holds whatever the last
     * script passed to setReturn.
     */
    public static int returnValue;

    /**
     * Each new instance clears the shared value back to 0.
     */
    JsUtils() {
        returnValue = 0;
    }

    @JavascriptInterface
    public int dbversion() {
        return OrdersDatabase.DB_VERSION;
    }

    @JavascriptInterface
    public String appversion() {
        PackageInfo pInfo;

        // Without the application context there is nothing to query, so an empty string is
        // returned.
        if(MainActivity.applicationContext == null) return("");

        PackageManager manager = MainActivity.applicationContext.getPackageManager();
        // The package name doubles as the result when the package lookup fails.
        String version= MainActivity.applicationContext.getPackageName();
        try {
            pInfo = manager.getPackageInfo(version, 0);
            version=pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @JavascriptInterface
    public double currencyRateDate(int currId, String dt) {

        return 1.0D;
    }

    @JavascriptInterface
    public boolean run(String packageName) {
        Context context = MainActivity.applicationContext;

        if(context == null) return(false);
        PackageManager manager = context.getPackageManager();
        // An app with a launch intent is started directly; otherwise a view intent for the market
        // details page of that package is sent.
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + packageName));
        }
        // The context here is the application context rather than an Activity, and starting an
        // activity from it needs NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        return(true);
    }

    /**
     * Same launch-or-market logic as run, for Java callers that pass their own context.
     */
    public void launchApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i == null) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + packageName));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @JavascriptInterface
    public String qrImage(String content, int zoom, String format) {
        String ret= "";

        try {

            // encodeQr returns null when the encoder rejects the arguments, and a WriterException
            // is caught below; both leave the result empty.
            Bitmap bitmap = encodeQr(content, zoom);

            if (bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                // Any format other than PNG, compared without case, gives JPEG; quality 100
                // matters for JPEG, and PNG ignores it.
                bitmap.compress(format.equalsIgnoreCase("PNG")
                        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100,
                        byteArrayOutputStream);

                byte[] byteArray = byteArrayOutputStream.toByteArray();

                // Base64.DEFAULT wraps the text into lines, so the returned string contains
                // newlines.
                ret = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @JavascriptInterface
    public int os() {
        return 0;
    }
    @JavascriptInterface
    public void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String pathbase() {

        if(MainActivity.applicationContext != null) {
            // Path of the database file named by MainActivity.currentBaseName, whether or not that
            // file exists yet.
            return MainActivity.applicationContext.getDatabasePath(MainActivity.currentBaseName).getAbsolutePath();
        }
        return("");
    }

    @JavascriptInterface
    public String imagebase64(int id) {
        // Returns the stored Base64 text of the item image unchanged, or an empty string when
        // there is none.
        String s = DbUtils.getTextField(
                "image", "image_item_id", id, "image_image");
        if(s == null) return("");
        return(s);
    }

    @JavascriptInterface
    public String imagebase64height(int id, int placeHeight) {
        Bitmap bitmap = DbUtils.loadImage(id);

        if ( bitmap == null) return "";
        int width, height;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Width follows the height ratio in float math, truncated: a 400x200 image asked for
        // height 100 comes out 200x100.
        int placeWidth = (int) ((float) width * placeHeight / height);

        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap,
                placeWidth, placeHeight, false);
        // Re-encoded through DbUtils.compressBitmap with 50 as the quality argument.
        byte[] bytes = DbUtils.compressBitmap(bitmapScaled, 50);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @JavascriptInterface
    public String imagebase64width(int id, int placeWidth) {
        Bitmap bitmap = DbUtils.loadImage(id);

        if ( bitmap == null) return "";
        int width, height;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Height follows the width ratio: a 400x200 image asked for width 100 becomes 100x50.
        int placeHeight = (int) ((float) height * placeWidth / width);

        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap,
                placeWidth, placeHeight, false);
        byte[] bytes = DbUtils.compressBitmap(bitmapScaled, 50);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @JavascriptInterface
    public String imagebase64size(int id, int placeSize) {
        Bitmap bitmap = DbUtils.loadImage(id);

        if ( bitmap == null) return "";
        int width, height;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // The longer side is fitted to placeSize, keeping the aspect ratio
        int placeWidth, placeHeight;
        // For a 300x600 image and placeSize 100 the height wins, giving 50x100; a square image
        // takes the else branch and becomes placeSize on both sides.
        if(height > width) {
            placeWidth = (int) ((float) width * placeSize / height);
            placeHeight = placeSize;
        } else {
            placeHeight = (int) ((float) height * placeSize / width);
            placeWidth = placeSize;
        }

        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap,
                placeWidth, placeHeight, false);
        byte[] bytes = DbUtils.compressBitmap(bitmapScaled, 50);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @JavascriptInterface
    public boolean image2file(int id, String filename) {
        File folder;

        if(filename == null || filename.equals("")) {
            return(false);
        }
        // The stored Base64 text is decoded and written as raw bytes, replacing any file already
        // at that path.
        String base64 = imagebase64(id);
        if(base64.length() == 0) return(false);
        try {
            File output;
            // A name containing the separator is used as a full path, and a bare name is placed in
            // the download directory; the check below applies to both.
            if(filename.contains(File.separator)) {
                output = new File(filename);
            } else {
                folder = DateAndRoundingUtils.getDownloadDirectory();
                output = new File(folder, filename);
            }
            // Only files inside the download directory may be written.
            if (!JsOutputBridge.isInsideDirectory(DateAndRoundingUtils.getDownloadDirectory(), output)) return(false);
            FileOutputStream oStream = new FileOutputStream(output);
            try {
                oStream.write(Base64.decode(base64, Base64.DEFAULT));
            } finally {
                oStream.close();
            }

            // False also covers an empty name, an item without an image, a path outside the
            // download directory and any I/O failure.
            return(true);
        } catch (IOException ex) {
            Log.i("vvsorder", "I/O Error: " + ex.getMessage());
        }

        return(false);
    }
    @JavascriptInterface
    public String getItemName(long invoiceItemId) {

        return DbUtils.getStringField("items", invoiceItemId, "item_name");
    }
    @JavascriptInterface
    public String getItemNameFormula() {

        // Returns the column name item_name, the same column getItemName reads.
        return "item_name";
    }

    @JavascriptInterface
    public String value(String tableName, String fieldName, int id) {

        // Arguments are reordered: the script passes table, field and id, while DbUtils takes
        // table, id and field.
        return DbUtils.getStringField(tableName, id, fieldName);
    }
    @JavascriptInterface
    public String pathdata() {
        File folder;

        folder = DateAndRoundingUtils.getDownloadDirectory();

        if(folder != null) return (folder.getAbsolutePath());

        return("");
    }
    @JavascriptInterface
    public String pathapp() {
        Context context = MainActivity.applicationContext;

        if(context == null) return("");
        PackageManager manager = context.getPackageManager();
        String path= context.getPackageName();
        try {
            PackageInfo pInfo = manager.getPackageInfo(path, 0);
            // Path of the installed APK; if the lookup fails, the package name is returned
            // instead.
            path = pInfo.applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return path;
    }
    @JavascriptInterface
    public boolean base64tofile(String base64Data, String filename) {
        File folder;

        if(filename == null || filename.equals("")) {
            return(false);
        }
        // base64Data is decoded and written as raw bytes, with the same path resolution and false
        // cases as image2file.
        if(base64Data.length() == 0) return(false);
        try {
            File output;
            if(filename.contains(File.separator)) {
                output = new File(filename);
            } else {
                folder = DateAndRoundingUtils.getDownloadDirectory();
                output = new File(folder, filename);
            }
            // Only files inside the download directory may be written.
            if (!JsOutputBridge.isInsideDirectory(DateAndRoundingUtils.getDownloadDirectory(), output)) return(false);
            FileOutputStream oStream = new FileOutputStream(output);
            try {
                oStream.write(Base64.decode(base64Data, Base64.DEFAULT));
            } finally {
                oStream.close();
            }

            return(true);
        } catch (IOException ex) {
            Log.i("vvsorder", "I/O Error: " + ex.getMessage());
        }

        return(false);
    }
    @JavascriptInterface
    public String filetobase64(String filename) {
        File inPath;

        if(filename == null || filename.equals("")) {
            return("");
        }
        try {
            byte[] content;

            if(filename.contains(File.separator)) {
                inPath = new File(filename);
            } else {
                inPath = new File(DateAndRoundingUtils.getDownloadDirectory(), filename);
            }
            // Only files inside the download directory may be read.
            if (!JsOutputBridge.isInsideDirectory(DateAndRoundingUtils.getDownloadDirectory(), inPath)) return("");

            // An empty name, a path outside the download directory or a read failure all give an
            // empty string.
            content = DateAndRoundingUtils.readFileBytes(inPath);

            return(Base64.encodeToString(content, Base64.DEFAULT));
        } catch (IOException ex) {
            Log.i("vvsorder", "I/O Error: " + ex.getMessage());
        }

        return("");
    }
    @JavascriptInterface
    public long createPosting(double sum, long destObject,
                            long srcObject, long postCode) {
        return 0;
    }
    @JavascriptInterface
    public long createPosting(double qty, long destObject,
                              long srcObject, long postCode, int count, int extra,
                              int extra2, double cost, double costWoTax) {
        return 0;
    }
    @JavascriptInterface
    public double calcCost(long itemId, int storeId, boolean canMinus) {
        // The average cost comes from DbUtils with a null date and the caller's canMinus flag; a
        // null result becomes 0.
        Double res = DbUtils.getAverageCost(itemId, null, canMinus);
        if(res == null) return(0D);
        return(res);
    }

    @JavascriptInterface
    public double calcCostDate(long itemId, int storeId, String dt) {

        // dt is parsed as an ISO date and canMinus is fixed to false; a null cost becomes 0.
        Double res = DbUtils.getAverageCost(itemId, DateAndRoundingUtils.parseIsoDate(dt), false);
        if(res == null) return(0D);
        return(res);
    }

    @JavascriptInterface
    public boolean acceptPosting(long postId) {
        return true;
    }

    @JavascriptInterface
    public String uuid_create() {
        // A random (version 4) UUID in its 36-character string form.
        return UUID.randomUUID().toString();
    }

    @JavascriptInterface
    public double qtyStore(long itemId, int storeId) {

        return DbUtils.getStockQuantity(itemId, storeId);
    }
    @JavascriptInterface
    public String group_path_account(int id, String sep) {
        // Returns type_name of the account_types row whose _id equals id.
        return(DbUtils.getStringWhere("account_types", "_id",
                String.valueOf(id), "type_name"));
    }
    @JavascriptInterface
    public String group_path_item(int id, String sep) {
        // Returns group_name of the groups row whose _id equals id.
        return(DbUtils.getStringWhere("groups", "_id",
                String.valueOf(id), "group_name"));
    }

    @JavascriptInterface
    public void setReturn(int dialogReturn) {
        // Written through the instance, but the field is static, so FormHtmlWriter reads it as
        // JsUtils.returnValue after the script finishes.
        this.returnValue = dialogReturn;
    }

    @JavascriptInterface
    public boolean update_invoice_price(int invoiceItemId, double value, int mode) {
        DiscountBatch line;

        // Changes are refused when editing is disallowed, or when the line's invoice has a
        // positive inv_accept value.
        if(!BarList.isEditAllowed()) return(false);

        line = new DiscountBatch();
        line.loadById(invoiceItemId);
        int accept = DbUtils.getIntField("invoices", line.invoiceId, "inv_accept");
        if(accept > 0) return(false);

        // mode decides how value is applied to the line, and the result is whatever update
        // reports.
        line.setAmountByMode(value, mode);
        return (line.update());
    }
    public static Bitmap encodeQr(String text, int zoom) throws WriterException {
        Bitmap bitmap;

        BitMatrix result;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The side length grows in steps of 64: zoom 0 gives 64 pixels, zoom 2 gives 192.
            zoom = 64 + 64 * zoom;

            MultiFormatWriter writer = new MultiFormatWriter();
            // Only an IllegalArgumentException from the encoder turns into null; a WriterException
            // reaches the caller.
            result = writer.encode(text, BarcodeFormat.QR_CODE, zoom, zoom, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black and the rest opaque white, row by row, before
                // the pixels are copied into an ARGB_8888 bitmap.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
