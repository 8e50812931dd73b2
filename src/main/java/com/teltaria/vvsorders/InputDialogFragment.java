/*
 * Asks the user for one line of text in a dialog fragment and hands the confirmed value to the
 * host activity as a StringCallback. The text can also come from a barcode scanner: while the
 * fragment exists it listens for DATA_SCAN broadcasts and writes each scanned string into the
 * field. The scanner is enabled on resume and disabled on pause. The title resource and the
 * starting value come from the newInstance arguments, and the typed text survives recreation
 * through the saved state.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

public class InputDialogFragment extends DialogFragment {
	public AlertDialog.Builder builder;
	public EditText input;
	private StringCallback listener = null;
	private boolean registerScanner = true;

	/**
	 * onCreateDialog reads "title" and "value" from these arguments, so fragments should be
	 * created through this method.
	 */
	public static InputDialogFragment newInstance(int titleRes, String initialValue) {
		InputDialogFragment fragment = new InputDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleRes);
		args.putString("value", initialValue);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    try {

	      // A host that is not a StringCallback leaves listener null, and the OK handler tries the
	      // cast again.
	      listener  = (StringCallback)getActivity();
	    } catch (Exception e) {
	      e.printStackTrace();
	      Log.d("frag", "Parent activity must implement myInputDialogListener");
	    }
	  }
	  
	private class ScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String barcode = intent.getStringExtra("com.hht.emdk.datawedge.data_string");
			intent.getIntExtra("com.hht.emdk.datawedge.data_type", 0);
			intent.getIntExtra("com.hht.emdk.datawedge.data_length", 0);

			// The scanned text replaces whatever was typed.
			input.setText(barcode);
		}
	}
	
	 private ScanReceiver scanReceiver;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  String filter = "DATA_SCAN";
		  if (registerScanner) {  
				IntentFilter intentFilter = new IntentFilter(filter);
		      // Receives scanned barcodes while the dialog is alive
		      scanReceiver = new ScanReceiver();
		      // This receiver is unregistered in onDestroyView. registerScanner must stay the same
		      // between the two calls.
		      // DataWedge is another app: on Android 13+ the receiver must be exported
		      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		          getActivity().registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		      else
		          getActivity().registerReceiver(scanReceiver, intentFilter);
		  }
	  }

	@Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		int titleId = getArguments().getInt("title");
		String initialValue  = getArguments().getString("value");
		String value;
		// A fresh dialog starts from the argument value with all text selected, so typing replaces
		// it. A recreated dialog restores curValue with the cursor at its end.
		if (savedInstanceState == null) {
			value = initialValue;
		}
		else {
			value = savedInstanceState.getString("curValue", "");
		}
		input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setFocusableInTouchMode(true);
		input.requestFocus();
		input.setText(value);
		if (savedInstanceState == null)
			input.selectAll();
		else {
			input.setSelection(input.getText().length());							
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			input.setBackgroundColor( Color.WHITE);
			input.setTextColor( Color.BLACK);
		}
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleId);

		builder.setView(input);

		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString();
				if (listener == null) {
					Log.d("frag", "listener = null");
					// A host that is not a StringCallback makes this cast throw
					// ClassCastException; a null activity ends without a value.
					listener = (StringCallback) getActivity();
					if (listener == null)
						return;
				}
				listener.onValue(value);
			}
		});

		// Cancel only closes the dialog and reports nothing.
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Back closes the dialog even though the fragment is not cancelable, and no value is
		// passed on.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	    dialog.dismiss();
		    	    return true;
		    	}
		    	else {
		    	    return false;
		    	}
			}
		});
		final AlertDialog dialog = builder.create();
		if (dialog != null)
			dialog.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		return dialog;
	 }
	
	@Override
	public void onDestroyView() {
		// Must match the registration in onCreate, because unregistering a receiver that was never
		// registered throws.
		if (registerScanner) {
	      getActivity().unregisterReceiver(scanReceiver);
		}
	      super.onDestroyView();
		
	}

	  @Override
	  public void onPause() {

		  if (registerScanner) {
			  BarList.disableScanner(getActivity());
		  }
		  super.onPause();
		  
	  }

	@Override
	public void onResume() {
		if (registerScanner) {
			BarList.enableScanner(getActivity());
		}
		super.onResume();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		   // Read back as curValue in onCreateDialog after recreation.
		   outState.putString("curValue", input.getText().toString());
	}


}
