package com.obvonex.drivers.paycard.settings;

/**
 * Row with a text field of several lines.
 */
public class OptionItemMultilineTextEdit extends OptionItemLineEdit {

	public OptionItemMultilineTextEdit(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itMultilineEdit;
	}
}
