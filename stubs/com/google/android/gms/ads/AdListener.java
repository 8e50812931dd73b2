// Stand-in for the Google Mobile Ads SDK (not served here): ad events, never raised by the stand-in AdView.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
