/*
 * Joins several adapters into one list, with each section preceded by a header row drawn from a
 * shared string adapter. Every lookup maps a flat list position to a section by walking the
 * sections in insertion order and subtracting each section's size, which is its item count plus
 * one for the header.
 */
package com.obvonex.drivers.paycard.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {

    /**
     * The insertion order of this map sets the section order and must match the order of names in
     * headers, which getView indexes by section number. Adding the same name twice appends a
     * second header but keeps the map entry in its original position.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;

    public SeparatedListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context, res.get(context, "paycard_list_header", "layout"));
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so clicks and selection skip them.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * For sections of 2 and 3 items this gives (2+1) + (3+1) = 7.
     */
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    public Object getItem(int position) {
        for (Object section : sections.keySet().toArray()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                return section;
            }
            // Continuing that example, position 4 is past the first section's 3 rows, becomes 1 in
            // the second section, and returns that section's item 0.
            if (position < size) {
                return adapter.getItem(position - 1);
            }

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // With a first section using 1 type and a second using 2, items get type 1, then 2 or 3,
        // out of getViewTypeCount's 4.
        int type = 1;
        for (Object section : sections.keySet().toArray()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Positions past the end yield -1 here and null from getItem and getView.
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : sections.keySet().toArray()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                // convertView is passed to whichever adapter owns the row; the distinct type
                // numbers keep a header view from being reused for an item.
                return headers.getView(sectionnum, convertView, parent);
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

}
