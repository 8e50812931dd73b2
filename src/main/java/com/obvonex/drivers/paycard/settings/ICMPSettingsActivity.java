package com.obvonex.drivers.paycard.settings;

/**
 * Settings of an ICMP terminal connected by TCP/IP or USB (protocol 14).
 * Same rows and contract as its sibling SberbankSettingsActivity:
 * settings XML in and out under EXTRA_SETTINGS, RESULT_OK on Back.
 */
public class ICMPSettingsActivity extends SberbankSettingsActivity {
}
