/*
 * Callback handed an XmlImportTask to report its result.
 */
package com.teltaria.vvsorders;

interface ResultListener {
    void onResult(XmlImportTask task);
}
