/*
 * Lets WebView scripts run SQL on the app's shared database and walk results row by row. Each
 * instance keeps at most one Cursor: exec runs a statement, keeping a cursor only for text
 * starting with "select ", select opens a query already standing on its first row, and the
 * navigation and getter methods read from that cursor. exec and select close the old cursor before
 * running, and most errors are stored for lasterror instead of thrown.
 */
package app.banks;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.teltaria.vvsorders.BarList;

import java.util.ArrayList;
import java.util.List;

public class SqlCursor {

    private Cursor cursor;
    /**
     * Each object from newinstance is added and never removed, so it stays reachable as long as
     * this one.
     */
    private List<SqlCursor> children = new ArrayList<>();
    private String lastError = "";

    // Cursor.getType exists only from API 11 on
    public int columnTypeSafe(Cursor cursor, int cellIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return columnType(cursor, cellIndex);
        } else {
            return 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int columnType(Cursor cursor, int cellIndex) {
        return cursor.getType(cellIndex);
    }

    /**
     * Gives scripts a separate cursor for a second query that leaves this one's rows alone; newq
     * is an alias.
     */
    @JavascriptInterface
    public SqlCursor newinstance() {
        SqlCursor c = new SqlCursor();
        children.add(c);
        return c;
    }

    @JavascriptInterface
    public SqlCursor newq() { return newinstance(); }

    @JavascriptInterface
    public boolean exec(String sql) {

        lastError = "";

        if (!BarList.isDatabaseReady())
            return false;

        this.close();
        try {
            // Only text beginning exactly with "select " in any case opens a cursor, which starts
            // before the first row, so scripts call next or first before reading; anything else,
            // including a select after leading spaces, goes to execSQL.
            if (sql.toLowerCase().startsWith("select ")) {
                cursor = BarList.database.db.rawQuery(sql, null);
            } else {
                BarList.database.db.execSQL(sql);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            lastError = e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Cleared only by exec and select; getters set it on failure but never clear it.
     */
    @JavascriptInterface
    public String lasterror() {
        return lastError;
    }

    @JavascriptInterface
    public boolean select(String sql) {
        lastError = "";

        if (!BarList.isDatabaseReady())
            return false;

        this.close();
        try {
            cursor = BarList.database.rawQueryFirst(sql, null);
            // Success leaves the cursor on the first row so getters work at once; a null cursor,
            // no rows or an exception all return false with no cursor kept.
            if (cursor == null)
                return false;

            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
                return false;
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
            lastError = e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * After select the first row is already current, so read, then call next, until it returns
     * false past the last row.
     */
    @JavascriptInterface
    public boolean next() {
        if (!isopen())
            return false;

        return cursor.moveToNext();
    }

    @JavascriptInterface
    public boolean previos() {
        if (!isopen())
            return false;

        return cursor.moveToPrevious();
    }

    @JavascriptInterface
    public boolean first() {
        if (!isopen())
            return false;

        return cursor.moveToFirst();
    }

    @JavascriptInterface
    public boolean last() {
        if (!isopen())
            return false;

        return cursor.moveToLast();
    }

    @JavascriptInterface
    public int fldcnt() {
        if (!isopen())
            return 0;
        try {
            return cursor.getColumnCount();
        } catch (Exception e) {
            lastError = e.getMessage();
            System.out.println(lastError);
        }
        return 0;
    }

    @JavascriptInterface
    public String fldname(int position) {
        if (!isopen())
            return "";

        try {
            return cursor.getColumnName(position);
        } catch (Exception e) {
            lastError = e.getMessage();
            System.out.println(lastError);
        }
        return "";
    }

    @JavascriptInterface
    public int fldtype(int position) {
        if (!isopen())
            return 0;

        return columnTypeSafe(cursor, position);
    }


    @JavascriptInterface
    public String getstring(String column) {
        if (!isopen())
            return "";

        String res;

        // A failed read, for example for a column the result lacks, returns the error text itself,
        // so lasterror tells it apart from data; SQL NULL becomes an empty string.
        try {
           res = cursor.getString(cursor.getColumnIndex(column));
        } catch (Exception e) {
            String err = "Error, field: "+ column + ", " + e.getMessage();
            lastError = e.getMessage();
            System.out.println(err);
            return err;
        }

        if (res == null)
            res = "";

        return res;
    }

    /**
     * Same as getstring except the column name is quoted in the error text.
     */
    @JavascriptInterface
    public String value(String column) {
        if (!isopen())
            return "";

        String res;

        try {
            res = cursor.getString(cursor.getColumnIndex(column));
        } catch (Exception e) {
            String err = "Error, field: \""+ column + "\", " + e.getMessage();
            System.out.println(err);
            lastError = e.getMessage();
            return err;
        }

        if (res == null)
            res = "";

        return res;
    }


    @JavascriptInterface
    public int getint(String column) {
        if (!isopen())
            return 0;

        int res=0;

        // A failed read gives 0 with its message in lasterror; getfloat below behaves the same.
        try {
            res = cursor.getInt(cursor.getColumnIndex(column));
        } catch (Exception e) {
            System.out.println("Error, field: " + column + ", " + e.getMessage());
            res = 0;
            lastError = e.getMessage();
        }

        return res;
    }


    @JavascriptInterface
    public double getfloat(String column) {
        if (!isopen())
            return 0;

        double res=0;

        try {
            res = cursor.getDouble(cursor.getColumnIndex(column));
        } catch (Exception e) {
            System.out.println("Error, field: " + column + ", " + e.getMessage());
            res = 0;
            lastError = e.getMessage();
        }

        return res;
    }

    /**
     * Also forgets a cursor that was closed elsewhere, so later calls see null.
     */
    @JavascriptInterface
    public boolean isopen() {
        if (cursor == null)
            return false;

        if (cursor.isClosed()) {
            cursor = null;
            return false;
        }

        return true;
    }


    @JavascriptInterface
    public void close() {
        if (!isopen())
            return;

        cursor.close();
        cursor = null;
    }

    @JavascriptInterface
    public int numRowsAffected() {
        return -1;
    }

}
