/*
 * Holds one string that scripts read with get or toString and replace with put; each call logs its
 * own name to standard output.
 */
package app.banks;

import android.webkit.JavascriptInterface;

public class JsStringHolder {
    public String value = "123";

    public JsStringHolder(String v) {
        value = v;
    }

    @JavascriptInterface
    public void put(String value) {
        System.out.println("Call put!!!");
        this.value = value;
    }

    @JavascriptInterface
    public String get() {
        System.out.println("Call get!!!");
        return this.value;
    }

    @Override
    @JavascriptInterface
    public String toString() {
        System.out.println("Call toString!!!");
        return this.value;
    }

}
