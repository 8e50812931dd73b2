package com.teltaria.vvsorders;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.banks.JsNumberHolder;

import java.util.Calendar;
import java.util.UUID;

/**
 * Database utility functions for common CRUD operations
 */
public class DbUtils {

    // ===== WEIGHT SCANNER CONFIGURATION =====

    /** Weight scanner barcode mask for parsing weight data */
    private static String weightMask = null;

    /** Weight divider for converting scanned weight values */
    private static double weightDivider = 1000;

    // ===== GENERIC CRUD OPERATIONS =====

    /**
     * Updates any field in database by record ID
     * Eliminates need for separate update methods for each field type
     *
     * @param tablename Table to update
     * @param id Record ID
     * @param fieldname Field to update
     * @param value New value (String, Double, Integer, or null)
     * @return true if successful
     */
    public static boolean updateRecord(String tablename, long id, String fieldname, Object value) {
        if (!BarList.isDatabaseReady()) return false;

        ContentValues cv = new ContentValues();
        if (value != null) {
            // Only String, Double and Integer keep their type. Any other non-null object, such as
            // a Long, is stored as its toString() text.
            if (value instanceof String) {
                cv.put(fieldname, (String) value);
            } else if (value instanceof Double) {
                cv.put(fieldname, (Double) value);
            } else if (value instanceof Integer) {
                cv.put(fieldname, (Integer) value);
            } else {
                // Default to string for other types
                cv.put(fieldname, value.toString());
            }
        } else {
            cv.putNull(fieldname);
        }
        // The update matches by _id, so false means no row has that id (or the database is not
        // ready).
        int updCount = BarList.database.db.update(tablename, cv, "_id = ?", new String[]{String.valueOf(id)});
        return updCount > 0;
    }

    /**
     * Sets database synchronous mode for data safety vs performance
     *
     * @param synchronous_mode If true, use FULL mode (safer but slower)
     *                        If false, use OFF mode (faster but risk of corruption)
     */
    public static void setSynchronousMode(boolean synchronous_mode)
    {
        if( !BarList.isDatabaseReady()) {
            return;
        }
        try {
            if (synchronous_mode) {
                // FULL syncs on every commit. OFF skips syncing, trading durability on an OS crash
                // or power loss for speed. Errors are only printed.
                BarList.database.db.execSQL("PRAGMA synchronous=FULL;");
            } else {
                // faster but may loose data due to OS crash
                BarList.database.db.execSQL("PRAGMA synchronous=OFF;");
            }
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates a record based on search criteria
     *
     * @param tablename Table to insert/update
     * @param searchField Field to search by
     * @param searchValue Value to search for
     * @param fieldname Field to set
     * @param value New value to set
     * @return Record ID (existing or newly created)
     */
    public static long insertOrUpdate(String tablename, String searchField, String searchValue,
                                     String fieldname, String value) {
        if (!BarList.isDatabaseReady()) return -1;

        // Try to find existing record
        long id = BarList.database.findIdByField(tablename, searchField, searchValue);
        if (id == -1) {
            // Record doesn't exist, insert new one
            id = BarList.database.insertRow(tablename, fieldname, value);
        } else {
            // Record exists, update it
            ContentValues cv = new ContentValues();
            cv.put(fieldname, value);
            BarList.database.db.update(tablename, cv, "_id = ?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    /**
     * Saves image to database (insert or replace)
     *
     * @param itemId Item ID to associate with image
     * @param base64Image Base64 encoded image data
     * @return Row ID of saved image
     */
    public static long saveImage(long itemId, String base64Image) {
        // No readiness check here, so BarList.database must already be set.
        ContentValues cv = new ContentValues();
        cv.put("image_item_id", itemId);
        cv.put("image_image", base64Image);

        // Check if image already exists for this item
        long imageId = BarList.database.findIdByField("image", "image_item_id", String.valueOf(itemId));
        // This matches image rows by image_item_id, not _id. The value returned is either the new
        // row id or the id of the existing image row.
        if (imageId == -1) {
            // Insert new image
            return BarList.database.db.insert("image", null, cv);
        } else {
            // Update existing image
            BarList.database.db.update("image", cv, "image_item_id = ?",
                    new String[]{String.valueOf(itemId)});
            return imageId;
        }
    }

    // ===== SIMPLE FIELD UPDATE OPERATIONS =====

    /**
     * Updates a string field by ID
     *
     * @param tablename The table to update
     * @param id The record ID
     * @param fieldName The field to update
     * @param newValue The new value (can be null)
     * @return Number of rows updated
     */
    public static int updateStringField(String tablename, long id, String fieldName, String newValue) {
        if( !BarList.isDatabaseReady() ) return 0;
        ContentValues cv = new ContentValues();
        if( newValue != null ) {
            cv.put(fieldName, newValue);
        } else {
            cv.putNull(fieldName);
        }
        return BarList.database.db.update(tablename, cv, "_id = ?",
                new String[] {String.valueOf(id)});
    }

    /**
     * Updates fields in a table based on a WHERE condition
     *
     * @param tablename The table to update
     * @param fieldWhere Field name in WHERE condition
     * @param valueWhere Value to match in WHERE condition
     * @param fieldName Field to update
     * @param valueNew New value to set
     * @return Number of rows updated
     */
    public static int updateWhere(String tablename, String fieldWhere, String valueWhere,
                                  String fieldName, String valueNew) {
        if( !BarList.isDatabaseReady() ) return 0;
        ContentValues cv = new ContentValues();
        if( valueNew != null ) {
            cv.put(fieldName, valueNew);
        } else {
            cv.putNull(fieldName);
        }
        // fieldWhere is placed into the SQL as text and must be a column name. Only valueWhere is
        // passed as a bound argument.
        return BarList.database.db.update(tablename, cv, fieldWhere + " = ?",
                new String[] {valueWhere});
    }

    // ===== ACCOUNT DISCOUNT OPERATIONS =====

    /**
     * Gets the effective discount percentage for an account
     *
     * This considers:
     * 1. The account's assigned discount (account_discount)
     * 2. The discount limit stored in nums record 12 (never above 99.99)
     *
     * Returns the LESSER of account discount and max discount limit.
     *
     * Example:
     * 1. Account has 50%, limit is 30% -> returns 30%
     * 2. Account has 20%, limit is 30% -> returns 20%
     *
     * @param accountId The account ID
     * @return Effective discount percentage
     */
    public static double getAccountDiscount(long accountId) {
        Double currentDiscount = getDoubleField("accounts", accountId, "account_discount");
        // If nums record 12 does not exist yet, it is created with 99.99. Values stored above
        // 99.99 are still clamped, so the result always stays below 100.
        Double limitDiscount =DbUtils.getNumberOrInsert(12,99.99);

        if( limitDiscount>99.99 )
            limitDiscount=99.99;

        // The user can not have discount greater than limit
        if (currentDiscount > limitDiscount) {
            return limitDiscount;
        }
        return currentDiscount;
    }

    // ===== RECORD OPERATIONS =====

    /**
     * Checks if a record exists using EXISTS query
     *
     * @param tablename Table name to query
     * @param id Record ID to check
     * @param idField Field name for ID (e.g. "_id")
     * @return true if record exists, false otherwise
     */
    public static boolean recordExists(String tablename, long id, String idField) {
        // EXISTS always yields exactly one row holding 0 or 1.
        String query = "select exists(select 1 from " + tablename + " where " + idField + "=" + String.valueOf(id) + ")";
        android.database.Cursor cursor = BarList.database.rawQueryFirst(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            int exists = cursor.getInt(0);
            cursor.close();
            return exists == 1;
        }
        // Close cursor if it exists but moveToFirst() failed
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return false;
    }

    /**
     * Creates a copy of an item with a new item code
     *
     * @param srcId Source item ID to copy
     * @return New item ID
     */
    public static long copyItem(long srcId) {
        if( !BarList.isDatabaseReady()) {
            return -1;
        }
        long result=-1;
        try {
            // The copy gets the next code from numbering sequence 1. Every other listed column is
            // copied from the source row.
            String artNum=BarList.database.nextNumber(1);
            String cmd=String.format("insert into items (item_code, item_name, item_price, item_unit_id, item_group_id," +
                    "item_num_in_pack,item_vat, item_is_service, item_art, item_note, item_vendor_id, item_vendor_code, item_country_id," +
                    "item_gtd,item_description,item_weight,item_expiry,item_price_vendor,item_price_discount, item_nodiscount, item_price_partner, item_price_megapartner, item_max_discount) " +
                    "select '%s', item_name, item_price, item_unit_id, item_group_id," +
                    "item_num_in_pack, item_vat, item_is_service, item_art, item_note, item_vendor_id, item_vendor_code, item_country_id," +
                    "item_gtd,item_description,item_weight,item_expiry,item_price_vendor,item_price_discount, item_nodiscount, item_price_partner, item_price_megapartner, item_max_discount " +
                    "from items where _id = %d",artNum,srcId);

            BarList.database.db.execSQL( cmd );

            // select the new item id
            Cursor cursor = BarList.database.rawQueryFirst("select last_insert_rowid() from items", null);
            if (cursor != null) {
                result = cursor.getLong(0);
                cursor.close();
            }
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
        return result;
    }

    /**
     * Creates a copy of an invoice with a new invoice number
     *
     * @param srcId Source invoice ID to copy
     * @return New invoice ID, or -1 if failed, or -2 if license limit reached
     */
    public static long copyInvoice(long srcId)
    {
        if( !BarList.isDatabaseReady()) {
            return -1;
        }
        long result=-1;
        try {

            // invoice header

            Cursor cursor=BarList.database.rawQueryFirst("select * from invoices where _id = ?", new String[] {String.valueOf(srcId)} );
            if( cursor!=null ) {
                // The copy keeps the type, partner and payment type, but takes a new number, the
                // current dates, and (for type 1) the partner's current discount from
                // createInvoice.
                int inv_type = cursor.getInt(cursor.getColumnIndex("inv_type"));
                long inv_partner_id = cursor.getInt(cursor.getColumnIndex("inv_partner_id"));
                long pay_type_id = cursor.getLong(cursor.getColumnIndex("inv_pay_type"));

                // create new invoice
                result=createInvoice(inv_type, inv_partner_id, null, pay_type_id==0? null : pay_type_id);

                // On a negative result (-1 or -2) no lines are copied and the caller receives that
                // code.
                if( result<0 ) {
                    cursor.close();
                    return result; // probably, license limit exceeded
                }

                // invoice items
                String cmd=String.format("insert into invcitem (invcitem_invoice_id, invcitem_item_id, invcitem_linenumber," +
                        " invcitem_qty, invcitem_price,invcitem_price_novat, invcitem_total_novat, invcitem_vat, invcitem_total_vat, invcitem_total) "+
                        "select %d, invcitem_item_id, invcitem_linenumber, invcitem_qty, invcitem_price, invcitem_price_novat, invcitem_total_novat, invcitem_vat, invcitem_total_vat, invcitem_total " +
                        "from invcitem where invcitem_invoice_id = %d", result, srcId);
                BarList.database.db.execSQL( cmd );

                cursor.close();
            }
       }
       catch(Exception e)
        {
          System.out.println(e.getMessage());
        }
        return result;
    }

    public static long findIdByField(String tablename, String fieldname, String value)
    {

        if( !BarList.isDatabaseReady()) {
            return -1;
        }

        long result=-1;

        try{

        String cmd=String.format("select _id from %s where %s = ?",tablename,fieldname);
        Cursor cursor=BarList.database.rawQueryFirst(cmd,new String[] {value});
        if( cursor!=null ) {
            result = cursor.getLong(0);
            cursor.close();
        }
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }

        return result;

    }

    /**
     * Compresses a Bitmap to JPEG byte array
     *
     * @param bitmap The bitmap to compress
     * @param quality Compression quality (0-100)
     * @return Compressed JPEG byte array
     */
    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        return output.toByteArray();
    }

    /**
     * Count total rows in a table
     *
     * @param tableName Table to count rows from
     * @return Number of rows, or 0 if error
     */
    public static long countRows(String tableName) {
        if (!BarList.isDatabaseReady()) {
            return 0;
        }

        try {
            Cursor cursor = BarList.database.rawQueryFirst("select count(*) from " + tableName, null);
            // A null cursor, an empty result and an SQL error all return 0.
            if (cursor == null) return 0;

            if (!cursor.moveToFirst()) {
                cursor.close();
                return 0;
            }

            long count = cursor.getLong(0);
            cursor.close();
            return count;
        } catch (android.database.SQLException e) {
            // SQLException - Log but don't crash
            System.out.println("Database error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Get number from database or create with default value
     *
     * @param numberId The ID of the number to get
     * @param defaultValue Value to use if number doesn't exist
     * @return The database value, or defaultValue if not found/error
     */
    public static double getNumberOrInsert(int numberId, double defaultValue) {
        if (!BarList.isDatabaseReady()) {
            return defaultValue;
        }

        try {
            Cursor cursor = BarList.database.rawQueryFirst("select * from nums where _id = " + String.valueOf(numberId), null);
            // A missing record is created with the default, so later calls read the stored value
            // instead.
            if (cursor == null || !cursor.moveToFirst()) {
                // Number not found - create it
                ContentValues cv = new ContentValues();
                cv.put("cnt", defaultValue);
                cv.put("_id", numberId);
                BarList.database.db.insert("nums", null, cv);
                return defaultValue;
            }

            // Number found - return it
            int col = cursor.getColumnIndex("cnt");
            double value = cursor.getFloat(col);
            cursor.close();
            return value;
        } catch (android.database.SQLException e) {
            // SQLException - Log but don't crash
            System.out.println("Database error: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Get float number from database
     * Simplified version - returns 0 if not found, inserts record
     *
     * @param numberId The ID of the number to get
     * @return The database value, or 0 if not found/error
     */
    public static float getFloatNumber(int numberId) {
        if (!BarList.isDatabaseReady()) {
            return 0;
        }

        try {
            Cursor cursor = BarList.database.rawQueryFirst("select * from nums where _id = " + String.valueOf(numberId), null);
            // A missing record is created as 0, so later calls read the stored value.
            if (cursor == null || !cursor.moveToFirst()) {
                // Number not found - create it
                ContentValues cv = new ContentValues();
                cv.put("cnt", 0);
                cv.put("_id", numberId);
                BarList.database.db.insert("nums", null, cv);
                return 0;
            }

            // Number found - return it
            int col = cursor.getColumnIndex("cnt");
            float value = cursor.getFloat(col);
            cursor.close();
            return value;
        } catch (android.database.SQLException e) {
            // SQLException - Log but don't crash
            System.out.println("Database error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Calculate average cost for an item based on purchase invoices
     *
     * @param itemId Item ID to calculate cost for
     * @param pointInTime Date to calculate cost up to (stops processing after this date)
     * @param updateCosts If true, writes calculated costs back to database
     * @return Average cost as Double, or null if error
     */
    public static Double getAverageCost(long itemId, java.util.Date pointInTime, boolean updateCosts) {
        if (!BarList.isDatabaseReady()) {
            return null;
        }

        Double result = null;
        try {
            // Query all invoice items for this item, ordered by date and type
           String sql_invoices = "select " +
                "invcitem.invcitem_price,invcitem.invcitem_qty, invcitem.invcitem_total, inv_type, inv_date, inv_ship_date, invcitem_cost, invcitem._id from invcitem " +
                " left outer join invoices on invoices._id=invcitem_invoice_id " +
                " left outer join accounts on accounts._id=invoices.inv_partner_id " +
                " where invcitem_item_id=? and inv_accept=1 " +
                " order by inv_ship_date,inv_type";

            Cursor cursor = BarList.database.rawQueryFirst(sql_invoices, new String[] {String.valueOf(itemId)});

            if (cursor != null) {
                cursor.moveToFirst();
                double avg_price = 0;
                double qtyOnHand = 0;

                // Calculate average cost by iterating through all purchase/sale transactions
                while (!cursor.isAfterLast()) {
                    int colInd = cursor.getColumnIndex("invcitem_qty");
                    double qty = cursor.getDouble(colInd);
                    colInd = cursor.getColumnIndex("invcitem_price");
                    double price = cursor.getDouble(colInd);
                    colInd = cursor.getColumnIndex("invcitem_total");
                    double sum = cursor.getDouble(colInd);
                    colInd = cursor.getColumnIndex("inv_type");
                    int invType = cursor.getInt(colInd);
                    colInd = cursor.getColumnIndex("inv_ship_date");
                    java.util.Date invDate = DateAndRoundingUtils.parseIsoDate(cursor.getString(colInd));

                    // Stop processing if we've reached the target date
                    if (pointInTime != null && invDate.after(pointInTime)) {
                        break;
                    }

                    // Calculate running average cost
                    if (invType == 0) {  // Purchase
                        double newQtyOnHand = qtyOnHand + qty;
                        // When stock on hand is zero or negative, or the purchase brings it to
                        // exactly zero, the average restarts at this purchase price. Earlier
                        // history does not carry over.
                        if (newQtyOnHand == 0 || qtyOnHand <= 0) {
                            avg_price = price;  // First purchase - use purchase price
                        } else {
                            // Weighted average: (total_value + new_value) / total_quantity
                            avg_price = (avg_price * qtyOnHand + sum) / newQtyOnHand;
                        }
                        qtyOnHand = newQtyOnHand;
                    } else {  // Other outgoing transaction
                        // Every type other than 0 reduces the quantity on hand and leaves the
                        // average cost unchanged.
                        qtyOnHand = qtyOnHand - qty;
                    }

                    // Optionally update invoice item with calculated cost
                    if (updateCosts) {
                        int colId = cursor.getColumnIndex("_id");
                        long lineId = cursor.getLong(colId);

                        // Only update if cost has changed (compare rounded to cents)
                        colInd = cursor.getColumnIndex("invcitem_cost");
                        double invCost = cursor.getDouble(colInd);
                        // Compared after rounding to cents, so a row is only written when its
                        // stored cost differs by at least a rounded cent. Each row gets the
                        // average as it stands after that row is applied.
                        if (DateAndRoundingUtils.roundToCents(invCost) != DateAndRoundingUtils.roundToCents(avg_price)) {
                            // Set invcitem_cost of this row to the rounded average price
                           updateRecord("invcitem", lineId, "invcitem_cost", DateAndRoundingUtils.roundToCents(avg_price));
                        }
                    }
                    cursor.moveToNext();
                }
                result = avg_price;
                cursor.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get a double/float value from any table column by record ID
     *
     * @param tableName Name of table to query
     * @param id Record ID
     * @param fieldName Name of field/column to retrieve
     * @return Double value from database, or null if not found
     */
    public static Double getDoubleField(String tableName, long id, String fieldName) {
        if (!BarList.isDatabaseReady()) {
            return null;
        }

        Double result = null;
        try {
            String sqlQuery = String.format("select %s from %s where _id = ?", fieldName, tableName);
            Cursor cursor = BarList.database.rawQueryFirst(sqlQuery, new String[] {String.valueOf(id)});
            if (cursor != null) {
                int colIdx = cursor.getColumnIndex(fieldName);
                result = cursor.getDouble(colIdx);
                cursor.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get a text value from any table column by record ID
     *
     * @param tableName Name of table to query
     * @param idField Name of ID field in table
     * @param id Record ID
     * @param fieldName Name of field/column to retrieve
     * @return String value from database, or null if the database is not ready
     */
    public static String getTextField(String tableName, String idField, long id, String fieldName) {
        if (!BarList.isDatabaseReady()) {
            return null;
        }

        // Delegate to the database helper
        return BarList.database.getFieldValue(tableName, idField, String.valueOf(id), fieldName);
    }

    /**
     * Get string value from any table column where fieldName matches value
     *
     * Example: getStringWhere("items", "item_barcode", "12345", "item_name")
     *
     * @param tableName Table to query
     * @param fieldWhere Field to search in (e.g., "item_barcode", "account_tin")
     * @param valueWhere Value to match
     * @param fieldName Field to retrieve from matching row
     * @return First matched string value or null if not found
     */
    public static String getStringWhere(String tableName, String fieldWhere, String valueWhere, String fieldName) {
        if (!BarList.isDatabaseReady()) {
            return null;
        }
        return BarList.database.getFieldValue(tableName, fieldWhere, valueWhere, fieldName);
    }

    /**
     * Get integer field by value from table
     *
     * @param tableName Name of table to query
     * @param fieldWhere Name of field to search by
     * @param valueWhere Value to search for
     * @param fieldName Name of field to retrieve
     * @return Integer value from database, or null if not found
     */
    public static Integer getIntegerWhere(String tableName, String fieldWhere, String valueWhere, String fieldName) {
        if (!BarList.isDatabaseReady()) {
            return null;
        }

        Integer result = null;
        try {
            String sqlQuery = String.format("select %s from %s where %s = ?", fieldName, tableName, fieldWhere);
            Cursor cursor = BarList.database.rawQueryFirst(sqlQuery, new String[] {valueWhere});
            if (cursor != null) {
                int colIdx = cursor.getColumnIndex(fieldName);
                result = cursor.getInt(colIdx);
                cursor.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Load and decode item image from database
     *
     * @param itemId Item ID to load image for
     * @return Decoded Bitmap, or null if not found
     */
    public static Bitmap loadImage(long itemId) {
        // Query the database for the image blob
        try{
            final String sql="select image_image "+
                " from image where image_item_id="+itemId;
            android.database.Cursor cursor = BarList.database.rawQueryFirst(sql, null);
            if( cursor!=null && cursor.moveToFirst()) {
                String b64=cursor.getString(0);

                // Images are stored as Base64 text. When the bytes are not a decodable image,
                // BitmapFactory returns null.
                byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                cursor.close();
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else if( cursor!=null && !cursor.isClosed() ) {
                cursor.close();
            }
        }
        catch(Exception e)
        {

            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Get integer field by ID from table
     *
     * @param tableName Name of table to query
     * @param id Record ID
     * @param fieldName Name of field/column to retrieve
     * @return Integer value from database, or null if not found
     */
    public static Integer getIntField(String tableName, long id, String fieldName) {
        if (!BarList.isDatabaseReady()) {
            return null;
        }

        Integer result = null;
        try {
            String sqlQuery = String.format("select %s from %s where _id = ?", fieldName, tableName);
            Cursor cursor = BarList.database.rawQueryFirst(sqlQuery, new String[] {String.valueOf(id)});
            if (cursor != null) {
                int colIdx = cursor.getColumnIndex(fieldName);
                result = cursor.getInt(colIdx);
                cursor.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get last price paid or sold for an item
     * Pattern: select invcitem.invcitem_price, inv_type, inv_date from invcitem left outer join invoices
     * left outer join accounts where invcitem_item_id=id and inv_accept=1 and inv_type=type and inv_partner_id=partner order by inv_date desc limit 1
     *
     * @param itemId Item ID to get last price for
     * @param invoiceType Invoice type
     * @param partnerId Optional partner ID (-1 or 0 for all partners)
     * @return Last price or null if not found
     */
    public static Double getLastPrice(long itemId, int invoiceType, long partnerId) {
        if (!BarList.isDatabaseReady()) {
            return null;
        }

        Double result = null;
        try {
            String sql = "select invcitem.invcitem_price, inv_type, inv_date from invcitem " +
                    " left outer join invoices on invoices._id=invcitem_invoice_id " +
                    " left outer join accounts on accounts._id=invoices.inv_partner_id " +
                    " where invcitem_item_id=? and inv_accept=1 and inv_type=? ";

            // A partnerId of 0 or less searches all partners. The newest inv_date wins because of
            // the descending order with limit 1.
            if (partnerId > 0) {
                sql += " and inv_partner_id=" + partnerId;
            }

            sql += " order by inv_date desc limit 1";

            Cursor cursor = BarList.database.rawQueryFirst(sql, new String[] {String.valueOf(itemId), String.valueOf(invoiceType)});
            if (cursor != null) {
                result = cursor.getDouble(0);
                cursor.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get stock quantity for an item in a specific store
     * Pattern: select qty_qty from qty_store where qty_item_id = ? and qty_store_id = ?
     *
     * @param itemId Item ID to check
     * @param storeId Store ID
     * @return Stock quantity (0 if not found)
     */
    public static double getStockQuantity(long itemId, int storeId) {
        try {
            android.database.Cursor cursor = BarList.database.rawQueryFirst(
                    "SELECT qty_qty FROM qty_store WHERE qty_item_id = ? AND qty_store_id = ?",
                    new String[]{String.valueOf(itemId), String.valueOf(storeId)});

            // A missing stock row counts as a quantity of 0.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getFloat(0);
            }
            return 0;
        } catch (android.database.SQLException e) {
            System.out.println("Database error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Gets a String value from any table column by record ID
     *
     * Pattern: select [fieldName] from [tableName] where _id = ?
     *
     * @param tableName Table to query
     * @param id Record ID
     * @param fieldName Column to retrieve
     * @return String value or null if not found
     */
    public static String getStringField(String tableName, long id, String fieldName) {
        if (!BarList.isDatabaseReady()) {
            return null;
        }

        String result = null;
        try {
            String sqlQuery = String.format("select %s from %s where _id = ?", fieldName, tableName);
            Cursor cursor = BarList.database.rawQueryFirst(sqlQuery, new String[] {String.valueOf(id)});
            if (cursor != null) {
                int colIdx = cursor.getColumnIndex(fieldName);
                result = cursor.getString(colIdx);
                cursor.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    // ===== PREFERENCES OPERATIONS =====

    /**
     * Load shared preferences for weight scanner configuration
     */
    public static void loadPreferences() {
        android.content.SharedPreferences sharedPref =
            android.preference.PreferenceManager.getDefaultSharedPreferences(MainActivity.applicationContext);

        // An absent mask becomes an empty string, so after this call weightMask is never null and
        // applyWeightMask does not reload the preferences.
        weightMask = sharedPref.getString("WEIGHT_MASK", "");
        // The divider is kept as a string preference and parsed here, defaulting to 1000.
        weightDivider = Double.parseDouble(sharedPref.getString("WEIGHT_DIVIDER", "1000"));
    }

    /**
     * Create a new invoice
     * Handles: numbering, organization, store, discount, UUID, payment type
     *
     * @param invType Invoice type
     * @param partnerId Account/partner ID for this invoice
     * @param invNumber Specific invoice number, or null/empty for auto-generated
     * @param paymentTypeId Payment type ID, or null for default
     * @return Newly inserted invoice ID, or -2 if record limit exceeded, or -1 if error
     */
    public static long createInvoice(int invType, long partnerId, String invNumber, Long paymentTypeId) {
        // Without a purchase level, at most 25 invoices are allowed
        if (MainActivity.purchaseLevel == null || MainActivity.purchaseLevel == 0) {
            long invoiceCount = countRows("invoices");
            // Without a purchase level, -2 is returned once the invoices table already holds more
            // than 25 rows. copyInvoice passes this value through to its caller.
            if (invoiceCount > 25) {
                return -2;  // Record limit exceeded - let caller show message
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("inv_type", invType);

        // Generate or use provided invoice number
        if (invNumber == null || invNumber.length() == 0) {
            int codeType = 0;  // numbering sequence for the invoice type
            // Each invoice type draws its number from its own numbering sequence. Any type not
            // listed falls back to sequence 0.
            switch (invType) {
                case 0: codeType = 3; break;
                case 1: codeType = 4; break;
                case 2: codeType = 18; break;
                case 3: codeType = 17; break;
            }
            invNumber = BarList.database.nextNumber(codeType);
        }
        cv.put("inv_num", invNumber);
        cv.put("inv_changed", 1);
        cv.put("inv_partner_id", partnerId);

        // Apply account discount to invoices of type 1
        if (invType == 1) {
            // Only type 1 invoices start with the partner's discount, already limited by
            // getAccountDiscount.
            double discount = getAccountDiscount(partnerId);
            cv.put("inv_discount", discount);
        }

        cv.put("inv_active", 1);
        // The creation and ship dates get the same timestamp. getAverageCost orders and cuts off
        // by the ship date.
        String date = DateAndRoundingUtils.formatIsoDate(Calendar.getInstance().getTime());
        cv.put("inv_date", date);
        cv.put("inv_ship_date", date);

        // Set organization from settings
        long orgId = (long) getFloatNumber(5);
        if (orgId > 0) {
            cv.put("inv_org_id", orgId);
        }

        // Set payment type if provided
        if (paymentTypeId != null) {
            cv.put("inv_pay_type", (long) paymentTypeId);
        }

        // Set store from settings
        int storeId = (int) getFloatNumber(16);
        if (storeId > 0) {
            cv.put("inv_store_id", storeId);
        }

        // Generate UUID
        cv.put("inv_uuid", UUID.randomUUID().toString());

        long id = BarList.database.db.insert("invoices", null, cv);
        return id;
    }

    /**
     * Save item photo to database
     *
     * @param itemId Item ID to save photo for
     * @param bitmap The bitmap to save (null deletes the photo)
     * @param jpegQuality JPEG compression quality (0-100)
     * @return row ID of the saved image, or number of deleted rows
     */
    public static long saveItemImage(long itemId, Bitmap bitmap, int jpegQuality) {
        // The return value means different things: a row id when saving, or the number of rows
        // deleted when bitmap is null.
        if (bitmap != null) {
            // Convert bitmap to base64 JPEG format
            byte[] jpegByte = compressBitmap(bitmap, jpegQuality);
            // The same flag loadImage uses when decoding.
            String image_b64 = Base64.encodeToString(jpegByte, Base64.DEFAULT);

            // Save image to database
            return saveImage(itemId, image_b64);
        } else {
            // Photo deleted - remove from database
            return BarList.database.db.delete("image",
                "image_item_id = ?", new String[] {String.valueOf(itemId)});
        }
    }

    /**
     * Apply weight scanner mask to barcode and extract weight value
     * Handles automatic weight extraction from scale barcodes
     *
     * @param barCode The barcode scanned from weight scale
     * @param outWeight Output parameter for extracted weight value
     * @return The cleaned barcode (number portion) or original barcode if no weight mask
     */
    public static String applyWeightMask(String barCode, JsNumberHolder outWeight) {
        // The weight is reset first, so every early return reports a weight of 0.
        outWeight.setValue(0.0);
        if (weightMask == null) {
            loadPreferences();
        }

        if (weightMask == null) {
            return barCode;
        }

        int maskLen = barCode.length();
        // The mask only applies when the barcode has exactly the mask's length. Because
        // loadPreferences defaults the mask to an empty string, a missing setting leaves every
        // non-empty barcode unchanged.
        if (maskLen != weightMask.length()) {
            return barCode;
        }

        if (maskLen == 0) {
            return barCode;
        }

        StringBuilder sbNum = new StringBuilder();
        StringBuilder sbWeight = new StringBuilder();
        for (int i = 0; i < maskLen; i++) {
            char c_mask = weightMask.charAt(i);
            char c_code = barCode.charAt(i);
            // Mask rules: a digit must match the barcode character exactly, and D/d accepts any
            // digit. N/n characters are collected into the returned code, and V/v digits are
            // collected into the weight. Any mismatch returns the barcode unchanged with the
            // weight left at 0.
            if (Character.isDigit(c_mask)) {
                if (c_mask != c_code) {
                    return barCode;
                }
            }
            if (c_mask == 'D' || c_mask == 'd') {
                if (!Character.isDigit(c_code)) {
                    return barCode;
                }
            }
            if (c_mask == 'N' || c_mask == 'n') {
                sbNum.append(c_code);
            }
            if (c_mask == 'V' || c_mask == 'v') {
                if (Character.isDigit(c_code)) {
                    sbWeight.append(c_code);
                }
            }
        }

        // Leading zeros are stripped from the code part. For example, with mask "2NNNVVVV" and
        // barcode "20451250", the code becomes "45" and the weight 1250 / 1000 = 1.25.
        while (sbNum.length() > 0) {
            char c = sbNum.charAt(0);
            if (c != '0') {
                break;
            } else {
                sbNum.deleteCharAt(0);
            }
        }

        try {
            // If the mask has no V positions, the weight string is empty and parsing throws. The
            // exception is caught, so the weight stays 0 while the code part is still returned.
            double w = Double.parseDouble(sbWeight.toString());
            // A divider of 0 is replaced by 1 so the weight is never infinite.
            if (weightDivider == 0) {
                weightDivider = 1;
            }
            outWeight.setValue(w / weightDivider);
        } catch (NumberFormatException e) {
            System.out.println(e.getMessage());
        }
        return sbNum.toString();
    }

    /**
     * Applies discount to all discountable items in an invoice
     *
     * @param invoiceId The invoice to apply discount to
     * @param discountPercent The discount percentage to apply
     * @return true if discount was applied, false if invoice is accepted and locked
     */
    public static boolean applyInvoiceDiscount(long invoiceId, double discountPercent) {
        // Check if invoice is accepted (locked for editing)
        int invoiceAccepted = getIntField("invoices", invoiceId, "inv_accept");
        // Accepted invoices are left untouched: no line changes and no new inv_discount.
        if (invoiceAccepted > 0) {
            return false; // Cannot apply discount to accepted invoices
        }

        // Get current invoice discount and cap at reasonable limits
        double currInvDiscount = getDoubleField("invoices", invoiceId, "inv_discount");
        // Sanity-check existing discount - cannot handle 100%
        if (currInvDiscount >= 100) {
            currInvDiscount = 99.99;
        }

        if (discountPercent >= 100) {
            discountPercent = 99.99; // New discount also capped below 100%
        }

        // Update all discountable items in the invoice
        String sql = "select * from invcitem where invcitem_invoice_id = " + invoiceId;
        Cursor cursor = BarList.database.rawQueryFirst(sql, null);

        // Reuse single DiscountBatch object for all rows
        DiscountBatch invitem = new DiscountBatch();

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Load invoice item properly
                long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
                // Lines that fail to load are skipped, and the loop still moves on to the next
                // row.
                if (invitem.loadById(itemId)) {
                    // Load item properly
                    int itemNoDiscount = getIntField("items", invitem.itemId, "item_nodiscount");

                    // Lines whose item has item_nodiscount greater than zero keep their current
                    // total.
                    if (itemNoDiscount <= 0) {
                        // Item allows discount
                        // Get item limit - can be null
                        Double itemLimit = getDoubleField("items", invitem.itemId, "item_max_discount");

                        // Apply item limit to both the new and the current discount
                        double discount = discountPercent;
                        // The item limit also caps the old discount, because that capped value is
                        // what was actually applied to this line earlier. Reversing it with the
                        // uncapped invoice discount would restore the wrong full total.
                        double oldDiscount = currInvDiscount;
                        // A null or zero item_max_discount means the item has no limit of its own,
                        // so the invoice-level percentages apply unchanged.
                        if (itemLimit != null && itemLimit != 0) {
                            // Apply item-specific limit
                            if (itemLimit < discountPercent) {
                                discount = itemLimit;
                            }
                            if (itemLimit < currInvDiscount) {
                                oldDiscount = itemLimit;
                            }
                        }

                        // Restore the undiscounted total, then apply the new discount
                        double grossTot = cursor.getDouble(cursor.getColumnIndex("invcitem_total"));
                        // Dividing by (100 - oldDiscount) restores the undiscounted line total,
                        // which is why both discounts are capped at 99.99 above. For example, with
                        // a total of 90 at an old discount of 10, K = 100/90 and fullTot = 100. A
                        // new discount of 20 then gives newTot = 80.
                        double K = 100 / (100 - oldDiscount);
                        double fullTot = grossTot * K;
                        double newTot = DateAndRoundingUtils.roundToCents(fullTot - discount * fullTot / 100);

                        invitem.setAmountByMode(newTot, 6);
                        invitem.update();
                    }
                }
                cursor.moveToNext();
            }
        }

        // Close cursor before updating invoice
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Update invoice discount
        updateRecord("invoices", invoiceId, "inv_discount", discountPercent);
        return true;
    }

    /**
     * Set invoice active/cancelled state
     * Pattern: update invoices set inv_active=? where _id=?
     *
     * @param invoiceId Invoice ID to update
     * @param active true for active, false for cancelled
     * @return Number of rows updated
     */
    public static int setInvoiceActive(long invoiceId, boolean active) {
        // No readiness check here, so BarList.database must already be set.
        ContentValues cv = new ContentValues();
        cv.put("inv_active", active ? 1 : 0);
        return BarList.database.db.update("invoices", cv, "_id = ?", new String[]{String.valueOf(invoiceId)});
    }

    public static void saveNumber(int numberId, double value )
    {

        if( !BarList.isDatabaseReady() ) return;

       try {
           android.database.Cursor cursor = BarList.database.rawQueryFirst("select * from nums where _id = " + String.valueOf(numberId), null);
           ContentValues cv = new ContentValues();
           cv.put("cnt", value);
           // Updates the nums record when it exists and inserts it with this _id otherwise.
           if (cursor != null && cursor.moveToFirst()) {
               // UPDATE existing value
               BarList.database.db.update("nums", cv, "_id = ?", new String[]{String.valueOf(numberId)});
           } else {
               // INSERT new value
              cv.put("_id", numberId);
              BarList.database.db.insert("nums", null, cv);
           }
        } catch (android.database.SQLException e) {
            // SQLException - Log but don't crash
            System.out.println("Database error: " + e.getMessage());
        }

    }


}
