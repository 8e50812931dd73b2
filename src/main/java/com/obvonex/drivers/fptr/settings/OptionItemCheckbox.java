/*
 * Boolean settings row stored as "1" or "0". When loading, only "1" counts as checked, so "0", an
 * empty string or any other text clears it.
 */
package com.obvonex.drivers.fptr.settings;

public class OptionItemCheckbox extends OptionItem {

    private boolean bChecked = false;

    public OptionItemCheckbox(String name, String text, String textHint) {
        super(name, text, textHint);
        this.type = itemType.itCheckBox;
    }

    public boolean isChecked() {
        return bChecked;
    }

    public void setChecked(boolean bChecked) {
        this.bChecked = bChecked;
    }

    @Override
    public String getValueAsString() {
        return (bChecked) ? "1" : "0";
    }

    @Override
    public void setValueAsString(String data) {
        this.bChecked = (data.equalsIgnoreCase("1"));
    }
}
