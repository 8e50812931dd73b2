package com.obvonex.drivers.paycard.settings;

/**
 * Settings of an Inpas terminal reached through the fiscal printer (protocol 8, "FPrintPay").
 * Same rows and contract as its sibling SberbankFPrintPaySettingsActivity:
 * settings XML in and out under EXTRA_SETTINGS, RESULT_OK on Back.
 */
public class InpasFPrintPaySettingsActivity extends SberbankFPrintPaySettingsActivity {
}
