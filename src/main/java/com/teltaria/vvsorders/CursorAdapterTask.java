/*
 * Fills a ListView off the main thread. The constructor prepares a modal loading dialog,
 * onPreExecute shows it, doInBackground opens the shared database and builds an adapter, and
 * onPostExecute attaches that adapter and dismisses the dialog. Mode 0 builds an ItemListAdapter
 * from item rows chosen by search text, id, sort mode and code. Mode 1 wraps the invoice lines of
 * id in a SimpleCursorAdapter, and any other mode builds nothing. The adapter is handed from the
 * background step to the UI step through fields.
 */
package com.teltaria.vvsorders;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.List;

public class CursorAdapterTask extends AsyncTask<Void, Void, Void> {
	int counter = 0;
	private ItemListAdapter adapter;
	private SimpleCursorAdapter cursorAdapter;
	private Context context;

	private OrdersDatabase barDatabase;
	String searchText;
	long id;
	private ListView listView;
	private ProgressDialog progressDialog;
	private String code;
	private int sortMode;
	private int mode;

	public CursorAdapterTask(Context context, String searchText, long id, ListView listView, int mode, int sortMode, String code) {
		this.context = context;
		// Taken now and looked up again in doInBackground if it is still null then.
		barDatabase = BarList.database;
		this.searchText = searchText;
		this.id = id;
		this.sortMode = sortMode;
		this.code = code;
		this.listView = listView;
		System.out.println("FillAdapter begin");
		 progressDialog = new ProgressDialog(context);
		 progressDialog.setMessage(context.getString(R.string.loading));
		 progressDialog.setCancelable(false);
		 progressDialog.setCanceledOnTouchOutside(false);
		 this.mode = mode;
	}

	@Override
	protected Void doInBackground(Void... params) {
        // Each early return leaves both adapters null, so onPostExecute leaves the list as it is,
        // although mode 1 still sets BarList's listAdapter to null.
        if (!BarList.openDatabase(context.getApplicationContext())) {
        	return null;
        }
        if (barDatabase == null) {
        	barDatabase = BarList.database;
        }
        if (barDatabase == null)
        	return null;
        // A closed connection is reopened once; if it is still closed, no adapter is built.
        if (!barDatabase.db.isOpen()) {
        	barDatabase.openDatabase();
        }
        if (!barDatabase.db.isOpen()) {
        	return null;
        }
		switch (mode) {
		case 0:
			List<ItemRow> rows = barDatabase.listItems(searchText, id, sortMode, code);
			adapter = new ItemListAdapter(context, rows);
			break;
		case 1:
			Cursor cursor = barDatabase.loadInvoiceLines(id);
			if (cursor != null) {
				// SimpleCursorAdapter pairs columns with view ids by position, so both arrays must
				// keep the same order and length.
				String[] columns = new String[] { "code", "num", "item_name", "outprice", "invcitem_total" };
				
				int[] to = new int[] { R.id.code, R.id.item_num, R.id.item_name, R.id.item_price, R.id.item_total };
				
				// Flags 0 registers no content observer, so the adapter does not requery by
				// itself.
				cursorAdapter = new SimpleCursorAdapter(context, R.layout.item, cursor, columns, to, 0);
			}
			break;
		}
		return null;
	}

	@Override
    protected void onPostExecute(Void result) {
		switch (mode) {
		case 0: 
			if (adapter != null)
				if (listView != null)
					listView.setAdapter(adapter);
			break;
		case 1: 
			if (cursorAdapter != null)
				if (listView != null)
					listView.setAdapter(cursorAdapter);
			((BarList)context).listAdapter = cursorAdapter;
			break;
		}	
		// Errors while dismissing the dialog, such as one whose window is gone, are swallowed.
		try {
			  if (progressDialog != null) {  
				  if(progressDialog.isShowing())  
				  {  
					  progressDialog.dismiss();  
				  }  
				  progressDialog = null;
			  }  
		}  catch(Exception e){} 
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	     if(progressDialog != null)  
         {  
          progressDialog.show();
         }  
	}
	
	

}
