/*
 * Builds one row view per OptionItem, choosing a layout by the item's kind and binding its widgets
 * back to the item. Edits reach the model only through listeners: numeric and line edits copy
 * their text into the item when they lose focus, and checkboxes and spinners write on every
 * change. Device, header and date rows only display. Each editable widget's tag holds its item so
 * the shared listener code can find it. focusedPosition records the last row that took focus or
 * was toggled.
 */
package com.obvonex.drivers.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.List;

public class OptionItemArrayAdapter extends ArrayAdapter<OptionItem> {
	private final Activity activity;
	private final List<OptionItem> list;
	/**
	 * Stays -1 until a numeric or line edit gains focus or a checkbox is toggled, and then holds
	 * that row's position.
	 */
	private int focusedPosition = -1;

	public OptionItemArrayAdapter(Activity context,
			List<OptionItem> list) {
		// The plain text layout is only what the base adapter is given; getView below inflates its
		// own layout for each row.
		super(context, res.get(context, "fptr_option_item_text", "layout"), list);
		this.activity = context;
		this.list = list;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int item_layout = 0;
		// Each row kind has its own layout; itNone falls to the default branch and gets the plain
		// text layout.
		switch (list.get(position).getModelType()) {
		case itNumericEdit:
			item_layout = res.get(activity, "fptr_option_item_numeric_edit", "layout");
			break;
		case itCheckBox:
			item_layout = res.get(activity, "fptr_option_item_checkbox", "layout");
			break;
		case itDevice:
			item_layout = res.get(activity, "fptr_option_item_device", "layout");
			break;
		case itSpinner:
			item_layout = res.get(activity, "fptr_option_item_spinner", "layout");
			break;
		case itLineEdit:
			item_layout = res.get(activity, "fptr_option_item_line_edit", "layout");
			break;
		case itHeader:
			item_layout = res.get(activity, "fptr_option_item_header", "layout");
			break;
		case itDateEdit:
			item_layout = res.get(activity, "fptr_option_item_date_edit", "layout");
			break;
		default:
			item_layout = res.get(activity, "fptr_option_item_text", "layout");
			break;
		}
		// A fresh row is inflated on every call with attachToRoot false, so the list attaches it
		// itself; the view passed in is replaced, not reused.
		view = inflater.inflate(item_layout, parent, false);
		final int currentPosition = position;
		// Header rows skip the label and hint. Every other layout needs views with the ids text
		// and textHint, or setText is called on null and throws.
		if (list.get(position).getModelType() != OptionItem.itemType.itHeader) {
			TextView text = (TextView) view.findViewById(res.get(activity, "text", "id"));
			TextView textHint = (TextView) view.findViewById(res.get(activity, "textHint", "id"));
			text.setText(list.get(position).getText());
			textHint.setText(list.get(position).getTextHint());
		}

		// Shared by the numeric and line edits. On Done it hides the keyboard and clears focus,
		// which fires the focus listener with hasFocus false and so saves the typed text into the
		// item.
		OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
				}
				// Only Done is consumed; other IME actions, such as Next, keep their default
				// handling.
				return actionId == EditorInfo.IME_ACTION_DONE;
			}
		};

		switch (list.get(position).getModelType()) {
		case itNumericEdit:
			final OptionItemNumericEdit editNumericItem = (OptionItemNumericEdit) list
					.get(position);
			final EditText editTextNumeric = (EditText) view.findViewById(res.get(activity, "numericedit", "id"));
			editTextNumeric.setText(editNumericItem.getEdit());
			editTextNumeric.setTag(editNumericItem);
			editTextNumeric.setOnEditorActionListener(onEditorActionListener);
			OnFocusChangeListener numericFocusListener = new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText edit = (EditText) v;
					// The item is written only when focus leaves, so until then getEdit still
					// returns the text from before the edit.
					if (!hasFocus) {
						OptionItemNumericEdit item = (OptionItemNumericEdit) v
								.getTag();
						item.setEdit(edit.getText().toString());
					} else {
						focusedPosition = currentPosition;
					}
				}
			};
			editTextNumeric.setOnFocusChangeListener(numericFocusListener);
			break;
		case itCheckBox:
			final OptionItemCheckbox checkboxItem = (OptionItemCheckbox) list
					.get(position);
			CompoundButton checkBox = (CompoundButton) view.findViewById(res.get(activity, "checkBox", "id"));
			// The saved state is set before the listener is attached, so restoring it neither
			// calls setChecked nor moves focusedPosition.
			checkBox.setChecked(checkboxItem.isChecked());
			checkBox.setTag(checkboxItem);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					OptionItemCheckbox model = (OptionItemCheckbox) buttonView
							.getTag();
					model.setChecked(isChecked);
					focusedPosition = currentPosition;
				}
			});
			break;
		case itDevice:
			final OptionItemDevice deviceItem = (OptionItemDevice) list.get(position);
			TextView deviceName = (TextView) view
					.findViewById(res.get(activity, "textDevice", "id"));
			TextView deviceAddr = (TextView) view
					.findViewById(res.get(activity, "textDeviceAddr", "id"));
			deviceName.setText(deviceItem.getDeviceName());
			deviceAddr.setText(deviceItem.getDeviceAddr());
			break;
		case itSpinner:
			final OptionItemSpinner spinnerItem = (OptionItemSpinner) list
					.get(position);
			Spinner spinner = (Spinner) view.findViewById(res.get(activity, "spinner", "id"));
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					activity, android.R.layout.simple_spinner_item,
					spinnerItem.getValues());
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			spinner.setPrompt(spinnerItem.getPrompt());
			// The first setSelectedItem call becomes the spinner item's baseline for
			// isValueChanged.
			spinner.setSelection(spinnerItem.getSelectedItem());
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					spinnerItem.setSelectedItem(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// With -1 stored, getValueAsString and getLabel return an empty string.
					spinnerItem.setSelectedItem(-1);
				}
			});
			break;
		case itLineEdit:
			final OptionItemLineEdit editLineItem = (OptionItemLineEdit) list
					.get(position);
			final EditText editTextLine = (EditText) view.findViewById(res.get(activity, "edit", "id"));
			editTextLine.setText(editLineItem.getEdit());
			editTextLine.setTag(editLineItem);
			editTextLine.setOnEditorActionListener(onEditorActionListener);
			OnFocusChangeListener lineFocusListener = new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText edit = (EditText) v;
					if (!hasFocus) {
						OptionItemLineEdit item = (OptionItemLineEdit) v
								.getTag();
						item.setEdit(edit.getText().toString());
					} else {
						focusedPosition = currentPosition;
					}
				}
			};
			editTextLine.setOnFocusChangeListener(lineFocusListener);
			break;
		case itHeader:
			OptionItemHeader headerItem = (OptionItemHeader) list.get(position);
			// Removing click and long click handling leaves header rows inert.
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
			view.setLongClickable(false);
			TextView header = (TextView) view.findViewById(res.get(activity, "header", "id"));
			header.setText(headerItem.getValueAsString());
			break;
		case itDateEdit:
			final OptionItemDateEdit dateItem = (OptionItemDateEdit) list
					.get(position);
			TextView dateText = (TextView) view.findViewById(res.get(activity, "txtDate", "id"));
			// Date rows only display the item's text here; nothing in this adapter writes back to
			// the date item.
			dateText.setText(dateItem.getEdit());
			dateText.setTag(dateItem);
			break;
		}
		return view;
	}

}
