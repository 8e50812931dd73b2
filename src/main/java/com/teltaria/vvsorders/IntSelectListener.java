/*
 * Callback that receives the int position of a selected entry.
 */
package com.teltaria.vvsorders;

interface IntSelectListener {
    void onIndexSelected(int position);
}
