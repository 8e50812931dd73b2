package com.obvonex.drivers.paycard.settings;

/**
 * Settings of an Arcom Arcus2 terminal connected by TCP/IP or USB (protocol 13).
 * Same rows and contract as its sibling SberbankSettingsActivity:
 * settings XML in and out under EXTRA_SETTINGS, RESULT_OK on Back.
 */
public class Arcus2SettingsActivity extends SberbankSettingsActivity {
}
