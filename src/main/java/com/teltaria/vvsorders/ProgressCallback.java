/*
 * Callback interface receiving a progress position and its maximum value.
 */
package com.teltaria.vvsorders;

interface ProgressCallback {
    void onProgress(long pos, int max);
}
