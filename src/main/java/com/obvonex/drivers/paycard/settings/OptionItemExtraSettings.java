package com.obvonex.drivers.paycard.settings;

/**
 * Row that opens the protocol's own settings screen. Its value is a settings string that
 * SettingsActivity merges with DeviceSettings.fromString; it starts empty.
 */
public class OptionItemExtraSettings extends OptionItem {

	private String value = "";

	public OptionItemExtraSettings(String name, String text, String textHint) {
		super(name, text, textHint);
		this.type = itemType.itExtraSettings;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	@Override
	public void setValueAsString(String data) {
		this.value = data == null ? "" : data;
	}
}
