/*
 * Binds a list of ItemRow objects to R.layout.item_in_list views for a ListView. The constructor
 * reads the "Options" preferences once, for whether thumbnails are shown and their maximum size.
 * Each getView fills the text fields and highlights rows with a picked quantity. It wires the mark
 * checkbox to write straight to the items table. It also queries the image table for every bound
 * row and shows either the thumbnail or a has-photo marker.
 */
package com.teltaria.vvsorders;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 *
 * Адаптер для списка элементов
 *
 */

public class ItemListAdapter extends BaseAdapter {


    private Context context;
    /**
     * Список отображаемых элементов, см. ItemRow
     */
    public List<ItemRow> items;

    private LayoutInflater inflater;

    /**
     * Maximum thumbnail width and height, passed to setMaxWidth and setMaxHeight, which take
     * pixels.
     */
    private int imageSize;
    private boolean showImages;

    /**
     * Конструктор адаптера
     *
     * @param context
     * @param items список объектов, отображаемых в списке
     */

    ItemListAdapter(Context context, List<ItemRow> items) {
         this.context = context;
         this.items = items;

         inflater = LayoutInflater.from(context);

         this.showImages=false;
         this.imageSize=120;


        SharedPreferences settings = context.getSharedPreferences("Options", Context.MODE_PRIVATE);

        // A missing key means images are shown, at 120.
        if (settings!=null) showImages=settings.getBoolean("showImage", true);
        imageSize=settings.getInt("sizeImageInList",120);

    }


    @Override
    public int getCount() {
        if (items!=null)
            return items.size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // A null or empty list yields 0 instead of throwing; a position past the end still throws.
        if (items==null) return 0;

        if (items.size()==0) return 0;
        return items.get(position).itemId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // если есть convertView, используем его
        View view = convertView;

        // иначе создаем наш разметку
        if(view==null)
            view = inflater.inflate(R.layout.item_in_list, null);

        // заполнение listview данными

        ((TextView) view.findViewById(R.id.item_name)).setText(items.get(position).name);

        ((TextView) view.findViewById(R.id.code)).setText(items.get(position).code);
        ((TextView) view.findViewById(R.id.art)).setText(items.get(position).article);
        ((TextView) view.findViewById(R.id.vendor)).setText(items.get(position).vendor);
        // Service items show a fixed label in place of a stock figure.
        if (items.get(position).service)
           ((TextView) view.findViewById(R.id.item_ostat)).setText(R.string.service);
        else
            ((TextView) view.findViewById(R.id.item_ostat)).setText(
                    DateAndRoundingUtils.formatNumber(items.get(position).stock));

        ((TextView) view.findViewById(R.id.item_unit)).setText(items.get(position).unit);

        ((TextView) view.findViewById(R.id.item_price)).setText(String.format("%.2f", items.get(position).price));

        double qty=items.get(position).pickedQty;



        String formatted= DateAndRoundingUtils.formatNumber(qty);
        ((TextView) view.findViewById(R.id.item_selkol)).setText(formatted);

        ((LinearLayout)view.findViewById(R.id.item_rect)).setBackgroundColor(
                (qty!=0)?(0xffffffcc): context.getResources().getColor(android.R.color.background_light));

        CheckBox mark= (CheckBox)view.findViewById(R.id.item_mark);
        if (mark!=null) mark.setChecked(items.get(position).marked>0);
        // The tag carries this row's item id, so the click handler updates the right record even
        // after the view is recycled. The value is stored as the string "1" or "0".
        mark.setTag(items.get(position).itemId);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox mark=(CheckBox)view;
                DbUtils.updateStringField("items",(Long)view.getTag(),"item_mark",
                        (mark.isChecked())? "1" : "0");

            }
        });

        // One database lookup runs per bound row on the UI thread; its result drives both the
        // marker and the thumbnail below.
        boolean hasImage=DbUtils.recordExists("image", items.get(position).itemId,"image_item_id");
            // признак наличия фото показывается, только если сами картинки в списке не выводятся

           if (showImages) ((TextView)view.findViewById(R.id.item_is_img)).setVisibility(View.GONE);
           else ((TextView)view.findViewById(R.id.item_is_img)).setVisibility(
                    (hasImage) ? View.VISIBLE : View.GONE);


        ImageView imageView=(ImageView)view.findViewById(R.id.menuIcon);
        if (imageView!=null) {

            if ((showImages)&&(hasImage)) {
                imageView.setVisibility(View.VISIBLE);
                Bitmap bitmap = DbUtils.loadImage(items.get(position).itemId);

                if (bitmap!=null) {
                    imageView.setBackgroundColor(Color.GRAY);
                    imageView.setImageBitmap(bitmap);
                    imageView.setAdjustViewBounds(true);

                    // Size limits are applied on each bind together with the bitmap; they only
                    // take effect with adjustViewBounds enabled.
                    imageView.setMaxHeight(imageSize);
                    imageView.setMaxWidth(imageSize);

                };

                }
            else imageView.setVisibility(View.GONE);

        }

        return view;

    }

}
