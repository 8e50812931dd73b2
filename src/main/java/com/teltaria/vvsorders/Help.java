/*
 * Shows a help page in a WebView, loading the hlpFile extra or, without it, the app's default help
 * URL, and keeps followed links inside that view. Back steps through the page history before
 * leaving the screen. The print menu entry sends the current page to the system print service on
 * KitKat and later and shows a message on older systems.
 */
package com.teltaria.vvsorders;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("NewApi")
public class Help extends AppCompatActivity {

    private WebView webView;

    public void print() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printWebView();
        }
        else {
            TextInputDialog.showInfo(this, getString(R.string.print_no_title), getString(R.string.print_no_mess2));
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void printWebView() {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = this.getString(R.string.app_name) + ": Help " ;
        // The print job asks for no minimum margins and is named after the app, followed by Help.
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
    }

    @Override
    public void onBackPressed(){
        // Back returns to the previous help page and closes the screen only from the first one.
        if(webView.canGoBack()){
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras;
        String helpFile=null;
        setContentView(R.layout.help);

        if(getIntent().getExtras() != null){
            extras = getIntent().getExtras();
            helpFile = extras.getString("hlpFile");
        }

        // A missing extra falls back to the default help file.
        String url = (helpFile != null) ? helpFile : getString(R.string.HelpFile);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebViewClient(new UrlLoadingClient());
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_print:
                print();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each clicked link loads in this same view, so back can retrace it.
            view.loadUrl(url);
            return true;
        }
    }

}
