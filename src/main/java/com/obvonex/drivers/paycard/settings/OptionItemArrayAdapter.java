/*
 * Builds one list row per OptionItem, choosing a layout by the item's model type and binding its
 * label and hint. For spinner and text-edit rows it also wires listeners that write the user's
 * choice or text back into the same OptionItem objects in the list. The owning activity shares
 * that list and later reads the values through getValueAsString. Text is written back only when an
 * edit field loses focus, not on each keystroke.
 */
package com.obvonex.drivers.paycard.settings;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.List;

/**
 * Обеспечивает адептеры для ListView. 
 */
public class OptionItemArrayAdapter extends ArrayAdapter<OptionItem> {
	
	/** The activity. */
	private final Activity activity;
	
	/** List. */
	private final List<OptionItem> list;	

	/** The focused position. */
	private int focusedPosition = -1;
	
	
	/**
	 * конструктор.
	 *
	 * @param activity the activity
	 * @param list the list
	 */
	public OptionItemArrayAdapter(Activity activity, List<OptionItem> list) {
		// The layout given to the superclass is only a default, since getView inflates its own
		// layout for every row.
		super(activity, res.get(activity, "paycard_option_item_text", "layout"), list);
		this.activity = activity;
		this.list = list;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// The recycled view argument is not used, so each call inflates a fresh row and attaches
		// new listeners. All row state lives in the OptionItem, not in the view.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = null;
		
		int id;
		// Types without a case here fall back to the plain text layout.
		switch (list.get(position).getModelType()) {
		case itSpinner:
			id = res.get(activity, "paycard_option_item_spinner", "layout");
			break;
		case itNumericEdit:
			id = res.get(activity, "paycard_option_item_numeric_edit", "layout");
			break;
		case itMultilineEdit:
			id = res.get(activity, "paycard_option_item_multiline_text_edit", "layout");
			break;
		case itLineEdit:
			id = res.get(activity, "paycard_option_item_line_edit", "layout");
			break;
		case itExtraSettings:
			id = res.get(activity, "paycard_option_item_extra_settings", "layout");
			break;
		case itDevice:
			id = res.get(activity, "paycard_option_item_device", "layout");
			break;
		default:
			id = res.get(activity, "paycard_option_item_text", "layout");
			break;
		}
		
		rowView = inflater.inflate(id, parent, false);
		
		// Every row layout must hold views with the ids "text" and "textHint", since both are used
		// without a null check.
		TextView tv = (TextView) rowView.findViewById(res.get(activity, "text", "id"));
		TextView tvHint = (TextView) rowView.findViewById(res.get(activity, "textHint", "id"));
		tv.setText(list.get(position).getText());
		tvHint.setText(list.get(position).getTextHint());

		// Extra-settings, device and plain-text rows get only their label and hint, and nothing
		// else is bound for them.
		switch (list.get(position).getModelType()) {
		case itSpinner:
			final OptionItemSpinner spinnerItem = (OptionItemSpinner) list.get(position);
			Spinner spinner = (Spinner) rowView.findViewById(res.get(activity, "spinner", "id"));			
			// The spinner shows the captions from getValues, while the item turns the chosen index
			// into a stored value. For example, index 1 with values "0","1" yields "1".
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_spinner_item,
					spinnerItem.getValues());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setPrompt(spinnerItem.getPrompt());
			// The selection uses the item's stored index, which stays 0 when no stored value
			// matched.
			spinner.setSelection(spinnerItem.getSelectedItem());
			
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					spinnerItem.setSelectedItem(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// -1 marks no selection, for which getValueAsString returns an empty string.
					spinnerItem.setSelectedItem(-1);
					
				}
			});
			break;
		case itNumericEdit:
			final OptionItemNumericEdit editNumericItem = (OptionItemNumericEdit) list.get(position);
			EditText editTextNumeric = (EditText) rowView.findViewById(res.get(activity, "edit", "id"));
			editTextNumeric.setText(editNumericItem.getEdit());
			// The tag carries the item, so the focus listener can reach it from the view alone.
			editTextNumeric.setTag(editNumericItem);			
			
			editTextNumeric.setOnEditorActionListener(new OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    	
			        // Done hides the keyboard and clears focus. Clearing focus fires the focus
			        // listener below, and that listener is what saves the text.
			        if (actionId == EditorInfo.IME_ACTION_DONE) {
			            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			            v.clearFocus();
			        }
			        // Only Done is consumed; other actions, such as Next, keep their default handling.
			        return actionId == EditorInfo.IME_ACTION_DONE;
			    }
			});
			
		    editTextNumeric.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) {
		            EditText edit = (EditText)v;
		        	// On losing focus, the field's text is copied into the item. A value typed
		        	// into a field that still has focus is not yet in the item.
		        	if (!hasFocus) {
		                ((OptionItemNumericEdit)v.getTag()).setEdit(edit.getText().toString());
		        	}
		        }
		    });

			
			break;
		case itMultilineEdit:
			final OptionItemMultilineTextEdit editMultilineItem = (OptionItemMultilineTextEdit) list.get(position);
			EditText editMultiline = (EditText) rowView.findViewById(res.get(activity, "edit", "id"));
			editMultiline.setText(editMultilineItem.getEdit());
			editMultiline.setTag(editMultilineItem);			
			
		    // Multiline rows have no Done handling, so their text is saved only when focus moves
		    // elsewhere.
		    editMultiline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) {
		            EditText edit = (EditText)v;
		        	if (!hasFocus) {
		                ((OptionItemMultilineTextEdit)v.getTag()).setEdit(edit.getText().toString());
		        	}
		        }
		    });
			break;
		case itLineEdit:
			final OptionItemLineEdit editLineItem = (OptionItemLineEdit) list.get(position);
			EditText editTextLine = (EditText) rowView.findViewById(res.get(activity, "edit", "id"));
			editTextLine.setText(editLineItem.getEdit());
			editTextLine.setTag(editLineItem);			
			
			editTextLine.setOnEditorActionListener(new OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    	
			        if (actionId == EditorInfo.IME_ACTION_DONE) {
			            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			            v.clearFocus();
			        }
			        return actionId == EditorInfo.IME_ACTION_DONE;
			    }
			});
			
			editTextLine.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) {
		            EditText edit = (EditText)v;
		        	if (!hasFocus) {
		                ((OptionItemLineEdit)v.getTag()).setEdit(edit.getText().toString());
		        	} else {
		        		focusedPosition = position;
		        	}
		        }
		    });

			break;
		}	
		return rowView;
	}

}
