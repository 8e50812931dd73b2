/*
 * Holds one line of a document stored in the invcitem table: quantity, unit price with and without
 * VAT, VAT rate, and the net, VAT and gross totals. It loads and saves these through
 * BarList.database. setAmountByMode is the core: one edited figure goes in, and the dependent
 * figures are recomputed with cent rounding. applyDiscounts first calls loadVat for the effective
 * rate and reads the invoice's type, partner and discount. It then picks the item's sale, vendor
 * or discount price and passes it through setAmountByMode, first as a price and then as a
 * discounted total. pendingQty is kept apart from qty in memory, but fillValues stores their sum.
 */
package com.teltaria.vvsorders;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 *
 * Строка (позиция) документа
 *
 */
public class DiscountBatch implements Serializable {

    int isOut;
    public double price;
    public double qty,pendingQty,vat,priceNoVat,totalNoVat,totalVat,total;
    public String note;
    public long rowId;
    public long itemId,invoiceId;
    public boolean priceWithoutVatFlag;

    /**
     * Columns are looked up by name. pendingQty and priceWithoutVatFlag are not row columns, so
     * they keep their current values.
     */
    private void fillFromCursor(Cursor cursor) {
        if (cursor != null) {

            rowId=cursor.getLong(cursor.getColumnIndex("_id"));
            invoiceId=cursor.getLong(cursor.getColumnIndex("invcitem_invoice_id"));
            itemId=cursor.getLong(cursor.getColumnIndex("invcitem_item_id"));
            qty=cursor.getDouble(cursor.getColumnIndex("invcitem_qty"));
            price=cursor.getDouble(cursor.getColumnIndex("invcitem_price"));
            vat=cursor.getDouble(cursor.getColumnIndex("invcitem_vat"));
            priceNoVat=cursor.getDouble(cursor.getColumnIndex("invcitem_price_novat"));

            totalNoVat=cursor.getDouble(cursor.getColumnIndex("invcitem_total_novat"));
            totalVat=cursor.getDouble(cursor.getColumnIndex("invcitem_total_vat"));
            total=cursor.getDouble(cursor.getColumnIndex("invcitem_total"));
            isOut=cursor.getInt(cursor.getColumnIndex("invcitem_isout"));
            note=cursor.getString(cursor.getColumnIndex("invcitem_note"));

        };

    }

    public DiscountBatch() {
        rowId=-1;
        itemId=-1;
        invoiceId=-1;
        qty=0.0;
        pendingQty=0.0;
        note="";
        // The preference is read with a null context. The flag decides whether price without VAT
        // drives the quantity recalculation and which price mode applyDiscounts uses.
        priceWithoutVatFlag=DateAndRoundingUtils.getBooleanPref(null,"priceWithoutVAT",false);
    }





    /**
     * Returns false when the database is not ready, the id is negative or no row matches. The
     * cursor is read without being moved, so a non-null result from rawQueryFirst is treated as
     * already on the found row.
     */
    boolean loadById(long rowId) {

        if (!BarList.isDatabaseReady()) return false;
        if (rowId<0) return false;
        String sql="select * from invcitem where _id = ?";

        Cursor cursor=BarList.database.rawQueryFirst(
                sql,new String[] {String.valueOf(rowId)});
        if (cursor!=null) {
            fillFromCursor(cursor);
            cursor.close();
            return true;
        } else return false;


    }





    public long insert() {

        if (!BarList.isDatabaseReady()) return -1;
        ContentValues values=new ContentValues();
        fillValues(values);
        if (invoiceId<0) return -1;
        if (itemId<0) return -1;

        Cursor cursor=BarList.database.rawQueryFirst(
                "select max(invcitem_linenumber) from invcitem where invcitem_invoice_id = ?",
                new String[]{String.valueOf(invoiceId)});
        int lineNumber=1;
        if (cursor!=null) {
            if (!cursor.isNull(0))
                lineNumber=cursor.getInt(0)+1;
            cursor.close();
        }

        values.put("invcitem_linenumber",lineNumber);
        values.put("invcitem_invoice_id",invoiceId);
        values.put("invcitem_item_id",itemId);
        rowId= BarList.database.db.insert("invcitem",null,values);
        return rowId;
    }

    public void fillValues(ContentValues values) {
        // The stored quantity merges both parts, so a row read back by loadById carries the sum in
        // qty.
        values.put("invcitem_qty",qty+pendingQty);
        values.put("invcitem_price",price);
        values.put("invcitem_price_novat",priceNoVat);
        values.put("invcitem_total_novat",totalNoVat);
        values.put("invcitem_vat",vat);
        values.put("invcitem_total_vat",totalVat);
        values.put("invcitem_total",total);
        values.put("invcitem_note",note);
    }


    /**
     * Modes: 0 quantity, 7 pending quantity, 1 price with VAT, 2 VAT rate, 3 price without VAT, 4
     * net total, 5 VAT amount, 6 gross total. Input is rounded to cents except in the two quantity
     * modes. amount is captured before any change, so in modes 0 and 7 it holds the old quantity
     * and goes unused.
     */
    public void setAmountByMode(double val, int mode) {
        double amount = qty + pendingQty;
        if (mode != 0 && mode != 7) {
           val = DateAndRoundingUtils.roundToCents(val);
        }

        switch (mode) {
            case 0:
                qty = val;

                // The gross price drives the figures. Example: qty 3, price 10.00, vat 20 gives
                // total 30.00, totalNoVat 30 * 100 / 120 = 25.00 and totalVat 5.00.
                if (!priceWithoutVatFlag) {
                    total = (qty + pendingQty) * price;
                    total = DateAndRoundingUtils.roundToCents(total);
                    totalNoVat = DateAndRoundingUtils.roundToCents(total * 100 / (100 + vat));
                    totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                } else {
                    // The net price drives the figures. Example: priceNoVat 8.33, qty 3 gives
                    // totalNoVat 24.99, total 24.99 * 1.2 = 29.988, rounded to 29.99, and totalVat
                    // 5.00.
                    totalNoVat = priceNoVat * (qty + pendingQty);
                    totalNoVat = DateAndRoundingUtils.roundToCents(totalNoVat);
                    total = DateAndRoundingUtils.roundToCents(totalNoVat * (100 + vat) / 100);
                    totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                }
                break;
            case 1:

                price = val;
                total = DateAndRoundingUtils.roundToCents(val * amount);

                totalNoVat = DateAndRoundingUtils.roundToCents(total * 100 / (100 + vat));
                // With zero quantity, there is no total to divide, so the net price is taken from
                // the gross price instead. Example: 12.00 at 20 % gives 10.00.
                if (amount != 0) {
                    priceNoVat = DateAndRoundingUtils.roundToCents(totalNoVat / amount);
                } else {
                    priceNoVat = DateAndRoundingUtils.roundToCents(price * 100 / (100 + vat));
                }
                totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                break;
            case 7:
                pendingQty = val;

                if (!priceWithoutVatFlag) {
                    total = (qty + pendingQty) * price;
                    total = DateAndRoundingUtils.roundToCents(total);
                    totalNoVat = DateAndRoundingUtils.roundToCents(total * 100 / (100 + vat));
                    totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                } else {
                    totalNoVat = priceNoVat * (qty + pendingQty);
                    totalNoVat = DateAndRoundingUtils.roundToCents(totalNoVat);
                    total = DateAndRoundingUtils.roundToCents(totalNoVat * (100 + vat) / 100);
                    totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                }
                break;
            case 2:
                // Only the gross price and the total follow the new rate; totalNoVat keeps its
                // previous value, and totalVat is taken against it.
                vat = val;
                price = DateAndRoundingUtils.roundToCents(priceNoVat * (100 + vat) / 100);
                total = DateAndRoundingUtils.roundToCents(amount * price);

                totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                break;
            case 3:
                priceNoVat = val;
                totalNoVat = DateAndRoundingUtils.roundToCents(val * amount);
                total = DateAndRoundingUtils.roundToCents(totalNoVat * (100 + vat) / 100);
                // The gross price is taken back from the rounded total. Example: priceNoVat 8.33,
                // qty 3, vat 20 gives total 29.99, then 29.99 / 3 = 9.9967, rounded to 10.00.
                if (amount != 0) {
                    price = total / amount;
                } else {
                    price = priceNoVat * (100 + vat) / 100;
                }

                price = DateAndRoundingUtils.roundToCents(price);
                totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                break;
            case 4:
                totalNoVat = val;
                // With zero quantity, only totalNoVat is stored, and the method returns before
                // dividing by zero.
                if (amount == 0) {
                    return;
                }
                priceNoVat = DateAndRoundingUtils.roundToCents(val / amount);
                total = DateAndRoundingUtils.roundToCents(totalNoVat * (100 + vat) / 100);
                price = total / amount;
                price = DateAndRoundingUtils.roundToCents(price);
                totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                break;
            case 5:
                // The total is the new VAT amount plus the existing totalNoVat. Price changes only
                // for a non-zero quantity, and the net figures are left as they are.
                totalVat = val;
                total = DateAndRoundingUtils.roundToCents(val + totalNoVat);
                if (amount != 0) {
                    price = total / (amount);
                    price = DateAndRoundingUtils.roundToCents(price);
                }
                break;
            case 6:
                total = val;
                // Example: total 27.00, qty 3, vat 20 gives totalNoVat 22.50, price 9.00, totalVat
                // 4.50 and priceNoVat 7.50. With zero quantity, only the total is stored.
                if (amount == 0) {
                    return;
                }
                totalNoVat = DateAndRoundingUtils.roundToCents(val * 100 / (100 + vat));
                price = DateAndRoundingUtils.roundToCents(total / amount);
                totalVat = DateAndRoundingUtils.roundToCents(total - totalNoVat);
                priceNoVat = DateAndRoundingUtils.roundToCents(totalNoVat / (amount));
                break;
        }
    }


    /**
     * VAT is loaded first so that the price modes below use the effective rate. isSale stays true
     * when there is no invoice or its row is not found.
     */
    public void applyDiscounts() {
        if (!BarList.isDatabaseReady()) return;

        loadVat();
        double discount = 0.0;
        boolean isSale=true;
        Cursor cursor;

        long partnerId=-1;
        boolean useDiscountPrice=false;
        if (invoiceId >= 0) {
            cursor= BarList.database.rawQueryFirst("select inv_type, inv_partner_id, inv_discount, account_discount, account_discount_price from invoices "+
                    "left outer join accounts on accounts._id = invoices.inv_partner_id "+
                    " where invoices._id = ?",new String[]{String.valueOf(invoiceId)});
            if (cursor!=null) {
                // An inv_type above zero marks a sale. Purchases take the vendor price, and no
                // discount is applied to them.
                isSale=cursor.getInt(0)>0;
                partnerId=cursor.getLong(1);
                useDiscountPrice=(DbUtils.getIntField("accounts",partnerId,"account_discount_price")>0);
                Integer noDiscount=(DbUtils.getIntField("items",this.itemId,"item_nodiscount"));
                if (noDiscount==0) {
                    discount = cursor.getDouble(cursor.getColumnIndex("inv_discount"));
                    Double maxDiscount=DbUtils.getDoubleField("items",itemId,"item_max_discount");
                    // A non-zero item maximum below the invoice discount replaces it: an invoice
                    // discount of 15 with a maximum of 10 gives 10. A zero maximum means no cap.
                    if (maxDiscount!=null)
                        if ((maxDiscount!=0) && (maxDiscount<discount)) discount=maxDiscount;

                }

                cursor.close();
            }
        }

        if (itemId >= 0) {
            cursor = BarList.database.rawQueryFirst("select item_price,item_price_vendor,item_price_discount from items "+
                    " where _id = ?",new String[]{String.valueOf(itemId)});

            if (cursor!=null) {
                if(isSale){
                   if (useDiscountPrice) {
                        // A zero discount price falls back to the regular sale price.
                        price = cursor.getDouble(2);
                        if (price == 0) {
                            price = cursor.getDouble(0);
                        }
                        ;

                    } else price = cursor.getDouble(0);
                }
                else
                    price=cursor.getDouble(1);

                cursor.close();
            }

        }

        // The item price is entered as a net price when the without-VAT flag is set (mode 3),
        // otherwise as a gross price (mode 1).
        setAmountByMode(price,(priceWithoutVatFlag)?3:1);

        if ((invoiceId >= 0)&&(isSale)&&(discount!=0)) {
            // The discount is capped below 100 so the total stays positive. Example: total 50.00
            // at 10 % goes into mode 6 as 45.00, which also recomputes both unit prices from the
            // discounted total.
            if (discount >= 100) discount = 99.99;

            setAmountByMode(total-(discount*total/100),6);
         }

    }


    /**
     * Each later step overrides the earlier one: first a default from DbUtils.getFloatNumber, then
     * the item's item_vat, then zero when the invoice's organization has account_no_vat set.
     */
    public void loadVat() {

        if (!BarList.isDatabaseReady()) return;



        vat= DbUtils.getFloatNumber(6);

   if (itemId>=0) {
       Cursor cursor = BarList.database.rawQueryFirst("select item_vat from items "+
               " where _id = ?", new String[]{String.valueOf(itemId)});

       if (cursor!=null) {
           vat=cursor.getDouble(0);
           cursor.close();
       }

   }

       if (invoiceId>=0) {


           Cursor cursor=BarList.database.rawQueryFirst("select coalesce(invoices.inv_org_id,0), account_no_vat "+
                   " from invoices "+
                   "left outer join accounts on accounts._id = invoices.inv_org_id "
                   +" where invoices._id = ?",new String[]{String.valueOf(invoiceId)});

           if (cursor!=null) {

               int orgId=cursor.getInt(0);
               int noVat=cursor.getInt(1);
               // coalesce turns a missing organization into 0, so the no-VAT flag is honoured only
               // for a real organization id.
               if (orgId>0) if (noVat>0) vat=0;
               cursor.close();
           }

       }
  }

    /**
     * Returns true only if a row with rowId changed. It returns false when the database is not
     * ready or the line was never inserted or loaded. Line number, invoice and item ids are not
     * rewritten.
     */
    public boolean update() {
        if (!BarList.isDatabaseReady()) return false;
        ContentValues values=new ContentValues();
        fillValues(values);
        if (rowId<0) return false;
        int count=BarList.database.db.update("invcitem",values,"_id = ?",
                new String[]{String.valueOf(rowId)});
        return (count>0);


    }
}
