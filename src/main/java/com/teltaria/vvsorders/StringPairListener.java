/*
 * Callback receiving two strings entered together, as TwoStringDialog's OK button delivers them.
 */
package com.teltaria.vvsorders;

interface StringPairListener {
    void onValuesEntered(String value1, String value2);
}
