/*
 * Device row holding an address and a display name, both empty at first, and saved as one string:
 * the address, a bar, then the name.
 */
package com.obvonex.drivers.fptr.settings;

public class OptionItemDevice extends OptionItem {

    private String deviceName;
    private String deviceAddr;

    public OptionItemDevice(String name, String text, String textHint) {
        super(name, text, textHint);
        this.type = itemType.itDevice;
        this.deviceName = "";
        this.deviceAddr = "";
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getValueAsString() {
        return deviceAddr + "|" + deviceName;
    }

    public void setDeviceAddr(String value) {
        this.deviceAddr = value;
    }

    public void setDeviceName(String value) {
        this.deviceName = value;
    }

    @Override
    public void setValueAsString(String data) {
        // The split is at the first bar only, so the name may contain bars: "A|B|C" gives address
        // "A" and name "B|C". Text with no bar clears both fields.
        int cLoc = data.indexOf("|");
        if (cLoc == -1) {
            this.deviceAddr = "";
            this.deviceName = "";
        } else {
            this.deviceAddr = data.substring(0, cLoc);
            this.deviceName = data.substring(cLoc + 1);
        }
    }

}
