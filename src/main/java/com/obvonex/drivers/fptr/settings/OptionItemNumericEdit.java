package com.obvonex.drivers.fptr.settings;

/**
 * Row with a number field; the layout's input type keeps it to digits.
 */
public class OptionItemNumericEdit extends OptionItem {

	private String edit = "";

	public OptionItemNumericEdit(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itNumericEdit;
	}

	public String getEdit() {
		return edit;
	}

	public void setEdit(String edit) {
		this.edit = edit;
	}

	@Override
	public String getValueAsString() {
		return edit;
	}

	@Override
	public void setValueAsString(String data) {
		// A missing setting shows as an empty field.
		this.edit = data == null ? "" : data;
	}
}
