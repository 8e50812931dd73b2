/*
 * Exchanges tab-separated text files between the device and the orders database in the background.
 * Mode 0 writes the invoice lines of exchangeId to the file and then offers it through a share
 * chooser. Modes 1 and 2 read the file: one that starts with a "Vvs data for exchange" header is
 * passed line by line to OrderImporter, while plain lines are imported as items in mode 1 and
 * added as invoice lines of exchangeId in mode 2. onPreExecute must create the importer before
 * doInBackground uses it, and the importer's log messages reach the progress fragment through
 * publishProgress. onPostExecute reports rowCount to the listener and shows a summary.
 */
package com.teltaria.vvsorders;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DataExchangeTask extends AsyncTask<Void, String, Boolean> {

	private int mode;
	private OrderImporter importer;
	private IdCallback exchangeListener = null;
	private ProgressDialogFragment progressFragment;

	private Context context;
	private int rowCount = 0;
	int isVvsFormat;
	File finalFile;
	private long startTime;
	private long endTime;
	long exchangeId;

	
	/**
	 * Without a file name, the task uses barcodes.txt in the public Downloads folder.
	 */
	public DataExchangeTask(Context context, int mode, String fileName, long recId) {
		this.context = context;
		this.mode = mode;
		exchangeId = recId;
		isVvsFormat = 0;
		if (fileName != null)
			finalFile = new File(fileName);
		else {
			File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			finalFile = new File(downloads, "barcodes.txt");
		}
	}

	/**
	 * The first line decides the format. The 21-character header may be followed by ",charset":
	 * for example "Vvs data for exchange,UTF-8" has ',' at index 21, so the charset is "UTF-8". An
	 * empty file returns with rowCount 0.
	 */
	private void importFile() {
		FileInputStream inputStream = null;
		try{
			inputStream = new FileInputStream(finalFile);
			rowCount = 0;
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		    	String line = reader.readLine();
		    	if (line == null)
		    		return;
		    	String charset = "";
		    if (line.startsWith("Vvs data for exchange")) {
		    	if (line.length() > 22 && line.charAt(21) == ',') {
		    		charset = line.substring(22);
		    	}
		    	isVvsFormat = 1;
		    }
		    	// A plain file is reopened so that its first line is read again as data. A header
		    	// with a charset reopens the file with that decoding and skips the header again. A
		    	// header without a charset keeps the current reader, which is already past the
		    	// header.
		    	if (isVvsFormat == 0) {
		    		inputStream.close();
		    		inputStream = new FileInputStream(finalFile);
		    		reader = new BufferedReader(new InputStreamReader(inputStream));
		    	} else if (charset.length() > 0){
		    		inputStream.close();
		    		inputStream = new FileInputStream(finalFile);
		    		reader = new BufferedReader(new InputStreamReader(inputStream, charset));
		    		// skip the header line
		    		line = reader.readLine();
		    	}
		    // Only mode 2 fills this object, and it is reused for every line.
		    DiscountBatch invcItem = new DiscountBatch();
			if (isVvsFormat == 1) {
				importer.reset();
			}
		    // Each pass reads one line. Lines skipped with continue are not counted in rowCount,
		    // and for the Vvs format the first line that parseLine rejects ends the import.
		    do
		    {
		      line = reader.readLine();
		      if (line == null) {
		    	  break;
		      }
			  long itemId;
			  if (isVvsFormat == 0) {
	    		switch (mode) {
	    		case 1:
	    		{
					// Mode 1 skips, uncounted, every line that importItemLine rejects.
					if (!BarList.database.importItemLine(line))
						continue;
	    		}
	    		break;
	    		case 2:
			{
				System.out.println("IMPORT_PUNKTS");
				String[] parts = line.split("\t");
				if (parts == null) {
					System.out.println("Null after split");
					continue;
				}
				if (parts.length == 0) {
					System.out.println("length < 1");
					continue;
				}
				// The first field is looked up as an item code, and a negative id skips the line.
				itemId = BarList.database.findItemId(parts[0], null);
				if (itemId < 0) {
					continue;
				}
				// One DiscountBatch is reused for every line, so each field is reassigned here to
				// keep values from the previous line from carrying over.
				invcItem.rowId = -1;
				invcItem.invoiceId = exchangeId;
				invcItem.itemId = itemId;
				invcItem.qty = 0.0;
				invcItem.pendingQty = 1.0;
				invcItem.loadVat();
				// A quantity or amount that is no number skips the line.
				try {
					if (parts.length > 1) {
						// Example: "A1\t3\t12.5" sets pendingQty to 3 and passes 12.5 with mode 1
						// to setAmountByMode, while "A1" alone keeps pendingQty at 1.
						invcItem.pendingQty = Double.parseDouble(parts[1]);
					}
					if (parts.length > 2) {
						invcItem.setAmountByMode(Double.parseDouble(parts[2]), 1);
					}
				} catch (NumberFormatException e) {
					continue;
				}
				BarList.database.addInvoiceLine(invcItem);
			}
			break;
	    		// Any other mode reads the whole file without adding anything or counting.
	    		default:
	    			continue;
	    		} // `switch
			  } else {
				  if (!importer.parseLine(line))
					  break;
			  }
		      ++rowCount;
		    }
		    while(true);
		    inputStream.close();
			// Reached only when reading ended without an I/O error.
			if (isVvsFormat > 0) {
				importer.clearValues();
			}
		  }
		  catch (java.io.IOException e)
		  {
		    Log.i("Vvs Trade", "I/O Error: " + e.getMessage());
		  }
		  finally
		  {
		    try {
		      if (inputStream != null) inputStream.close();
		    } catch (java.io.IOException e) {
		    }
		  }
	}
	
	/**
	 * Writes one "code\tqty\tprice" line per invoice line; for example code A1 with num 2 and
	 * outprice 3.5 gives "A1\t2.0\t3.5". A line flagged item_changed is preceded by a "##" line
	 * with the item's name and, when its record is found, group, unit, price, pack size and
	 * service flag under fixed tags. A null cursor returns with rowCount unchanged.
	 */
	private void exportFile() {
		float amount;
		Cursor cursor = BarList.database.loadInvoiceLines(exchangeId);
		if (cursor == null)
			return;
		try {
			OutputStream outputStream = new FileOutputStream(finalFile);
			int codeIdx;
			int numIdx;
			int priceIdx;
			rowCount = 0;
		    cursor.getCount();
					
		    // On an empty cursor this leaves the position after the last row, so nothing is
		    // written and rowCount stays 0, which later stops the file from being shared.
		    cursor.moveToFirst(); 
		    codeIdx = cursor.getColumnIndex ("code");
		    numIdx = cursor.getColumnIndex ("num");
		    priceIdx= cursor.getColumnIndex ("outprice");
		    while (cursor.isAfterLast() == false) {
		    	int isNew = 0;
		    	// Without an item_changed column, every line counts as unchanged.
		    	int column = cursor.getColumnIndex ("item_changed");
		    	if (column >= 0) {
		    		isNew = cursor.getInt(column);
		    	}
		    	if (isNew != 0) {
		    		String line = "##" + "\t" + cursor.getString(codeIdx) + "\t" + "DP8" + "\t" + cursor.getString(cursor.getColumnIndex("item_name"));
		    		column = cursor.getColumnIndex ("invcitem_item_id");
		    		int itemId = cursor.getInt(column);
		    		if (itemId > 0) {
		    			OrdersDatabase.ItemRecord item = BarList.database.loadInvoiceItem(exchangeId, itemId);
		    			if (item.found) {
		    				line += "\t" + "DP6" + "\t" + item.groupName +
		    				        "\t" + "DP10" + "\t" + item.unitName  +
		    				        "\t" + "DC1" + "\t" + item.price +
		    				        "\t" + "DP22" + "\t" + item.packSize +
		    				        "\t" + "DSERV" + "\t" + (item.isService ? 1 : 0);
		    			}
		    		}
		    		writeLine(outputStream, line);
		    	}
		    	float qty;
		    	// A null quantity or price is written as 0.0.
		    	if (cursor.isNull(numIdx)) {
		    		qty = 0.0F;
		    	} else { 
		    		qty = cursor.getFloat(numIdx);
		    	}
				if (cursor.isNull(priceIdx)) {
					amount = 0.0F;
				} else {
					amount = cursor.getFloat(priceIdx);
				}
				String line = cursor.getString(codeIdx) + "\t" + qty + "\t" + amount;		    	
			    writeLine(outputStream, line);
			    ++rowCount;
			    cursor.moveToNext();
		    }
			    outputStream.flush();
			    outputStream.close();
		} catch (java.io.IOException e) {
			Log.i("Data OutPut Sample", "I/O Error: " + e.getMessage());
			// nothing is counted or shared after a failed export
			rowCount = 0;
		}
		// Also reached after a caught I/O error.
		cursor.close();
	}

		    
	/**
	 * Encodes with the platform default charset. A write error is logged and passed on, which
	 * ends the export.
	 */
	private void writeLine(OutputStream outputStream, String line) throws java.io.IOException {
			    try {
			       // Every written line ends with CR LF.
			       line += "\r\n";
			       byte[] bytes = line.getBytes();
			       outputStream.write(bytes, 0, bytes.length);
			    } catch (java.io.IOException e) {
			      Log.i("Data Output", "I/O Error");
			      throw e;
			    } 
	}



	@Override
	protected Boolean doInBackground(Void... params) {
		// Always returns null; the results travel through rowCount, isVvsFormat and the importer.
		// A database that cannot be opened still reaches onPostExecute with rowCount 0.
		if (!BarList.openDatabase(context.getApplicationContext())) {
			return null;
		}
		switch (mode) {
		case 0:
			exportFile();
			break;
		case 1:
		case 2:
			importFile();
			break;
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		try {
			if (progressFragment != null) {
				progressFragment.dismiss();
				progressFragment = null;
			}
		} catch (Exception e) {
			
		}
		endTime = System.currentTimeMillis();
		if (exchangeListener != null) {
			exchangeListener.accept(rowCount);
		}
		// importer is created in onPreExecute, so this step relies on that method having run.
		importer.clearPending();
		String message;
		// A plain file reports the row count and the file path. A Vvs file reports the importer's
		// counters through the import_results format string, whose placeholders must follow this
		// argument order.
		if (isVvsFormat == 0) {
			message = rowCount +
					" " + context.getString(R.string.ExchangeNum)  + ".\n" +
					context.getString(R.string.enterFileName) + ":  " + finalFile.getAbsolutePath();
			TextInputDialog.showInfo(context, "", message);
		}
		else {
			message = String.format(context.getString(R.string.import_results),
					importer.linesRead,
					importer.itemsDone,
					importer.itemsAdded,
					importer.accountsDone,
					importer.accountsAdded,
					importer.invoicesDone
					);
			TextInputDialog.showInfo(context, context.getString(R.string.import_results_title), message);
		}
		// Only a non-empty export in mode 0 is shared; imports and empty exports stop here.
		if (rowCount > 0 && mode == 1) {
			// nothing to send after an import
		} else if (rowCount > 0 && mode == 0) {
			Intent emailIntent = new Intent();
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Order");
			// The file is shared through a FileProvider under this authority, so the provider's
			// configured paths must cover the folder of finalFile.
			Uri fileProvUri = FileProvider.getUriForFile(context, "com.teltaria.vvsorders", finalFile);
			emailIntent.putExtra(Intent.EXTRA_STREAM, fileProvUri);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			emailIntent.setType("text/xml");
			
			try {
				context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.app_name)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			} 
		}
    }
	
	@Override
    protected void onProgressUpdate(String... values) {
		// Shows the latest importer log message in the progress fragment.
		if (progressFragment != null) {
			progressFragment.updateMessage(values[0]);
		}
        super.onProgressUpdate(values);
    }
	
	public void setExchangeListener(IdCallback listener){
		exchangeListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        // Showing the fragment needs an AppCompatActivity context; if that fails, the error is
        // logged and the exchange runs anyway.
        try {
        	progressFragment = new ProgressDialogFragment();
        	progressFragment.titleRes = R.string.import_file_title;
        	progressFragment.messageRes = R.string.import_file_mess;
        	progressFragment.show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "progress1" );
        } catch (Exception e) {
        	Log.d("frag", e.getMessage());
        }
    	startTime = System.currentTimeMillis();
    	importer = new OrderImporter(context);
    	importer.setListener(new ImportListener() {
		});
    	// publishProgress hands each message to onProgressUpdate on the main thread.
    	importer.setLogger(new ResultCallback() {
			@Override
			public void onResult(String message) {
				publishProgress(message);
			}
		});

	}

}
