package com.obvonex.drivers.paycard.settings;

/**
 * Settings of an Arcom Arcus2 terminal reached through the fiscal printer (protocol 9, "FPrintPay").
 * Same rows and contract as its sibling SberbankFPrintPaySettingsActivity:
 * settings XML in and out under EXTRA_SETTINGS, RESULT_OK on Back.
 */
public class Arcus2FPrintPaySettingsActivity extends SberbankFPrintPaySettingsActivity {
}
