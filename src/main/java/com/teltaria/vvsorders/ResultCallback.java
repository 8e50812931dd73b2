/*
 * Callback interface with one method that receives a string result.
 */
package com.teltaria.vvsorders;

interface ResultCallback {
    void onResult(String result);
}
