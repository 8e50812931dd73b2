package com.obvonex.drivers.paycard.settings;

/**
 * Base model for one settings row; the adapter picks the row layout from type and casts to the
 * matching subclass.
 */
public abstract class OptionItem {

	public enum itemType {
		itNone, itSpinner, itNumericEdit, itMultilineEdit, itLineEdit, itExtraSettings, itDevice
	};

	private String name;
	protected itemType type;
	private String text;
	private String textHint;

	/**
	 * Never set automatically here; only setValueChanged changes it.
	 */
	private boolean isValueChanged = false;

	public OptionItem(String name, String text, String textHint) {
		this.name = name;
		// Subclasses must overwrite this in their constructor, or the row falls back to the plain
		// text layout.
		this.type = itemType.itNone;
		this.text = text;
		this.textHint = textHint;
	}

	public itemType getModelType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getTextHint() {
		return textHint;
	}

	public abstract String getValueAsString();

	public boolean isValueChanged() {
		return isValueChanged;
	}

	public abstract void setValueAsString(String data);

	public void setValueChanged(boolean flag) {
		this.isValueChanged = flag;
	}

}
