/*
 * Callback interface that passes one string value to its implementer.
 */
package com.teltaria.vvsorders;

interface StringCallback {
    public void onValue(String value);
}
