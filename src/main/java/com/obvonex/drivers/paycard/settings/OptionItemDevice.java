package com.obvonex.drivers.paycard.settings;

/**
 * Тип опции - Устройство. 
 */
public class OptionItemDevice extends OptionItem {
	/**
	 * конструктор.
	 *
	 * @param name the name
	 * @param text the text
	 * @param textHint the text hint
	 */
	public OptionItemDevice(String name, String text, String textHint) {
		super(name, text, textHint);
		// Address and name start empty, never null, so getValueAsString always has two parts.
		this.type = itemType.itDevice;
		this.deviceName = "";
		this.deviceAddr = "";
	}

	/** Описатель устройства. */
	private String deviceAddr;
	
	/** Имя устройства. */
	private String deviceName;

	/**
	 * Gets the device address.
	 *
	 * @return the device address
	 */
	public String getDeviceAddr() {
		return deviceAddr;
	}

	/**
	 * Gets the device name.
	 *
	 * @return the device name
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Gets the value as string.
	 *
	 * @return the value as string
	 */
	@Override
	public String getValueAsString() {
		// Stored as "address|name"; setValueAsString reads the same form.
		return deviceAddr + "|" + deviceName;
	}

	/**
	 * Sets the device addr.
	 *
	 * @param deviceAddr the new device addr
	 */
	public void setDeviceAddr(String deviceAddr) {
		this.deviceAddr = deviceAddr;		
	}
	
	/**
	 * Sets the device name.
	 *
	 * @param deviceName the new device name
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;		
	}

	/**
	 * Sets the value as string.
	 *
	 * @param s the new value as string
	 */
	@Override
	public void setValueAsString(String s) {
		// Splits at the first '|', so the name may contain '|'; with no '|' both fields are
		// cleared.
		int i = s.indexOf("|");
		if (i == -1) {
			deviceName = "";
			deviceAddr = "";
		} else {
			deviceAddr = s.substring(0,i);
			deviceName = s.substring(i+1);
		}
	}
}
