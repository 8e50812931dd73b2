/*
 * Shows a screen whose WebView loads the page named by the AboutFile string resource, with the
 * view's fantasy and fixed font families both set to a font file bundled in the app's assets.
 */
package com.teltaria.vvsorders;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class About extends Activity {
	private WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        webView = (WebView)findViewById(R.id.webView1);
        
        webView.getSettings().setFantasyFontFamily("file:///android_asset/fonts/3OF9_NEW.TTF");
        webView.getSettings().setFixedFontFamily("file:///android_asset/fonts/3OF9_NEW.TTF");
        webView.loadUrl(getString(R.string.AboutFile));
    }
}
