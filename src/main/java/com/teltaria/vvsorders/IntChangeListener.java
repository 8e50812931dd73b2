/*
 * Callback that receives a new int value after it changes.
 */
package com.teltaria.vvsorders;

interface IntChangeListener {
    void onValueChanged(int val);
}
