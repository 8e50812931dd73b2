/*
 * Declares a single-method callback that receives one long id.
 */
package com.teltaria.vvsorders;

interface PartnerIdCallback {
    void onId(long id);
}
