/*
 * Single-method callback interface through which one long value is passed.
 */
package com.teltaria.vvsorders;

interface IdCallback {
    void accept(long value);
}
