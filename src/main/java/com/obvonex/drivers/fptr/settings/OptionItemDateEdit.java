package com.obvonex.drivers.fptr.settings;

/**
 * Row showing a date as text.
 */
public class OptionItemDateEdit extends OptionItem {

	private String edit = "";

	public OptionItemDateEdit(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itDateEdit;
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
