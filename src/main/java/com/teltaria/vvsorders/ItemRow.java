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

    double priceNoVat,priceWithVat;
    public String unit, vendor, article, extraInfo, code;
    public double stock;


    boolean service;
    int marked;

    public ItemRow(long id,String name,double priceNoVat, double priceWithVat, String unit, String code, boolean service, String art, String vendor, String country,int mark) {

        this.name=name;
        this.itemId=id;

        this.priceNoVat=priceNoVat; this.priceWithVat=priceWithVat;
        this.unit=unit;
        this.stock=0.0;
        this.code=code;
        this.service=service;
        this.article=art;
        this.vendor=vendor;
        this.extraInfo=country; this.marked=mark;

        Double stockDouble=BarList.database.quantityCache.get(id);
        if (stockDouble!=null) this.stock=stockDouble.doubleValue();
    }
    public void refresh() {
        if (!BarList.isDatabaseReady()) return;

        OrdersDatabase.ItemRecord rec= BarList.database.loadInvoiceItem(-1, this.itemId);
        if (rec.found) {
            name=rec.name;
            priceNoVat=rec.price;
            priceWithVat=rec.qty;
            groupId=rec.groupId;
            unit=rec.unitName;
            code=rec.code;
            service=rec.isService;
            article=rec.art;
            vendor=rec.vendorName;
            extraInfo=rec.countryName; this.marked=rec.mark;
            Double stockDouble=BarList.database.quantityCache.get(rec.id);
            if (stockDouble!=null) this.stock=stockDouble.doubleValue();
        }


    }
}
