package com.obvonex.drivers.paycard.settings;

/**
 * Row with a one-line text field.
 */
public class OptionItemLineEdit extends OptionItem {

	private String edit = "";

	public OptionItemLineEdit(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itLineEdit;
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
