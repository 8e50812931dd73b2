/*
 * Sells the "premium2" in-app product through Play Billing. onCreate fills the web views from
 * string resources, wires the buy and close buttons, builds a BillingClient and connects it; once
 * setup succeeds, it queries "premium2", stores the matching details in skuDetails and puts the
 * price into the footer. The buy button calls launchPurchase, which needs skuDetails to be set
 * first, and the result arrives in onPurchasesUpdated, which hands a purchased item to
 * verifyPurchase. verifyPurchase posts the order to a server on its own thread, turns the reply
 * into an activation string for ActivationTask, and consumes the purchase only after activation
 * reports 0; onDestroy ends the connection and clears billingClient.
 */
package com.teltaria.vvsorders;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;
import androidx.core.content.ContextCompat;

public class Registration extends Activity {
    private WebView footerWebView;
    private WebView saleWebView;
    /**
     * Set to null in onDestroy; the setup callback checks for this.
     */
    BillingClient billingClient;
    Button yesBuyButton;
    Button noBuyButton;
    /**
     * Stays null until the details query returns a "premium2" entry, and launchPurchase refuses to
     * start without it.
     */
    SkuDetails skuDetails = null;

    /**
     * Does nothing unless both arguments are non-null and purchase.getPurchaseState() returns 1. The network work
     * runs on a new thread, so this returns at once.
     */
    public static void verifyPurchase(final Context context, final Purchase purchase, final BillingClient billingClient) {
        if ((purchase == null) || (billingClient == null)) return;
        if (purchase.getPurchaseState() != 1) return;

        // Провалидировать покупку на сервере
        Thread thr = new Thread() {
            public void run() {
                try {
                    // The form sends three fields: order, a fixed product value "6", and orderid
                    // derived from the order id.
                    Map<String, String> vals = new HashMap<String, String>();
                    String orderId = purchase.getOrderId();
                    // An empty or null getOrderId() falls back to getPurchaseToken(), so the order field is never empty
                    // unless both are.
                    if (orderId == null || orderId.length() == 0) orderId = purchase.getPurchaseToken();
                    vals.put("order", orderId);
                    vals.put("product", "6");
                    String orderSub = new String(Base64.decode("MDAwMDAwMDAwMA==", Base64.DEFAULT));
                    // orderid is orderId passed through DateAndRoundingUtils.transformString with
                    // the fixed key string and the flag true; the string decoded just above is its
                    // first argument.
                    String id = DateAndRoundingUtils.transformString(orderSub,
                            "Eei5T9XNmoX+2BLH3GqShFioh19RA+gRKztG/Rz8Fc2FkMbW4aKFjny68eCeXeCjT2Zx8VedY8KtFiBx7lhXkBnpkbobKLPIcRbADnkP3AiS8uAsxtZ8MxytQpIwE4KCVphpTcrBPio5GzJ5KYqfoY1HJlUNopCONQbh/j9NdUuM6qTIhPfFFPWh/jmxBczLdQWem98hhWd/yjs/w0+W9dXVok8ggHFLkinnR13ajUVIda0UPZjEuEpOlcSsidP4EvfM6cAz8gDB2LaJwZCUOMiKvb1qd0XlrI095jOVozDqlY+LzhOAyP1/PMu60h01hNxCffVUgbmEK4fk1jQE4c+dZA39TNyki5ZSwGt25zbRr7Yite1/aHly0OdfTHy5+qTIMkYwT/pzPNkFP3hAmsvqnWLHKsqL+ViAANvvGs1s6Eak6Tinm4k4ux7p+/ctVyGD2pAYdiY9dgIkpFdzm+1PavRzCj+8afnqdmhOah8hi/sSv+4hpEESyzVZ4aYHD2bMn7Rt9PxzmV5i/eN4CJ8MoHdJDOzYzBZb+uIaWl0pYg0FxlUyZNTWGh43Wo3oDisWX2z2h/5wFjQmb668VF0h0m4M3eZgfxklzeV0myxxGwcJrV0luIBO5U53eYQIkynLEC5Ii8oub5F9JyAcope2KJjcFoESHqAE8rt77v4=",
                            orderId, true);
                    vals.put("orderid", id);
                    // Posts the form to the address decoded from the Base64 constant; a null,
                    // empty or non-matching reply ends the thread quietly.
                    String descr = Subscription.postForm(new String(Base64.decode("aHR0cHM6Ly92dnMucnUvcmVnYXBpLnBocA==", Base64.DEFAULT)),
                            vals);
                    if (descr == null || descr.length() == 0) return;
                    // A reply shorter than four characters makes substring throw, and the outer
                    // catch only logs it.
                    if (descr.substring(0, 4).equals("Err:")) return;
                    if (!descr.substring(0, 2).equals("gP")) return;
                    // Drops the leading "gP" and the last character: the reply "gPABC;" leaves
                    // "ABC".
                    descr = descr.substring(2, descr.length() - 1);
                    // The trimmed reply goes back through transformString with the same key and
                    // orderId but the flag false, and the result is the activation string.
                    descr = DateAndRoundingUtils.transformString(descr,
                            "Eei5T9XNmoX+2BLH3GqShFioh19RA+gRKztG/Rz8Fc2FkMbW4aKFjny68eCeXeCjT2Zx8VedY8KtFiBx7lhXkBnpkbobKLPIcRbADnkP3AiS8uAsxtZ8MxytQpIwE4KCVphpTcrBPio5GzJ5KYqfoY1HJlUNopCONQbh/j9NdUuM6qTIhPfFFPWh/jmxBczLdQWem98hhWd/yjs/w0+W9dXVok8ggHFLkinnR13ajUVIda0UPZjEuEpOlcSsidP4EvfM6cAz8gDB2LaJwZCUOMiKvb1qd0XlrI095jOVozDqlY+LzhOAyP1/PMu60h01hNxCffVUgbmEK4fk1jQE4c+dZA39TNyki5ZSwGt25zbRr7Yite1/aHly0OdfTHy5+qTIMkYwT/pzPNkFP3hAmsvqnWLHKsqL+ViAANvvGs1s6Eak6Tinm4k4ux7p+/ctVyGD2pAYdiY9dgIkpFdzm+1PavRzCj+8afnqdmhOah8hi/sSv+4hpEESyzVZ4aYHD2bMn7Rt9PxzmV5i/eN4CJ8MoHdJDOzYzBZb+uIaWl0pYg0FxlUyZNTWGh43Wo3oDisWX2z2h/5wFjQmb668VF0h0m4M3eZgfxklzeV0myxxGwcJrV0luIBO5U53eYQIkynLEC5Ii8oub5F9JyAcope2KJjcFoESHqAE8rt77v4=",
                            orderId, false);
                    if (billingClient == null || purchase == null) {
                        return;
                    }
                    // The device's ANDROID_ID is handed to ActivationTask along with the
                    // activation string.
                    String androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    ActivationTask task = new ActivationTask(context,
                            descr,
                            androidId, false);
                    task.setListener(new IntChangeListener() {
                        @Override
                        public void onValueChanged(int value) {
                            // После успешной активации израсходовать покупку
                            if (value != 0) return;
                            // Consumes only when activation reports 0 and getPurchaseState() still returns 1;
                            // the consume request carries the purchase token.
                            if (purchase.getPurchaseState() != 1) return;
                            final ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            ConsumeResponseListener listener = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(@NonNull BillingResult billingResult,
                                                              @Nullable String s) {
                                    // A response code of 0 is OK in Play Billing; any other code
                                    // is only logged, and the consume is not retried.
                                    if (billingResult.getResponseCode() != 0) {
                                        Log.d("--- consume ---", "Error consume: " + String.valueOf(billingResult.getResponseCode()));
                                    }
                                }
                            };
                            billingClient.consumeAsync(consumeParams, listener);
                        }
                    });
                    // The task gets an array of three nulls as its parameters.
                    task.execute(new String[3]);
                } catch (Exception e) {
                    Log.e("Connect error", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        thr.start();
    }

    /**
     * When finish is true, both the OK button and cancelling the dialog, for example with Back,
     * close the activity.
     */
    void showMessageDialog(int messageId, final boolean finish,
                           String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        if (title != null) builder.setTitle(title);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (finish) finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Request code 144 ties the request to the case in onRequestPermissionsResult; nothing is
     * asked when the permission is already granted.
     */
    void requestAccountPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 144);
        }
    }

    /**
     * The response code of launchBillingFlow is discarded; the outcome is reported only through
     * onPurchasesUpdated.
     */
    public void launchPurchase() {
        if (skuDetails == null) {
            showAlert("Error: items for purchase not foumd!");
            return;
        }
        // Query the purchase flow parameters - get sku
        final BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // Launch the in-app purchases UI
        billingClient.launchBillingFlow(this, flowParams).getResponseCode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, otherwise the window feature cannot be applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registration);
        saleWebView = findViewById(R.id.sale_web_view);
        saleWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // The sale text and the own-order footer are fixed strings; the regular footer is filled
        // in only after the price arrives.
        saleWebView.loadData(getString(R.string.main_sell_text), "text/html; charset=UTF-8", null);
        WebView web = findViewById(R.id.sale_text_footer2);
        web.getSettings().setDefaultTextEncodingName("utf-8");
        web.loadData(getString(R.string.footer_own_order), "text/html; charset=UTF-8", null);
        footerWebView = findViewById(R.id.sale_text_footer);
        footerWebView.getSettings().setDefaultTextEncodingName("utf-8");

        yesBuyButton = findViewById(R.id.yes_buy_button);
        yesBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPurchase();
            }
        });
        noBuyButton = findViewById(R.id.no_buy_button);
        noBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any exception while building or connecting the client ends in a single toast, and the
        // buttons stay active.
        try {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult responseCode, @Nullable List<Purchase> purchases) {
                            // Handles only the first purchase whose getSkus() contains "premium2", and
                            // the loop stops there whatever its state. The dialog is shown, and
                            // the activity may finish, while server verification is still running
                            // on its thread.
                            if (purchases == null) return;
                            for (Purchase purchase : purchases) {
                                if (!purchase.getSkus().contains("premium2")) continue;
                                if (purchase.getPurchaseState() == 1) {
                                    // Если куплено, то проверить покупку на сервере
                                    verifyPurchase(Registration.this,
                                            purchase, billingClient);
                                    showMessageDialog(R.string.OkPro, true, getString(R.string.Ok));
                                }
                                break;
                            }
                        }
                    }).enablePendingPurchases().build();
            // После подключения к сервису запросить данные товара
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult responseCode) {
                    // A setup error keeps the activity open; a null client means onDestroy has
                    // already run, so the dialog also finishes the activity.
                    if (responseCode.getResponseCode() != 0) {
                        showMessageDialog(R.string.purchase_error, false, null);
                        return;
                    }
                    if (billingClient == null) {
                        showMessageDialog(R.string.purchase_error, true, null);
                        return;
                    }
                    // Асинхронный запрос данных товара
                    List<String> skuList = new ArrayList<>();
                    skuList.add("premium2");
                    SkuDetailsParams.Builder params =
                            SkuDetailsParams.newBuilder();
                    // "premium2" is queried as a one-time "inapp" product.
                    params.setSkusList(skuList).setType("inapp");
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult responseCode,
                                                         @Nullable List<SkuDetails> skuDetailsList) {
                            if (skuDetailsList == null) return;
                            for (SkuDetails details : skuDetailsList) {
                                if (!details.getSku().equals("premium2")) continue;
                                skuDetails = details;
                                String price = details.getPrice();
                                // A null price becomes an empty string, so the "|price|"
                                // placeholder is still removed from the footer text.
                                final String pr = (price == null) ? "" : price;
                                String txt = getString(R.string.footer_regular);
                                final String html = txt.replace("|price|", pr);
                                // Posted to the WebView because the details callback is not
                                // guaranteed to run on the UI thread.
                                footerWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        footerWebView.loadData(html, "text/html; charset=UTF-8", null);
                                    }
                                });
                                break;
                            }
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            Toast.makeText(this,
                    "Error init service!", Toast.LENGTH_LONG).show();
        }
        try {
            requestAccountPermission();
        } catch (Exception e) {
            Toast.makeText(this, "Error check access!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // Exceptions from endConnection are swallowed, and the field is cleared so that callbacks
        // arriving later see null.
        super.onDestroy();
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
        }
        billingClient = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 144 is handled, and only the first grant result is looked at.
        switch (requestCode) {
            case 144: {
                if (grantResults.length > 0) {
                    int res = grantResults[0];
                }
            }
        }
    }
}
