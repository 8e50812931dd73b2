/*
 * Declares a single-method callback that receives one long id.
 */
package com.teltaria.vvsorders;

interface OrderIdCallback {
    void onId(long id);
}
