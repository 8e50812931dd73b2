/*
 * Shows the values of one column of a database table as a list, sorted by that column, and reports
 * the row id of the tapped item. newInstance packs the title, table, column and current id into
 * the arguments, and onCreate reads them back into fields. onCreateView inflates the list, wires
 * the click handler and calls loadItems. loadItems gives a FactoryAdapterTask a factory that calls
 * createAdapter, then runs the task. Without setItemClickListener, taps do nothing.
 */
package com.teltaria.vvsorders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SimpleListDialogFragment extends androidx.fragment.app.DialogFragment {
    private int title;
    private String tableName;
    private String fieldName;
    private long currentId;
    private ListView listView;
    private PartnerIdCallback itemClickListener;

    public static SimpleListDialogFragment newInstance(int title, String tableName, String fieldName, long currentId) {
        SimpleListDialogFragment frag = new SimpleListDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("table", tableName);
        args.putString("field", fieldName);
        args.putLong("currId", currentId);
        frag.setArguments(args);
        return frag;
    }

    public ListAdapter createAdapter() {
        if (fieldName == null || tableName == null)
            return null;

        try {
            // The _id column is selected because a cursor adapter needs a column with that name.
            String sql = "select _id, " + fieldName + " from " + tableName + " order by " + fieldName;
            Cursor cursor = BarList.database.db.rawQuery(sql, null);
            if (cursor == null)
                return null;
            cursor.moveToFirst();
            String[] fromCols = new String[]{fieldName};
            int[] toCols = new int[]{android.R.id.text1};
            // Each row shows the field's value in text1, and flags 0 registers no content
            // observer.
            return new androidx.cursoradapter.widget.SimpleCursorAdapter(getActivity(),
                    R.layout.simple_list_item,
                    cursor, fromCols, toCols, 0);
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
            return null;
        }
    }

    void loadItems(final long rowToSelect) {
        FactoryAdapterTask task = new FactoryAdapterTask(getActivity(), "", 0, listView, 0);
        AdapterFactory factory = new AdapterFactory() {
            @Override
            public ListAdapter create(Context context, String value, long exceptId, int timeType) {
                return createAdapter();
            }
        };
        task.setFactory(factory);

        // A negative id such as -1 registers no selection callback, so the list loads with nothing
        // selected.
        if (rowToSelect >= 0){ // if we specified a given row to select, then set callback to select
            SimpleActionListener selectCallback = new SimpleActionListener() {

                @Override
                public void onAction() {
                    task.selectRow(rowToSelect);
                }
            };
            task.setCallback(selectCallback);
        }

        task.execute();
    }

    public void setItemClickListener(PartnerIdCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match the ones newInstance writes; a fragment built without newInstance
        // has null arguments, and this line then throws.
        this.title = getArguments().getInt("title");
        this.tableName = getArguments().getString("table");
        this.fieldName = getArguments().getString("field");
        this.currentId = getArguments().getLong("currId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_simple_list_dialog, container, false /* not attaching to root now */);
        getDialog().setTitle(title);

        listView = (ListView) view.findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The dialog is dismissed before the callback gets the clicked row's _id; with no
                // listener set, it stays open.
                if (itemClickListener != null) {
                    dismiss();
                    itemClickListener.onId(id);
                }
            }
        });

        loadItems(currentId);

        return view;
    }
}
