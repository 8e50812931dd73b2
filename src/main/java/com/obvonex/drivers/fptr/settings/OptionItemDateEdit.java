package com.obvonex.drivers.fptr.settings;

/**
 * Row showing a date as text.
 */
public class OptionItemDateEdit extends OptionItemLineEdit {

	public OptionItemDateEdit(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itDateEdit;
	}
}
