/*
 * Declares a package-private callback that receives one long id as its result.
 */
package com.teltaria.vvsorders;

interface LongCallback {
    void onResult(long id);
}
