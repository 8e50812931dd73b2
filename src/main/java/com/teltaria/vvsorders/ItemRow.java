/*
 * One row of the item list: the item's fields, taken from the constructor or reloaded by refresh,
 * plus pickedQty. pickedQty comes from BarList.database.quantityCache, keyed by item id, so a
 * quantity entered earlier shows again when rows are rebuilt.
 */
package com.teltaria.vvsorders;

/**
 *
 * Параметры строки списка с элементом документа
 *
 */
public class ItemRow {

    String name;

    long groupId;
    long itemId;

    double price,stock;
    public String unit, vendor, article, extraInfo, code;
    public double pickedQty;


    boolean service;
    int marked;

    public ItemRow(long id,String name,double price, double stock, String unit, String code, boolean service, String art, String vendor, String country,int mark) {

        this.name=name;
        this.itemId=id;

        this.price=price; this.stock=stock;
        this.unit=unit;
        this.pickedQty=0.0;
        this.code=code;
        this.service=service;
        this.article=art;
        this.vendor=vendor;
        this.extraInfo=country; this.marked=mark;

        // Unlike refresh, the constructor does not check that the database is ready; without a
        // cache entry, pickedQty stays 0.
        Double cachedQty=BarList.database.quantityCache.get(id);
        if (cachedQty!=null) this.pickedQty=cachedQty.doubleValue();
    }
    public void refresh() {
        if (!BarList.isDatabaseReady()) return;

        // It loads with invoice id -1. Fields are replaced only when the record is found, and
        // pickedQty keeps its old value if the cache has no entry.
        OrdersDatabase.ItemRecord rec= BarList.database.loadInvoiceItem(-1, this.itemId);
        if (rec.found) {
            name=rec.name;
            price=rec.price;
            stock=rec.stock;
            groupId=rec.groupId;
            unit=rec.unitName;
            code=rec.code;
            service=rec.isService;
            article=rec.art;
            vendor=rec.vendorName;
            extraInfo=rec.countryName; this.marked=rec.mark;
            Double cachedQty=BarList.database.quantityCache.get(rec.id);
            if (cachedQty!=null) this.pickedQty=cachedQty.doubleValue();
        }


    }
}
