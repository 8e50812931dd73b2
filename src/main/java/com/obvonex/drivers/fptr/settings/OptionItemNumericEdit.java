package com.obvonex.drivers.fptr.settings;

/**
 * Row with a number field; the layout's input type keeps it to digits.
 */
public class OptionItemNumericEdit extends OptionItemLineEdit {

	public OptionItemNumericEdit(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itNumericEdit;
	}
}
