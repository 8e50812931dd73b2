/*
 * Builds a list adapter in the background through a pluggable AdapterFactory and installs it in a
 * ListView. setFactory and setCallback have to be called before the task is executed; without a
 * factory, the list is given a null adapter. onPreExecute shows a modal loading dialog,
 * doInBackground opens the shared database and asks the factory for an adapter, and onPostExecute
 * sets that adapter, dismisses the dialog and then runs the callback. selectRow can then scroll
 * the list to a record by its _id.
 */
package com.teltaria.vvsorders;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class FactoryAdapterTask extends AsyncTask<Void, Void, Void> {
	int counter = 0;
	private AdapterFactory factory;
	private ListAdapter adapter;
	private Context context;

	private OrdersDatabase database;
	String filterText;
	long rowId;
	private ListView listView;
	private ProgressDialog progressDialog;
	private SimpleActionListener callback;
	int position = 0;
	private int sortMode;

	public FactoryAdapterTask(Context context, String filterText, long rowId, ListView listView, int sortMode) {
		this.context = context;
		database = BarList.database;
		this.filterText = filterText;
		this.rowId = rowId;
		this.listView = listView;
		this.sortMode = sortMode;
		callback = null;
		factory = null;
		adapter = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
        // If the database cannot be opened, no adapter is built and onPostExecute clears the list.
        if (!BarList.openDatabase(context.getApplicationContext())) {
        	return null;
        }
        if (database == null) {
        	database = BarList.database;
        }
        if (database == null)
        	return null;
        if (!database.db.isOpen()) {
        	database.openDatabase();
        }
        if (!database.db.isOpen()) {
        	return null;
        }
		if (factory != null) {
			adapter = factory.create(context, filterText, rowId, sortMode);
		}
		return null;
	}

	@Override
    protected void onPostExecute(Void result) {
		// A null adapter also replaces any previous one and empties the list; listView must not be
		// null here.
		if (adapter != null)
			listView.setAdapter(adapter);
		else
			listView.setAdapter(null);
		super.onPostExecute(result);
		try {
			if (progressDialog != null) {  
				if(progressDialog.isShowing())  
				{  
					progressDialog.dismiss();  
				}  
				progressDialog = null;
			}  
		}  catch(Exception e){} 
		// The callback runs after the new adapter is in place, so it can rely on the list's
		// contents.
		if (callback != null) {
			callback.onAction();
		}
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		     if(progressDialog != null)  
				{  
					progressDialog.show();
				}
		} catch (Exception e){
			System.out.println(e.getMessage());
		}
	}

	
	/**
	 * Walks the current adapter's cursor for the row whose "_id" equals rowId. If none matches,
	 * position ends equal to the row count. The adapter must be a SimpleCursorAdapter, and the cursor is left
	 * moved.
	 */
	public void selectRow(final long rowId) {
		
		if (listView.getAdapter() == null)
			return;
		SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter) listView.getAdapter();
		Cursor cur = cursorAdapter.getCursor();
		if (cur == null)
			return;
		if (!cur.moveToFirst())
			return;
		// Example: with ids 7, 9 and 12, rowId 9 gives position 1, and rowId 5 gives 3.
		position = 0;
		long currentId;
		    do {
		    	 currentId = cur.getLong(cur.getColumnIndex ("_id"));
		    	if (currentId == rowId) {
		    		System.out.println("Fonud pos: " + position);
		    		break;
		      }
		      position ++;
		    } while(cur.moveToNext() );
		    listView.clearFocus();
		       
		    // Posted so that the selection is applied on a later pass of the UI thread, reading
		    // position at that time.
		    listView.post(new Runnable() {            
		        @Override
		        public void run() {                
		        	listView.setSelection(position);                
		        }
		    });
	}

	public void setFactory(AdapterFactory factory) {
		this.factory = factory;
	}
	
	public void setCallback(SimpleActionListener callback){
		this.callback = callback;
	}
	
}
