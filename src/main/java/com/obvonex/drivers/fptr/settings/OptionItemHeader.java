package com.obvonex.drivers.fptr.settings;

/**
 * Section header row: shows its text and holds no value of its own.
 */
public class OptionItemHeader extends OptionItem {

	public OptionItemHeader(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itHeader;
	}

	@Override
	public String getValueAsString() {
		return getText();
	}

	@Override
	public void setValueAsString(String data) {
	}
}
