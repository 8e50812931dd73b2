/*
 * Choice row holding parallel arrays of labels and stored values. The selected index picks the
 * value to save, and the first index ever set becomes the baseline that isValueChanged compares
 * against. setValues must run before the value methods, since they read arrValues.
 */
package com.obvonex.drivers.fptr.settings;

import android.util.Log;

public class OptionItemSpinner extends OptionItem {
	private String prompt;
	private String[] arrStrings, arrValues;
	private int selectedItem;
	/**
	 * -1 means no baseline has been set yet, so isValueChanged reports false.
	 */
	private int firstValue = -1;

	public OptionItemSpinner(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itSpinner;
	}

	public String getLabel() {
		if (selectedItem >= 0 && selectedItem < arrValues.length)
			return arrStrings[selectedItem];
		return "";
	}

	public String getPrompt() {
		return prompt;
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	@Override
	public String getValueAsString() {
		if (selectedItem >= 0 && selectedItem < arrValues.length)
			return arrValues[selectedItem];
		return "";
	}

	public String[] getValues() {
		return arrStrings;
	}

	@Override
	public boolean isValueChanged() {
		if (firstValue == -1)
			return false;
		return firstValue != selectedItem;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setSelectedItem(int position) {
		if (firstValue == -1)
			firstValue = position;
		selectedItem = position;
	}

	@Override
	public void setValueAsString(String data) {
		try {
			// A value not found in arrValues leaves both the selection and the baseline unchanged.
			// With values {"0","1"}, loading "1" selects index 1.
			for (int i = 0; i < arrValues.length; i++) {
				if (arrValues[i].equals(data)) {
					if (firstValue == -1)
						firstValue = i;
					selectedItem = i;
					break;
				}
			}
		} catch (NumberFormatException nfe) {
			Log.d("spinner", String.format("error parsing %s", data));
			selectedItem = firstValue = 0;
		}
	}

	public void setValues(String[] labels, String[] values) {
		arrStrings = labels;
		arrValues = values;
	}

}
