/*
 * Gathers static helpers used across the order screens. They cover preference reads and writes
 * that fall back to MainActivity.applicationContext when no context is given, money rounding and
 * discounting, and conversions between the stored yyyy-MM-dd text form and display, millisecond or
 * Date forms. They also glue EditText, ListView and Spinner views to data, show banner ads gated
 * on MainActivity.purchaseLevel, run byte-level XOR and Base64 string transforms, and copy files.
 * The import* methods configure one of three private XmlImportTask subclasses and start it; each
 * subclass's parseNode walks a DOM list element and inserts rows through BarList.database while
 * BarList.isDatabaseReady reports true. Date text that fails to parse is printed, and the input
 * string is handed back unchanged, or 0 or null is returned for the millisecond and Date forms.
 */
package com.teltaria.vvsorders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.inputmethod.InputMethodManager;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class DateAndRoundingUtils {
    /**
     * Resolves the purchase tier and reports it to the listener. Tier 2 also stores 2 in
     * MainActivity.purchaseLevel and enables pro features. Any other result reports 1 or 0 from
     * MainActivity.premiumEnabled and leaves purchaseLevel as it was. A null listener is allowed.
     */
    public static void checkPreview(Context context, IntChangeListener listener) {
        // the same token test as MainActivity.getProLevel
        if (MainActivity.getProLevel(context) == 2) {
            MainActivity.purchaseLevel = 2;
            MainActivity.setProEnabled(true);
            if (listener != null)
                listener.onValueChanged(2);
        } else if (listener != null) {
            listener.onValueChanged(MainActivity.premiumEnabled ? 1 : 0);
        }
    }

    /**
     * Starts an asynchronous country import from the given file; rows are written later by
     * CountryImportTask.parseNode, so this returns before any insert happens.
     */
    public static void importCountries(Context context,
                                       String filepath, boolean vvsFormat) {
        CountryImportTask task = new CountryImportTask(context,
                filepath);
        task.isVvsFormat = vvsFormat;
        task.execute();
    }

    /**
     * Starts an asynchronous form import. When mess is true, an info dialog with the number of
     * imported forms is shown once the task reports its result. A non-null nextFile is handed to
     * the task before it runs.
     */
    public static void importForms(final Context context,
                                   String filepath, boolean vvsFormat, boolean mess,
                                   boolean skipDuplicates, String nextFile) {
        FormImportTask task = new FormImportTask(context,
                filepath);
        task.isVvsFormat = vvsFormat;
        task.skipDuplicates = skipDuplicates;
        if (nextFile != null)
            task.setNextFile(nextFile);
        if (mess) {
            task.setResultListener(new ResultListener() {
                @Override
                public void onResult(XmlImportTask sender) {
                    TextInputDialog.showInfo(sender.context,
                            sender.context.getString(R.string.import_results_title),
                            String.format(sender.context.getString(R.string.import_forms_result),
                                    String.valueOf(sender.importCount)));
                }
            });
        }
        task.execute();
    }

    /**
     * Starts an asynchronous unit import whose rows are written by UnitImportTask.parseNode.
     */
    public static void importUnits(final Context context,
                                   String filepath, boolean vvsFormat) {
        UnitImportTask task =
                new UnitImportTask(context,
                filepath);
        task.isVvsFormat = vvsFormat;
        task.execute();
    }

    /**
     * Picks the Downloads folder. It uses the app-specific folder from VvsApplication's context
     * when that exists, else the one from MainActivity.applicationContext. Only when neither
     * context exists does it use the shared public Downloads folder. The folder is created if it
     * is not there yet.
     */
    public static File getDownloadDirectory() {
        File res;
        if (VvsApplication.getAppContext() != null) {
            res = VvsApplication.getAppContext()
                    .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else if (MainActivity.applicationContext == null) {
            res = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            res = MainActivity.applicationContext.getExternalFilesDir
                    (Environment.DIRECTORY_DOWNLOADS);
        }
        if (!res.exists())
            res.mkdirs();
        return res;
    }

    /**
     * Subtracts a percentage discount and rounds to cents, e.g. sum 200 and discount 15 give 200 -
     * 30 = 170.0. A zero discount returns sum exactly as passed, without rounding.
     */
    public static double applyDiscount(double sum, double discount) {
        if (discount == 0)
            return sum;
        return roundToCents(
                sum - sum * discount / 100);
    }

    /**
     * Stores a string in the default shared preferences and returns true, or false when no context
     * can be found; commit writes synchronously, so the value is persisted when this returns.
     */
    public static boolean setDefaultString(Context context,
                                           String name, String val) {
        if (context == null)
            context = MainActivity.applicationContext;
        if (context == null)
            return false;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs == null)
            return false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, val);
        editor.commit();
        return true;
    }

    /**
     * Boolean counterpart of setDefaultString with the same context fallback and return value.
     */
    public static boolean setDefaultBoolean(Context context,
                                            String name, boolean val) {
        if (context == null)
            context = MainActivity.applicationContext;
        if (context == null)
            return false;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs == null)
            return false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, val);
        editor.commit();
        return true;
    }

    /**
     * Rounds half up through BigDecimal. new BigDecimal(double) keeps the exact binary value, so a
     * double stored just below a half step rounds down. A negative decimalPlace is rejected.
     */
    public static double roundHalfUp(double d, int decimalPlace) {
        if(decimalPlace < 0) {
            throw new IllegalArgumentException();
        }

        BigDecimal bd = new BigDecimal(d);

        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Rounds to two decimals with Math.round, e.g. 12.346 becomes 1234.6, then 1235, then 12.35.
     */
    public static double roundToCents(double value) {
        return (double)(Math.round(value * 100)) / 100;
    }

    /**
     * Scans the adapter's cursor row by row for a matching _id and selects that position in the
     * list. The adapter must be a SimpleCursorAdapter or the cast throws. The shared cursor is
     * left on the matched row. When nothing matches, the loop ends with position equal to the row
     * count, setSelection is still called, and false is returned.
     */
    public static boolean selectListItemById(ListView listView,
                                             long id) {
        if (listView.getAdapter() == null)
            return false;
        Cursor cursor = ((
                SimpleCursorAdapter) listView.getAdapter())
                .getCursor();
        if (cursor == null)
            return false;

        // An empty cursor returns false without touching focus or selection.
        if (cursor.moveToFirst() == false) {
            return false;
        }
        int position = 0;
        boolean result = false;
        while (!cursor.isAfterLast()) {
            int idColumn = cursor.getColumnIndex("_id");
            if (cursor.getInt(idColumn) == id) {
                result = true;
                break;
            }
            cursor.moveToNext();
            position++;
        }
        listView.clearFocus();
        listView.setSelection(position);
        return result;
    }

    /**
     * Sets the text of the EditText with this id in the activity; a null activity or a missing
     * view is ignored silently.
     */
    public static void setEditText(Activity form, int editTextId,
                                   String value) {
        if (form == null)
            return;

        EditText editText = (EditText) form.findViewById(editTextId);
        if (editText == null)
            return;

        editText.setText(value);
    }

    /**
     * Same as setEditText but searches inside a given view, such as an inflated layout.
     */
    public static void setEditTextInView(View form, int editTextId,
                                   String value) {
        if (form == null)
            return;

        EditText editText = (EditText) form.findViewById(editTextId);
        if (editText == null)
            return;

        editText.setText(value);
    }

    /**
     * Attaches one watcher to every EditText in the layout, descending only into nested
     * LinearLayouts; EditTexts inside other ViewGroup kinds are not reached.
     */
    public static void addWatcherToEditTexts(TextWatcher watcher,
                                                ViewGroup layout) {
        if (layout == null)
            return;
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = layout.getChildAt(i);
            if (v instanceof EditText)
                ((EditText) v).addTextChangedListener(watcher);
            else if (v instanceof LinearLayout)
                addWatcherToEditTexts(watcher, (ViewGroup) v);
        }
    }

    public static String getAdUnitId() {
        String adid = "";
        String seed = "VvsMobile";
        boolean encode = false;
        adid = cryptString(adid, seed, encode);
        return adid;
    }

    /**
     * Shows the banner using views looked up in the activity itself.
     */
    public static void showBanner(Activity form, AdView adView) {
        showBannerIn(form, adView, null);
    }

    /**
     * Handles ads by purchase tier. While MainActivity.purchaseLevel is still null, only
     * checkPreview runs and nothing is shown on this call. At 0 or below, the go-pro button is
     * shown and a new banner is loaded into advLayout. Above 0, nothing happens. Views are looked
     * up in layout when it is given, otherwise in the activity.
     */
    public static void showBannerIn(final Activity form, final AdView adView,
                                    final View layout) {
        if (MainActivity.purchaseLevel == null)
            checkPreview(form, null);
        else if (MainActivity.purchaseLevel <= 0) {
            LinearLayout button = (LinearLayout) (layout == null ?
                    form.findViewById(R.id.go_pro_button_2)
                    : layout.findViewById(R.id.go_pro_button_2));
            // Without the go-pro button no banner is created either.
            if (button == null)
                return;
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openRegistration(form);
                }
            });

            // A fresh banner view is created for every call
            final AdView bannerView = new AdView(form);
            bannerView.setAdUnitId(getAdUnitId());
            bannerView.setAdSize(AdSize.BANNER);
            // The banner starts hidden so no empty slot takes space while the ad is loading.
            bannerView.setVisibility(View.GONE);

            LinearLayout lh = (LinearLayout) (layout == null ?
                    form.findViewById(R.id.advLayout) :
                    layout.findViewById(R.id.advLayout));
            // When advLayout is missing, the go-pro button stays visible and no banner is added.
            if (lh == null)
                return;
            lh.addView(bannerView);
            bannerView.loadAd(new AdRequest.Builder().build());

            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // On a successful load the go-pro button is hidden and the banner takes its
                    // place; if no ad loads, the button simply remains.
                    LinearLayout button = (LinearLayout)
                            (layout == null ?
                                    form.findViewById(R.id.go_pro_button_2)
                                    : layout.findViewById(R.id.go_pro_button_2));
                    if (button != null)
                        button.setVisibility(View.GONE);
                    bannerView.setVisibility(View.VISIBLE);
                }

            });
        }
    }

    /**
     * Plays the device's default notification sound once; any failure is printed and ignored.
     */
    public static void playRingtone(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri
                    (RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses two decimals in the device locale, so the separator may be a comma, e.g. 3.14159 gives
     * "3.14" or "3,14".
     */
    public static String formatDouble(double num) {
        return String.format(Locale.getDefault(),
                "%.2f",
                num);
    }

    /**
     * Returns today shifted by days as yyyy-MM-dd text in the device time zone; negative values go
     * back.
     */
    public static String getDateAfterDays(int days) {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        if (days != 0) {
            cal.add(Calendar.DATE, days);
            date = cal.getTime();
        }
        return formatIsoDate(date);
    }

    public static void openRegistration(Activity form) {
        Intent intent = new Intent(form, Registration.class);
        form.startActivity(intent);
    }

    /**
     * The decoding path turns Base64 text into UTF-8 and passes it through MainActivity.xorDecode
     * with salt. The encoding path runs xorDecode first and Base64-encodes its bytes in the
     * platform charset with DEFAULT flags, which wrap lines and append a newline. If UTF-8 were
     * unsupported, nothing is decoded and the initial result is returned.
     */
    public  static String cryptString(String data, String salt,
                                      boolean encrypt) {
        String result = "";
        if (encrypt) {
            String cdata = MainActivity.xorDecode(data, salt);
            result = new String(Base64.encode(cdata.getBytes(), Base64.DEFAULT));
        } else {
            try {
                result = new String(
                        Base64.decode(data, Base64.DEFAULT), "UTF-8");
                result = MainActivity.xorDecode(result, salt);

            } catch (UnsupportedEncodingException e) {
            }
        }
        return result;
    }

    /**
     * Turns dd.MM.yyyy text into yyyy-MM-dd. Text containing a dash is treated as already
     * normalized and returned unchanged, and text that fails to parse also comes back unchanged.
     */
    public static String normalizeDate(String data) {
        String fmt = "";
        if (data.contains(".")) {
            fmt = "dd.MM.yyyy";
        } else if (data.contains("-")) {
            return data;
        }
        return parseDateWithPattern(data, fmt);
    }

    /**
     * Reformats stored yyyy-MM-dd text in the device's default date style; null returns null and
     * unparsable text is returned as given.
     */
    public static String formatDateLocal(String val) {
        if (val == null)
            return null;
        SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String frmVal = val;
        try {
            Date date = dateFormat.parse(val);
            DateFormat formatter = DateFormat.getDateInstance();
            frmVal = formatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return frmVal;
    }

    /**
     * Converts yyyy-MM-dd to dd.MM.yyyy; unparsable text is returned as given.
     */
    public static String formatDateDotted(String val) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String frmVal = val;
        try {
            Date date = dateFormat.parse(val);
            dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            frmVal = dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return frmVal;
    }

    /**
     * Converts yyyy-MM-dd to any SimpleDateFormat pattern fmt, e.g. "MM/yyyy"; unparsable text is
     * returned as given.
     */
    public static String formatDateWithPattern(String val, String fmt) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String frmVal = val;
        try {
            Date date = dateFormat.parse(val);
            dateFormat = new SimpleDateFormat(fmt);
            frmVal = dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return frmVal;
    }

    /**
     * Converts yyyy-MM-dd to a form with the full month name taken from the default locale;
     * unparsable text is returned as given.
     */
    public static String formatDateDefault(String val) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String frmVal = val;
        try {
            Date date = dateFormat.parse(val);
            dateFormat = new SimpleDateFormat("d MMMM yyyy");
            frmVal = dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return frmVal;
    }

    /**
     * Inverse of formatDateWithPattern: reads val with pattern, writes it as yyyy-MM-dd, and keeps
     * val when it does not match.
     */
    public static String parseDateWithPattern(String val,
                                                       String pattern) {
        String frmVal = val;
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                pattern);
        SimpleDateFormat dateFormat1 =
                new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = dateFormat.parse(val);
            frmVal = dateFormat1.format(date);
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        return frmVal;
    }

    /**
     * Gives milliseconds since the epoch for yyyy-MM-dd HH:mm:ss text read in the device time
     * zone; unparsable text gives 0, which cannot be told apart from the epoch itself.
     */
    public static long parseDateTimeMillis(String val) {
        Date docDate = null;
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            docDate = dateFormat.parse(val);
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        if (docDate == null)
            return 0;
        return docDate.getTime();
    }


    /**
     * Uses the device's default date style; null gives an empty string instead of throwing.
     */
    public static String formatLocalDate(Date date) {
        if (date == null)
            return "";
        DateFormat dateFormat = DateFormat.getDateInstance();
        return dateFormat.format(date);
    }

    /**
     * Writes the stored yyyy-MM-dd form that the parse helpers here read back; null gives an empty
     * string.
     */
    public static String formatIsoDate(Date date) {
        if (date == null)
            return "";
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * Date-only version of parseDateTimeMillis: it returns midnight at the start of that day in
     * the device time zone, or 0 for bad input.
     */
    public static long parseDateMillis(String val) {
        Date docDate = null;
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd");
        try {
            docDate = dateFormat.parse(val);
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        if (docDate == null)
            return 0;
        return docDate.getTime();
    }

    /**
     * Returns null both for null input and for text that is not yyyy-MM-dd, so callers must check
     * the result.
     */
    public static Date parseIsoDate(String val) {
        if (val == null)
            return null;
        Date docDate = null;
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd");
        try {
            docDate = dateFormat.parse(val);
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        return docDate;
    }

    /**
     * Copies src to dst in 1 KB chunks, replacing dst's content; any IOException propagates to the
     * caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Uses the same chunked copy as copyFile, but reads the named file from the app's assets.
     */
    public static void copyAsset(Context context, String name,
                                 File toFile) throws IOException {
        InputStream in = context.getAssets().open(name);
        OutputStream out = new FileOutputStream(toFile);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * XORs data in place with two repeating keys, so running it again with the same salts restores
     * the original bytes. Each data byte is combined with the next byte of salt1 and the next byte
     * of salt2, each key cycling back to its first byte. An empty salt1 contributes 127 and an
     * empty salt2 contributes 0.
     */
    public static void xorBytes(byte[] data, byte[] salt1, byte[] salt2) {
        byte s2total = 0;
        for (int j = 0; j < salt2.length; j++) {
            s2total = (byte) (s2total ^ salt2[j]);
        }
        // The position in salt1 starts at the XOR of all salt2 bytes
        int index1 = s2total;
        int index2 = 0;
        // Example: for salt2 bytes 1 and 2 the start is 1 ^ 2 = 3, so salt1 is read from index 3;
        // when salt1 has three bytes or fewer, the first access wraps to index 0.
        for (int i = 0; i < data.length; i++) {
            byte s1val = 127;
            if (salt1.length > 0) {
                if (index1 >= salt1.length)
                    index1 = 0;
                s1val = salt1[index1];
                index1++;
            }
            byte s2val = 0;
            if (salt2.length > 0) {
                if (index2 >= salt2.length)
                    index2 = 0;
                s2val = salt2[index2];
                index2++;
            }
            data[i] = (byte) (data[i] ^ s2val ^ s1val);
        }
    }

    /**
     * To encrypt, data bytes are XORed by xorBytes with salt1 (given as Base64) and salt2 (raw
     * bytes) and returned as Base64 text. To decrypt, data is Base64-decoded, XORed with the same
     * keys and turned back into a string. Because the XOR is its own inverse, the same salts undo
     * the transform. Any exception, including bad Base64 or a null argument, returns null.
     */
    public static String transformString(String data,
                                                  String salt1, String salt2, boolean encrypt) {
        try {
            byte[] s1 = Base64.decode(salt1, Base64.DEFAULT);
            byte[] s2 = salt2.getBytes();
            byte[] ddata;
            if (encrypt)
                ddata = data.getBytes();
            else
                ddata = Base64.decode(data, Base64.DEFAULT);
            xorBytes(ddata, s1, s2);
            String result;
            if (encrypt)
                result = Base64.encodeToString(ddata,
                        Base64.DEFAULT);
            else
                result = new String(ddata);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passes non-null text to Crypto.Decryptor.decrypt; null is returned as null without calling
     * it.
     */
    public static String decryptValue(String val) {
        if (val == null)
            return null;
        return Crypto.Decryptor.decrypt(val);
    }

    /**
     * Binds the cursor to the spinner, showing nameField, and selects the row whose keyField
     * equals id. The cursor must hold an _id column, as SimpleCursorAdapter requires, as well as
     * keyField. A null or empty cursor leaves the spinner untouched. When several rows match the
     * last one is selected, and with none the default selection stays.
     */
    public static void setupSpinnerSelection(Cursor cursor,
                                             Context context, Spinner spinner, long id,
                                             String nameField, String keyField) {
        if (cursor == null || cursor.getCount() == 0)
            return;

        String[] from = new String[] { nameField };
        int[] to = new int[] { android.R.id.text1 };

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context,
                android.R.layout.simple_spinner_item, cursor, from,
                to, 0);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        for (int i = 0; i < spinner.getCount(); i++) {
            Cursor row = (Cursor) spinner.getItemAtPosition(i);
            long rowId = row.getLong(row.getColumnIndex(keyField));
            if (rowId == id)
                spinner.setSelection(i);
        }
    }

    /**
     * Formats a number without trailing zeros and with a dot separator: 0 gives an empty string,
     * 3.0 gives "3", and 2.50 gives "2.5" after rounding to at most nine decimals.
     */
    public static String formatNumber(double num) {
        if (num == 0)
            return "";
        // Whole values are found by comparing with the truncated long and are printed with no
        // decimal point.
        long whole = (long) num;
        if (num == whole)
            return String.format("%d", whole);
        DecimalFormatSymbols sym = new DecimalFormatSymbols();
        sym.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#.#########", sym);
        return df.format(roundHalfUp(num, 9));
    }


    /**
     * Reads the whole file into one array sized from file.length(). If the first read returns
     * fewer bytes, the rest is read in further passes and copied to the matching offset. The
     * stream is closed in the finally block and an IOException is rethrown.
     */
    public static byte[] readFileBytes(File file)
            throws IOException {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        byte[] tmpBuff = new byte[size];
        FileInputStream fis= new FileInputStream(file);
        try {
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e){
            throw e;
        } finally {
            fis.close();
        }
        return bytes;
    }


    /**
     * Parses the field as a double and returns 0 for a null view, empty text or text
     * Double.valueOf rejects; Double.valueOf expects a dot as the decimal separator whatever the
     * locale.
     */
    public static double getDoubleValue(EditText textEdit) {
        double value = 0;
        if (textEdit != null) {
            try {
                String text = textEdit.getText().toString();
                if (!text.equals(""))
                    value = Double.valueOf(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Reads a string preference with the same context fallback as setDefaultString; defaultVal is
     * returned when no context is found or the key is absent.
     */
    public static String getStringPref(Context context, String name, String defaultVal) {
        if (context == null)
            context = MainActivity.applicationContext;
        if (context == null)
            return defaultVal;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs == null)
            return defaultVal;
        return prefs.getString(name, defaultVal);
    }

    /**
     * Boolean counterpart of getStringPref with the same fallbacks.
     */
    public static boolean getBooleanPref(Context context, String name, boolean defaultVal) {
        if (context == null)
            context = MainActivity.applicationContext;
        if (context == null)
            return defaultVal;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs == null)
            return defaultVal;
        return prefs.getBoolean(name, defaultVal);
    }

    /**
     * Returns the text of the EditText with this id in the activity, or null when the activity or
     * the view is missing; an empty field returns "".
     */
    public static String getEditTextValue(Activity form, int editTextId) {
        if (form == null)
            return null;

        EditText editText = (EditText) form.findViewById(editTextId);
        if (editText == null)
            return null;

        return editText.getText().toString();
    }

    /**
     * View-scoped version of getEditTextValue with the same null results.
     */
    public static String getEditTextValueInView(View form, int editTextId) {
        if (form == null)
            return null;

        EditText editText = (EditText)
                (form.findViewById(editTextId));
        if (editText == null)
            return null;

        return editText.getText().toString();
    }

    /**
     * Boxed overload: a null sum stays null, otherwise the discount is applied as in the primitive
     * version.
     */
    public static Double applyDiscount(Double sum, double discount) {
        return sum == null ? null : applyDiscount(sum.doubleValue(), discount);
    }

    /**
     * Hides the soft keyboard for the focused view; with no focused view nothing happens.
     */
    public static void hideKeyboard(Activity form) {
        View view = form.getCurrentFocus();
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) form.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Imports countries from a country-list root. Each country child becomes a row in countries,
     * with its name taken from the child tag named by the xml_country_tag string and its code from
     * iso.
     */
    private static class CountryImportTask extends XmlImportTask {

        public CountryImportTask(Context context, String filepath) {
            super(context, 1, filepath);
        }

        /**
         * Empty because this task only reads XML.
         */
        @Override
        void writeXml(XmlSerializer serializer) {

        }

        @Override
        void parseNode(Node container) {
            String namefield = context.getString(R.string.xml_country_tag);
            if (namefield == null || namefield.length() == 0)
                return;
            if (container.getNodeName().equalsIgnoreCase("country-list") == false) {
                System.out.println("country-list not found.");
                return;
            }
            NodeList elist = container.getChildNodes();
            // Cancellation is checked before each child, so a cancelled task keeps the rows
            // already inserted.
            for (int i = 0; i < elist.getLength(); i++) {
                if (isCancelled()) {
                    System.out.println("Canceled");
                    break;
                }
                Node enode = elist.item(i);
                if (enode.getNodeName().equalsIgnoreCase("country") == false)
                    continue;
                NodeList plist = enode.getChildNodes();
                String name = "";
                String code = "";
                // When a tag appears more than once the last one wins; a missing iso tag stores an
                // empty code.
                for (int j = 0; j < plist.getLength(); j++) {
                    Node param = plist.item(j);
                    if (param.getNodeName().equalsIgnoreCase(namefield)) {
                        name = param.getTextContent();
                    }
                    if (param.getNodeName().equalsIgnoreCase("iso")) {
                        code = param.getTextContent();
                    }
                }
                if (name.length() > 0) {
                    // If the database is not ready the whole parse stops, leaving earlier rows in
                    // place.
                    if (!BarList.isDatabaseReady())
                        return;
                    ContentValues values = new ContentValues();
                    values.put("country_name", name);
                    values.put("country_code", code);
                    // Rows are inserted without looking for existing ones, and importCount grows
                    // by one per insert.
                    BarList.database.db.insert(
                            "countries", null, values);
                    importCount++;
                } else {
                    System.out.println("Wrong type or name");
                }

            }
        } //parseNode
    }

    /**
     * Imports units from a units-list root. Each unit child gives unit_name from the tag named by
     * xml_country_tag and unit_code from code, and is inserted into units. Entries without a name
     * are skipped without a message.
     */
    private static class UnitImportTask extends XmlImportTask {

        public UnitImportTask(Context context, String filepath) {
            super(context, 1, filepath);
        }

        /**
         * Empty because this task only reads XML.
         */
        @Override
        void writeXml(XmlSerializer serializer) {

        }

        @Override
        void parseNode(Node container) {
            String namefield = context.getString(R.string.xml_country_tag);
            if (namefield == null || namefield.length() == 0)
                return;
            if (container.getNodeName().equalsIgnoreCase("units-list") == false) {
                System.out.println("country-list not found.");
                return;
            }
            NodeList elist = container.getChildNodes();
            for (int i = 0; i < elist.getLength(); i++) {
                if (isCancelled()) {
                    System.out.println("Canceled");
                    break;
                }
                Node enode = elist.item(i);
                if (enode.getNodeName().equalsIgnoreCase("unit") == false)
                    continue;
                NodeList plist = enode.getChildNodes();
                String name = "";
                String code = "";
                for (int j = 0; j < plist.getLength(); j++) {
                    Node param = plist.item(j);
                    if (param.getNodeName().equalsIgnoreCase(namefield)) {
                        name = param.getTextContent();
                    }
                    if (param.getNodeName().equalsIgnoreCase("code")) {
                        code = param.getTextContent();
                    }
                }
                if (name.length() > 0) {
                    if (!BarList.isDatabaseReady())
                        return;
                    ContentValues values = new ContentValues();
                    values.put("unit_name", name);
                    values.put("unit_code", code);
                    BarList.database.db.insert(
                            "units", null, values);
                    importCount++;
                }

            }
        } //parseNode
    }

    /**
     * Imports form definitions from a Forms root into docs1, mapping FormName to doc_name,
     * FormType to doc_type, FormScript to doc_form and FORMEDITOR to doc_editor.
     */
    private static class FormImportTask extends XmlImportTask {

        /**
         * When true, a form whose name and type already exist in docs1 is not inserted again;
         * importForms sets it from its argument.
         */
        public boolean skipDuplicates = true;

        public FormImportTask(Context context, String filepath) {
            super(context, 1, filepath);
        }

        @Override
        void writeXml(XmlSerializer serializer) {

        }



        @Override
        void parseNode(Node container) {
            if (container.getNodeName().equalsIgnoreCase("Forms") == false) {
                System.out.println("Forms not found.");
                return;
            }
            NodeList elist = container.getChildNodes();
            for (int i = 0; i < elist.getLength(); i++) {
                if (isCancelled()) {
                    System.out.println("Canceled");
                    break;
                }
                Node enode = elist.item(i);
                if (enode.getNodeName().equalsIgnoreCase("Form") == false)
                    continue;
                NodeList plist = enode.getChildNodes();
                String name = "";
                String typecode = "";
                int type = -1;
                String script = "";
                String form = "";
                for (int j = 0; j < plist.getLength(); j++) {
                    Node param = plist.item(j);
                    if (param.getNodeName().equalsIgnoreCase("FormName")) {
                        name = param.getTextContent();
                    }
                    if (param.getNodeName().equalsIgnoreCase("FormType")) {
                        typecode = param.getTextContent();
                        // A FormType that is not an integer makes Integer.valueOf throw
                        // NumberFormatException, which parseNode does not catch.
                        type = Integer.valueOf(typecode);
                    }
                    if (param.getNodeName().equalsIgnoreCase("FormScript")) {
                        script = param.getTextContent();
                    }
                    if (param.getNodeName().equalsIgnoreCase("FORMEDITOR")) {
                        form = param.getTextContent();
                    }
                }
                // Only entries with a non-negative type and a non-empty name are stored; type
                // stays -1 when no FormType tag is present.
                if (type >= 0 && name.length() > 0) {
                    if (!BarList.isDatabaseReady())
                        return;
                    if (skipDuplicates) {
                        String sql = "select _id from docs1 where doc_name = ? and doc_type = ?";
                        // A non-null cursor is taken as an existing match; it is closed and the
                        // entry is skipped.
                        Cursor cursor = BarList.database.rawQueryFirst(
                                sql, new String[] { name, String.valueOf(type) });
                        if (cursor != null) {
                            cursor.close();
                            continue;
                        }
                    }

                    ContentValues values = new ContentValues();
                    values.put("doc_name", name);
                    values.put("doc_form", script);
                    values.put("doc_type", type);
                    values.put("doc_editor", form);
                    BarList.database.db.insert(
                            "docs1", null, values);
                    // importCount is the number shown in the dialog that importForms sets up.
                    importCount++;

                } else {
                    System.out.println("Wrong type or name");
                }

            }
        } //parseNode
    }

}
