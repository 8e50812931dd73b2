/*
 * Drives the app's start screen: it opens the orders database named in the "Database" preferences
 * into the shared BarList.database, wires the navigation buttons and options menu, and runs
 * database management (create, open, delete, import, send). Pro status is shared through static
 * fields: purchaseLevel (null until known), activated and premiumEnabled. onCreate calls
 * initBilling, which first checks a value stored in "Preview" preferences and decoded with
 * xorDecode against the device ANDROID_ID; only without a match does it connect Play Billing,
 * query purchases and route each one through handlePurchase, falling back to refreshProStatus. The
 * create, open, delete and import actions check getProLevel and then activated before doing
 * anything.
 */
package com.teltaria.vvsorders;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import androidx.core.app.ActivityCompat;
import app.banks.DownloadBanksTask;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import androidx.core.content.ContextCompat;
import filedialog.FileDialog;
import filedialog.FileDialogMode;
import filedialog.FileSelectedListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity {

    /**
     * Set when a background verifyActivationOnline thread is started and reset in onCreate, so at
     * most one check starts between two activity creations.
     */
    private static boolean checkScheduled;
    /**
     * Changed only together with premiumEnabled by setProEnabled; the database management paths
     * and replaceDatabaseFile return silently while it is false.
     */
    private static Boolean activated = false;

    /**
     * Set in onCreate and cleared in onStop, so it is null while the activity is stopped.
     */
    public static MainActivity instance;
    public static Context applicationContext;
    /**
     * File name of the database in use; onCreate loads it from "CurrBaseName" (default
     * orders.base) and saveCurrentBase writes it back.
     */
    public static String currentBaseName = null;
    public static boolean premiumEnabled;

	private String marketUrl;
    private String webStoreUrl;

    private String devMarketUrl;
    private String webStoreFallbackUrl;

    private Button ordersButton;
    private Button goodsButton;
    private Button partnersButton;
    private TextView priceLabel;
    /**
     * Launch counter: onCreate loads the stored value plus one and saveCurrentBase persists it; it
     * decides when the subscription prompt appears.
     */
    private int execCount;

    /**
     * Null until pro status is determined; 1 is set for a "premium" purchase, 2 for "premium2" or
     * a matching stored activation, 0 when neither applies. getProLevel consults stored
     * preferences only while this is null.
     */
    public static Integer purchaseLevel = null;

    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesListener;

    List<Purchase> purchases = null;

    /**
     * Set by handlePurchase when a premium or premium2 purchase is processed.
     */
    boolean premiumPurchased = false;
    boolean purchaseFlag = false;

    String pendingText = "";

    /**
     * Taps on the about-dialog image; the fifth tap resets it to zero and opens the activation or
     * removal flow.
     */
    private int clickCount = 0;

    public static void showNoViewMessage(Context context) {
        showNoViewDialog(context, R.string.NoViewMessage);
    }

    /**
     * The positive button casts context to Activity; any exception from the cast or from
     * openRegistration is swallowed, so the dialog simply closes.
     */
    public static void showNoViewDialog(final Context context, int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(id);
        builder.setTitle(R.string.NoViewTitle);
        builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int response) {
                try {
                    DateAndRoundingUtils.openRegistration((Activity) context);
                } catch (Exception e) {
                }
            }
         });
        builder.setNegativeButton(R.string.no_thanks, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Request code 121 matches onRequestPermissionsResult. The request is asynchronous, so menu
     * actions that call this carry on at once without waiting for the user's answer.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    121);
        }
    }

    /**
     * Prefers live Play purchases: when the client is not ready it falls back to the stored
     * activation via refreshProStatus; otherwise it asks asynchronously for in-app purchases and
     * handles the result in the listener.
     */
    private void queryPurchases() {
        if (!billingClient.isReady()) {
            refreshProStatus();
            return;
        }

        PurchasesResponseListener params = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                // No purchase to restore, so the stored activation decides the level instead.
                if (purchasesList == null || purchasesList.isEmpty()) {
                    refreshProStatus();
                }
                for (Purchase purchase : purchasesList) {
                    handlePurchase(purchase);
                }
            }
        };

        billingClient.queryPurchasesAsync("inapp", params);
    }

    /**
     * Overwrites dst with src while no connection holds the file: the shared database is closed
     * first and reopened afterwards, even when the copy fails and only a log line and toast report
     * it.
     */
    private void replaceDatabaseFile(File src, File dst) {
        if (!activated) return;
        BarList.database.close();
        try {
            DateAndRoundingUtils.copyFile(src, dst);
        } catch (IOException e) {
            Log.i("Vvs Trade", "I/O Error: " + e.getMessage());
            Toast.makeText(this, "I/O Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        BarList.reopenDatabase();
    }
	
    /**
     * Each output character is input[i] ^ key[i mod keyLen] ^ m, where the mask m starts at 255
     * and falls by one per character. Since XOR undoes itself, running the result through again
     * with the same key restores the input. Example: input 'A' (65), key 'B' (66), m 255 gives
     * 255^66 = 189, then 189^65 = 252. A null input yields an empty result; a non-empty input
     * needs a non-empty key because charAt(0) is read.
     */
    public static String xorDecode(String param1, String param2) {
        String str = "";
        if (param1 == null)
            return "";
        int inpLen = param1.length();
        int keyLen = param2.length();
        int j = 0;
        int m = 255;
        for (int i = 0; i < inpLen; ++i) {
            int k = m ^ param2.charAt(j);
            k = k ^ param1.charAt(i);
            str = str + (char) k;
            ++j;
            // The key index wraps, so a key shorter than the input is reused cyclically.
            if (j >= keyLen)
                j = 0;
            --m;
            // Zero is skipped, so m cycles through 255 values from 255 down to 1.
            if (m == 0)
                m = 255;
        }
        return str;
    }

    /**
     * While purchaseLevel is null the answer comes from the stored "Size1" value decoded with this
     * device's ANDROID_ID: 2 on a match with the fixed expected string, else 0, and this result is
     * not cached. Once purchaseLevel is set it is returned as is.
     */
    public static Integer getProLevel(Context context) {
        if (purchaseLevel == null) {
            SharedPreferences prefs = context.getSharedPreferences("Preview", 0);
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String res1 = MainActivity.xorDecode(prefs.getString("Size1", ""), android_id);
            if (res1.equals("GfddFeX9SYssL7Uw")) {
                return(2);
            }
            return(0);
        }
        return purchaseLevel;
    }

    /**
     * Applies one purchase to the pro state; it returns early unless the billing client exists and
     * is connected, which also covers calls after onDestroy nulled it.
     */
    private void handlePurchase(Purchase purchase) {
        if (billingClient == null) return;
        if (!billingClient.isReady()) return;

        // Product ids are tested in order; a purchase listing "premium" never reaches the
        // "premium2" branch.
        if (purchase.getSkus().contains("premium")) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // grant premium access to user
                if (!purchase.isAcknowledged()) {
                    // Only an unacknowledged purchase is acknowledged here and raises the level to
                    // 1; pro is enabled right after the request is sent, without waiting for its
                    // callback.
                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            int responseCode = billingResult.getResponseCode();
                        }
                    };
                    billingClient.acknowledgePurchase(acknowledgeParams, listener);
                    premiumPurchased = true;
                    purchaseLevel = 1;
                    setProEnabled(true);
                }
            }
        } else if (purchase.getSkus().contains("premium2")) {
            // A completed premium2 purchase sets level 2 on every call and is passed, together
            // with the client, to Registration.verifyPurchase.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        int responseCode = billingResult.getResponseCode();
                    }
                };
                premiumPurchased = isPurchaseValid(purchase);
                Registration.verifyPurchase(this, purchase, billingClient);
                purchaseLevel = 2;
                setProEnabled(true);
            }
        }
    }



    /**
     * Copies a user-picked file from the public Downloads folder into the app's database
     * directory. The imported file keeps its own name and currentBaseName is not changed, so it
     * becomes a separate base selectable through openExistingBase.
     */
    private void importDatabase() {
        if (getProLevel(this) == 0) {
            showNoViewMessage(this);
            return;
        }
        if (!activated) return;

        FileSelectedListener listener = new FileSelectedListener() {
            public void onFileSelected(String path) {
                final File srcDatabaseFile = new File(path);
                final File dstDatabaseFile = new File(BarList.database.db.getPath());
                // Destination sits beside the open database under the source's name: picking
                // Downloads/shop.base yields shop.base in the database directory.
                final File dstFile = new File(dstDatabaseFile.getParent(), srcDatabaseFile.getName());
                // An existing file of that name is replaced only after the user confirms and a
                // backup copy succeeds.
                if (dstFile.exists()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle(R.string.Database_file_replace_title)
                            .setMessage(getString(R.string.Database_file_replace) + " \"" + dstFile.getName() + "\"?")
                            .setNegativeButton(R.string.Cancel, null)
                            .setPositiveButton(R.string.Ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dlg, int a) {
                                            // Backup name appends .bak, e.g. shop.base becomes
                                            // shop.base.bak in the same directory.
                                            File copyFile = new File(dstDatabaseFile.getParent(), dstFile.getName() + ".bak");
                                            try {
                                                DateAndRoundingUtils.copyFile(dstFile, copyFile);
                                                Toast.makeText(MainActivity.this, R.string.Database_file_backup, Toast.LENGTH_LONG)
                                                        .show();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // without a backup the database in place is kept
                                                Toast.makeText(MainActivity.this, "I/O Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // The shared connection is closed and deleteDatabase
                                            // removes the old file together with its SQLite side
                                            // files before the copy, so no leftover journal sits
                                            // beside the new file.
                                            BarList.database.close();
                                            deleteDatabase(dstFile.getName());
                                            replaceDatabaseFile(srcDatabaseFile, dstFile);
                                            TextInputDialog.showInfo(MainActivity.this,
                                                    getString(R.string.Ok),
                                                    getString(R.string.base_import_ok));

                                        }
                                    }
                            )
                            .show();
                } else {
                    // No name clash: copy straight in, with replaceDatabaseFile handling close and
                    // reopen.
                    replaceDatabaseFile(srcDatabaseFile, dstFile);
                    TextInputDialog.showInfo(MainActivity.this,
                            getString(R.string.Ok),
                            getString(R.string.base_import_ok));
                }
            }
        };

        // Filters offered in the chooser: .base files or all files.
        String[] filters = {".base", "*.*"};
        FileDialog fd = new FileDialog(
                this,
                FileDialogMode.LOAD,
                listener,
                filters,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                null);
        fd.show();
    }

    private void initBilling() {
        // A stored activation short-circuits the whole billing setup, leaving billingClient null;
        // handlePurchase and onDestroy both guard against that.
        if (checkStoredActivation()) return;

        // Receives purchases completed or updated after a purchase flow and routes each through
        // handlePurchase like restored ones.
        purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (purchases != null && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        };

        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build();

        // Connection is asynchronous; purchases are queried only from this callback, once setup
        // reports a result.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult d) {
                // 0 is the Billing Library's OK response code; any other result falls back to the
                // stored activation.
                if (d.getResponseCode() == 0) {
                    queryPurchases();
                } else {
                    refreshProStatus();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * With a matching stored activation it just enables pro, possibly scheduling an online check.
     * Otherwise it disables pro and asks for an activation code; codes longer than one character
     * go to ActivationTask with the device ANDROID_ID, shorter ones only produce a toast.
     */
    private void showActivationDialog() {
        SharedPreferences prefs = getSharedPreferences("Preview", 0);
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String res1 = MainActivity.xorDecode(prefs.getString("Size1", ""), android_id);
        if (res1.equals("GfddFeX9SYssL7Uw")) {
            setProEnabled(true);
            // currentTimeMillis() % 5 == 0 holds for about one call in five, so the online check
            // runs only occasionally, and checkScheduled keeps it to one thread.
            if ((System.currentTimeMillis() % 5 == 0) && (!MainActivity.checkScheduled)) {
                MainActivity.checkScheduled = true;
                // Network I/O must stay off the main thread, hence the separate thread.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        verifyActivationOnline();
                    }
                };
                thread.start();
            }
            return;
        }
        setProEnabled(false);
        TextInputDialog dlg = new TextInputDialog(this,
                "",
                R.string.act_title,
                R.string.act_mess,
                R.string.Ok,
                R.string.Cancel,
                new StringCallback() {
                    public void onValue(final String text) {
                        if (text.length() > 1) {
                            String android_id = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                            // execute receives an array of three null strings as its parameters.
                            new ActivationTask(MainActivity.this, text, android_id, false).execute(new String[3]);
                        } else {
                            Toast.makeText(MainActivity.this, "Wrong activation code", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        // Cancelling does nothing; pro stays disabled from the call above.
        dlg.setCancelListener(new StringCallback() {
            @Override
            public void onValue(String text) {
                return;
            }
        });
        dlg.show2();
    }

    /**
     * Fallback when Play gives no purchase: a matching stored activation yields level 2 and pro
     * on; otherwise the level becomes 0 and the go-pro button is shown.
     */
    private void refreshProStatus() {
        final SharedPreferences prefs = getSharedPreferences("Preview", 0);
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String res1 = MainActivity.xorDecode(prefs.getString("Size1", ""), android_id);
        if (res1.equals("GfddFeX9SYssL7Uw")) {
            setProEnabled(true);
            purchaseLevel = 2;
            if ((System.currentTimeMillis() % 5 == 0) && (!MainActivity.checkScheduled)) {
                MainActivity.checkScheduled = true;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        verifyActivationOnline();
                    }
                };
                thread.start();
            }
            return;
        }
        purchaseLevel = 0;
        // Shows the go-pro button that onStart hides for paid levels.
        LinearLayout button = (LinearLayout) MainActivity.this.findViewById(R.id.go_pro_button_2);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Same stored check as refreshProStatus, but reports the match so initBilling can skip
     * billing; a mismatch changes no state.
     */
    private boolean checkStoredActivation() {
        SharedPreferences prefs = getSharedPreferences("Preview", 0);
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String res1 = MainActivity.xorDecode(prefs.getString("Size1", ""), android_id);
        if (res1.equals("GfddFeX9SYssL7Uw")) {
            setProEnabled(true);
            purchaseLevel = 2;
            if ((System.currentTimeMillis() % 5 == 0) && (!MainActivity.checkScheduled)) {
                MainActivity.checkScheduled = true;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        verifyActivationOnline();
                    }
                };
                thread.start();
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on a worker thread started by the stored-activation checks. Without a stored serial
     * ("Size2") the level drops to 0. Otherwise it posts the serial, ANDROID_ID, product 6 and a
     * read-only flag to the server; only an answer beginning "Err:" revokes the activation,
     * clearing "Size1", setting level 0 and disabling pro. Any other answer leaves the state as it
     * was.
     */
    private void verifyActivationOnline() {
        try {
            Map<String, String> values = new HashMap<String, String>();
            SharedPreferences prefs = getSharedPreferences("Preview", 0);
            String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            String res_string = prefs.getString("Size2", "");
            if (res_string.length() == 0) {
                purchaseLevel = 0;
                return;
            }

            values.put("CDCode", res_string);
            values.put("Code", android_id);
            values.put("Product", "6");
            values.put("ReadOnly", "1");
            // The endpoint URL is kept Base64-encoded and decoded with default flags (0) at call
            // time.
            String url = new String(Base64.decode(
                "aHR0cHM6Ly92dnMucnUvcmVnLnBocA==", 0));

            String response = Subscription.postForm(url, values);
            // A reply shorter than four characters makes substring throw; the catch below absorbs
            // it.
            String resp_begin = response.substring(0, 4);
            if (resp_begin.equals("Err:")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Size1", "");
                purchaseLevel = 0;
                // commit writes synchronously, which is acceptable here since this runs off the
                // main thread.
                editor.commit();
                setProEnabled(false);
                return;
            }
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Persists the current name and launch count to "Database" preferences and updates the
     * application label; onCreate reads both back on the next start. Called from openBase and
     * onStop.
     */
    private void saveCurrentBase() {
        SharedPreferences prefs = getSharedPreferences("Database", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CurrBaseName", currentBaseName);
        editor.putInt("countExec", execCount);
        editor.commit();
        VvsApplication context = ((VvsApplication)getApplicationContext());
        context.setLabel(currentBaseName);
    }

    /**
     * Static so the stored-activation paths, billing callbacks and the worker thread all update
     * the same two flags together.
     */
    public static void setProEnabled(boolean p) {
        activated = p;
        premiumEnabled = p;
    }

    /**
     * Lists the app's databases for deletion, gated like the other database actions.
     */
    void showDeleteDatabaseDialog() {
        if (getProLevel(this) == 0) {
            showNoViewMessage(this);
            return;
        }
        if (!activated) return;

        final String[] names = databaseList();
        ArrayList<String> namesList = new ArrayList<String>();
        for (String s : names) {
            // Hides SQLite side files, e.g. orders.base-journal or orders.base-wal, so only main
            // database files appear.
            if (!s.contains("-journal") && !s.endsWith("-wal") && !s.endsWith("-shm")) namesList.add(s);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Database_delete);
        builder.setIcon(R.drawable.ic_menu_delete);
        final String[] baseNames = namesList.toArray(new String[namesList.size()]);
        // The filtered array, not databaseList(), goes to the listener, so a tapped index maps to
        // the name the user saw.
        builder.setItems(baseNames, new DeleteDatabaseListener(this, baseNames));
        builder.show();
    }

	/**
	 * The target activity gets the table, field, title and icon through these four extras;
	 * openSimpleList and openUnitList use the same keys.
	 */
	void openCountryList(String table, String field, String title, int icon) {
		Intent intent = new Intent(this, CountryList.class);
        intent.putExtra("Table", table);
        intent.putExtra("Field", field);
        intent.putExtra("Title", title);
        intent.putExtra("Icon", icon);
		
        startActivity(intent);
	}

    /**
     * Same extras as openCountryList, aimed at SimpleList.
     */
    void openSimpleList(String table, String field, String title, int icon) {
        Intent intent = new Intent(this, SimpleList.class);
        intent.putExtra("Table", table);
        intent.putExtra("Field", field);
        intent.putExtra("Title", title);
        intent.putExtra("Icon", icon);

        startActivity(intent);
    }

    /**
     * After a Yes, deleteOrphans runs on the shared database; No only closes the dialog.
     */
    public void clearItems(View view) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.clear_items_title)
                .setMessage(R.string.clear_items_mess)
                .setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                BarList.database.deleteOrphans();
                            }
                        }
                )
                .setNegativeButton(R.string.No, null)
                .show();
    }

    public void clickTest(View view) {
        Intent intent = new Intent(this, ItemListActivity.class);
        startActivity(intent);
    }
	
    void openUnitList(String table, String field, String title, int icon) {
		Intent intent = new Intent(this, UnitList.class);
        intent.putExtra("Table", table);
        intent.putExtra("Field", field);
        intent.putExtra("Title", title);
        intent.putExtra("Icon", icon);
		
        startActivity(intent);
	}
	
	public void download(View view) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.action_download)
                .setMessage(R.string.download_mess)
                .setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                String ip = settings.getString("IP","192.168.1.3");
                                int port = Integer.parseInt(settings.getString("Port","1024"));
                                new OrderUploadTask(MainActivity.this, ip, port, BarList.database, 1, -1L).execute();
                            }
                        }
                )
                .setNegativeButton(R.string.No, null)
                .show();
    }
	
	/**
	 * Unlike the database actions, form import is not gated by pro status; the picked path goes to
	 * importForms with the flags false, true, false and no second file.
	 */
	void importFormsFile() {
        FileSelectedListener listener = new FileSelectedListener() {
            public void onFileSelected(String path) {
				DateAndRoundingUtils.importForms(MainActivity.this, path, false, true, false, null);
            }
        };
        String[] filters = {".xml", "*.*"};
        FileDialog fd = new FileDialog(
                this,
                FileDialogMode.LOAD,
                listener,
                filters,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                null);
        fd.show();
	}
	
	/**
	 * Reopens the shared database, then imports a bundled form set: 0 picks the files ending in
	 * _ru, 1 those ending in _en, and any other value imports nothing.
	 */
	void confirmImportForms(final int formSet) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_menu_add)
                .setTitle(R.string.action_service_forms)
                .setMessage(getString(R.string.action_import_forms_message))
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                BarList.reopenDatabase();
                                if (formSet == 0) {
                                    DateAndRoundingUtils.importForms(MainActivity.this, "def_forms_ru.xml", true, true, true, "android_ru.xml");
                                }
                                if (formSet == 1) {
                                    DateAndRoundingUtils.importForms(MainActivity.this, "def_forms_en.xml", true, true, true, "android_en.xml");
                                }
                            }
                        }
                )
                .show();
	}
	
    /**
     * Kept as a field and reused by importTxtFile; each selection starts a DataExchangeTask with
     * 1, the picked path and document id -1.
     */
    FileSelectedListener importTxtListener = new FileSelectedListener() {
        public void onFileSelected(final String path) {
            long docId = -1L;
            DataExchangeTask importTask = new DataExchangeTask(MainActivity.this, 1, path, docId);
            importTask.execute();
        }
    };

    void importTxtFile() {
        String[] filters = {".txt", "*.*"};
        FileDialog fd = new FileDialog(
                this,
                FileDialogMode.LOAD,
                importTxtListener,
                filters,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                null);
        fd.show();
    }

    /**
     * Builds the version line from version_text, the package versionName when found, " PRO" for a
     * positive purchaseLevel and the first five characters of a stored serial. donateButton forces
     * the buy row even for paid users.
     */
    public void showAboutDialog(boolean donateButton) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String ver = getString(R.string.version_text);

        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi != null) ver += (" " + pi.versionName);

        if ((MainActivity.purchaseLevel != null) && (MainActivity.purchaseLevel > 0)) {
            ver += " PRO";
        }

        final TableLayout layout = (TableLayout) getLayoutInflater().inflate(R.layout.about2, null);
        SharedPreferences prefs = getSharedPreferences("Preview", 0);
        String serial = prefs.getString("Size2", "");

        if (serial != null && serial.length() > 0) {
            ver += (" S/N: " + serial.substring(0, 5));
        }

        // Paid users (level not null and not 0) without donateButton see the subscription row;
        // everyone else sees the buy row. Rows missing from the layout are skipped.
        TableRow subscr_row = (TableRow) layout.findViewById(R.id.buy_button_row);
        if (subscr_row != null) {
            if (purchaseLevel != null && purchaseLevel != 0 && !donateButton) {
                TableRow subsRow = (TableRow) layout.findViewById(R.id.subs_button_row);
                if (subsRow != null) subsRow.setVisibility(View.VISIBLE);
            } else {
                subscr_row.setVisibility(View.VISIBLE);
            }
        }

        TextView text = (TextView) layout.findViewById(R.id.version);

        if (text != null) {
            text.setText(ver);
        }

        ImageView image = (ImageView) layout.findViewById(R.id.Butt001);
        if (image != null) {
            image.setSoundEffectsEnabled(false);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Five taps are needed: counts 1 to 4 do nothing, and the fifth resets the
                    // counter before acting.
                    clickCount ++;
                    if (clickCount > 4) {
                        clickCount = 0;
                        // Level 2 offers to remove the stored activation; null, 0 and 1 open the
                        // activation dialog; levels above 2 do nothing.
                        if (purchaseLevel != null && purchaseLevel >= 2) {
                            if (purchaseLevel != null && purchaseLevel == 2) {
                                TextInputDialog.showConfirm(MainActivity.this,
                                        getString(R.string.act_cancel_title),
                                        getString(R.string.act_cancel_message),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                SharedPreferences prefs = getSharedPreferences("Preview", 0);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                // Clears both the decoded marker and the serial and
                                                // sets level 0, so getProLevel returns 0 and later
                                                // stored checks fail.
                                                purchaseLevel = 0;
                                                editor.putString("Size1", "");
                                                editor.putString("Size2", "");
                                                editor.commit();
                                                Toast.makeText(MainActivity.this,
                                                        getString(R.string.act_cancel_removed), Toast.LENGTH_LONG).show();
                                                setProEnabled(false);
                                            }
                                        }
                                );
                            }
                        } else {
                            showActivationDialog();
                        }
                    }
                }
            });
        }
        final Button dont_show_again = (Button) layout.findViewById(R.id.buy_button);
        final Button subscribe_button = (Button) layout.findViewById(R.id.subscribe_button);
        TextView infoLabel1 = (TextView) layout.findViewById(R.id.appContacts);
        if (infoLabel1 != null) {
            infoLabel1.setMovementMethod(LinkMovementMethod.getInstance());
            infoLabel1.setText(Html.fromHtml(getString(R.string.app_description_01)));
        }
        TextView infoLabel2 = (TextView) layout.findViewById(R.id.appContacts2);
        if (infoLabel2 != null) {
            infoLabel2.setMovementMethod(LinkMovementMethod.getInstance());
            infoLabel2.setText(Html.fromHtml(getString(R.string.app_description_03)));
        }
        dialog.setView(layout);

        // Created before the buttons are wired so their handlers can dismiss this dialog.
        final AlertDialog dlg = dialog.create();

        if (dont_show_again != null) {
            dont_show_again.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DateAndRoundingUtils.openRegistration(MainActivity.this);
                    dlg.dismiss();
                }
            });
        }

        if (subscribe_button != null) {
            subscribe_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent a = new Intent(layout.getContext(), Subscription.class);
                    MainActivity.this.startActivity(a);
                    dlg.dismiss();
                }
            });
        }

        dlg.show();
    }
	
	/**
	 * Opens the developer search in the store app; any failure shows the error and retries with
	 * the web fallback URL, and a second failure is only printed.
	 */
	public void launchMarket(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(devMarketUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            startActivity(intent);
        } catch (Exception e) {
            // open market
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webStoreFallbackUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                startActivity(intent);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    public void openHelp() {
        Intent intent = new Intent(this, Help.class);
        startActivity(intent);
    }

	/**
	 * Asks for a name and opens it as a new database; ".base" is appended unless present, so
	 * "shop" becomes "shop.base" while "shop.base" stays as is.
	 */
	void createNewBase() {
        if (getProLevel(this) == 0) {
            showNoViewMessage(this);
            return;
        }
        if (!activated) return;

        TextInputDialog dlg = new TextInputDialog(this,
            "",
            R.string.Database_new, 
            R.string.Database_new_name, 
            R.string.Ok, 
            R.string.Cancel,
            new StringCallback() {
                public void onValue(final String value) {
                    String bname = value;
                    if (!value.endsWith(".base")) {
                        bname += ".base";
                    }
                    openBase(bname);
                }
            }
		);
        dlg.show2();
    }

	/**
	 * Switches the shared database: the old connection is closed only if open, a new
	 * OrdersDatabase replaces BarList.database, then the title and saved name are updated.
	 * currentBaseName is set first because saveCurrentBase persists it.
	 */
	void openBase(String name) {
        currentBaseName = name;
        if (BarList.database != null && BarList.database.db != null && BarList.database.db.isOpen()) {
            BarList.database.close();
        }
        BarList.database = new OrdersDatabase(this, currentBaseName);
        BarList.database.openDatabase();
        getSupportActionBar().setTitle(currentBaseName + " - " + getString(R.string.app_name));
        saveCurrentBase();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back shows a choice list instead of leaving: item 0 finishes the activity, item 2 opens the
     * store, other items only close the list.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ExitTitle);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setItems(R.array.ChooseDonate,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) MainActivity.this.finish();
                    if (item == 2) launchMarket(null);
                }
            }
        );
        builder.show();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // finish() does not end onCreate, so the rest of the setup still runs before the activity
        // closes.
        if (getIntent().getBooleanExtra("EXIT", false)) { finish(); }
        
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setLogo(R.drawable.ic_launcher);

        instance = this;
        applicationContext = this.getApplicationContext();

        SharedPreferences prefs = getSharedPreferences("Database", MODE_PRIVATE);
        currentBaseName = prefs.getString("CurrBaseName", "orders.base");
        VvsApplication context = ((VvsApplication) getApplicationContext());
        context.setLabel(currentBaseName);
        // Only the first creation opens the database; a recreated activity keeps the already
        // shared connection and its base.
        if (BarList.database == null) {
            BarList.database = new OrdersDatabase(this, currentBaseName);
            BarList.database.openDatabase();
        }
        setTitle(currentBaseName + " - " + getString(R.string.app_name));

        marketUrl = "market://details?id=" + getPackageName();
        webStoreUrl = "http://play.google.com/store/apps/details?id=" + getPackageName();

        devMarketUrl = "market://search?q=pub:Example Developer";
        webStoreFallbackUrl = "http://play.google.com/store/apps/details?id=" + getPackageName();

        ordersButton = (Button) findViewById(R.id.buttonOrders);
        priceLabel = (TextView) findViewById(R.id.priceLabel);

        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, OrdersActivity.class);
                startActivity(intent);
            }
        });

        goodsButton = (Button) findViewById(R.id.buttonGoods);
		goodsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quantity cache is emptied before the item list opens, so that list starts
                // without cached quantities.
                BarList.database.quantityCache.clear();
                Intent intent = new Intent(MainActivity.this, ItemListActivity.class);
                startActivity(intent);
            }
        });
		
        partnersButton = (Button) findViewById(R.id.buttonPartners);
        partnersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AccountsActivity.class);
                startActivity(intent);
            }
        });

        Button reportsButton = (Button) findViewById(R.id.buttonReports);
        reportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the report document list with arguments 13, 0L and the always-true filter
                // "1=1".
                PrintDocList.startForDocs(MainActivity.this, 13, 0L, "1=1");
            }
        });

        // Reset on each creation so a new online check may be scheduled; execCount rises by one
        // per creation.
        checkScheduled = false;
        execCount = prefs.getInt("countExec", 0) + 1;

        // Billing starts before the go-pro button is wired; its callbacks may later show that
        // button through refreshProStatus.
        initBilling();
        LinearLayout button = (LinearLayout) MainActivity.this.findViewById(R.id.go_pro_button_2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateAndRoundingUtils.openRegistration(MainActivity.this);
            }
        });
        // Every ninth launch (9, 18, 27 ...) shows the subscription prompt unless the
        // dont_show_subscr preference is set.
        if (execCount % 9 == 0 && !DateAndRoundingUtils.getBooleanPref(this, "dont_show_subscr", false)) {
            showSubscriptionPrompt();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Ends the billing connection and nulls the client so late callbacks reaching handlePurchase
     * return early.
     */
    @Override
    public void onDestroy() {
       super.onDestroy();
       try {
           if (billingClient != null) billingClient.endConnection();
       } catch (Exception e) {}
       billingClient = null;
    }

    /**
     * Each handled item still falls through to super, whose result is returned. Storage-based
     * actions request the write permission first but continue without waiting for the answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivityVvs.class);
                startActivity(intent);
                break;
            case R.id.action_about:
                showAboutDialog(false);
                break;
            case R.id.action_subscription:
                intent = new Intent(this, Subscription.class);
                startActivity(intent);
                break;
            case R.id.action_help:
                openHelp();
                break;
            case R.id.list_menu_units:
                openUnitList("units", "unit_name",
                        getString(R.string.list_nenu_units),
                        com.teltaria.vvsorders.R.drawable.document_prepare);
                break;
            case R.id.list_menu_countries:
                openCountryList("countries", "country_name",
                        getString(R.string.list_nenu_countries),
                        com.teltaria.vvsorders.R.drawable.document_prepare);
                break;
            case R.id.list_menu_status:
                openSimpleList("status", "status_name",
                        getString(R.string.list_nenu_status),
                        com.teltaria.vvsorders.R.drawable.document_prepare);
                break;
            case R.id.list_menu_accounts_types:
                intent = new Intent(this, AccountTypesList.class);
                intent.putExtra("Table", "account_types");
                intent.putExtra("Field", "type_name");
                intent.putExtra("Title", getString(R.string.list_nenu_acc_types));
                intent.putExtra("Icon", com.teltaria.vvsorders.R.drawable.document_prepare);
                startActivity(intent);
                break;
            case R.id.list_menu_groups:
                openSimpleList("groups", "group_name",
                        getString(R.string.list_nenu_groups),
                        com.teltaria.vvsorders.R.drawable.document_prepare);
                break;
            case R.id.list_menu_vendors:
                openSimpleList("vendors", "vendor_name",
                        getString(R.string.list_nenu_vendors),
                        com.teltaria.vvsorders.R.drawable.document_prepare);
                break;
            case R.id.list_menu_pay_types:
                openSimpleList("paytypes", "paytypes_name",
                        getString(R.string.list_nenu_pay_types),
                        com.teltaria.vvsorders.R.drawable.document_prepare);
                break;
            case R.id.action_base_new:
                createNewBase();
                break;
	        case R.id.action_base_delete:
	            showDeleteDatabaseDialog();
	            break;
            case R.id.action_base_open:
                openExistingBase();
                break;
            case R.id.action_base_send:
                requestStoragePermission();
                sendBaseFile();
                break;
            case R.id.action_base_import:
                requestStoragePermission();
                importDatabase();
                break;
			case R.id.action_import_forms:
				requestStoragePermission();
                importFormsFile();
                break;
			case R.id.action_import_forms_ru: 
				confirmImportForms(0);
				break;
			case R.id.action_import_forms_en:
				confirmImportForms(1);
				break;
            case R.id.action_download_file:
                requestStoragePermission();
                importTxtFile();
                break;
            case R.id.action_download_banks:
                new DownloadBanksTask(this).execute();
                break;
			case R.id.action_download:
                download(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 121: {
                if (grantResults.length > 0) {
                    int writePermission = grantResults[0];
                }
            }
        }
    }

    /**
     * Hides the go-pro button for paid levels and shows it for level 0; while the level is still
     * null the visibility is left unchanged.
     */
    @Override
    protected void onStart() {
        LinearLayout button = (LinearLayout) MainActivity.this.findViewById(R.id.go_pro_button_2);
        if (purchaseLevel != null) {
            button.setVisibility(purchaseLevel > 0 ? View.GONE : View.VISIBLE);
        }
        super.onStart();
    }

    /**
     * Saves the current base and launch count each time the activity stops, then clears instance.
     */
    @Override
    protected void onStop() {
        saveCurrentBase();
        instance = null;
        super.onStop();
    }

    public void showCodeList(View view) {
        Intent intent = new Intent(this, BarList.class);
        startActivity(intent);
    }
    /**
     * Gated like the other database actions; lists main database files, side files filtered as in
     * showDeleteDatabaseDialog, and opens the tapped one through openBase.
     */
    void openExistingBase() { 
        if (getProLevel(this) == 0) {
            showNoViewMessage(this);
            return;
        }
        final String[] names = databaseList();
        if (!activated) return;

        ArrayList<String> namesList = new ArrayList<String>();
        for (String s : names) {
            if (!s.contains("-journal") && !s.endsWith("-wal") && !s.endsWith("-shm")) namesList.add(s);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Database_open);
        builder.setIcon(R.drawable.open);
        final String[] baseNames = namesList.toArray(new String[namesList.size()]);
        builder.setItems(baseNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
      	        System.out.println(baseNames[item]);
        	    MainActivity.this.openBase(baseNames[item]);
            }
        });
        builder.show();
    }

    /**
     * Copies the current database into the public Downloads folder and offers the copy through a
     * share chooser. The path comes from currentBaseName, or from the shared database when no name
     * is set, in which case a failed BarList.openDatabase aborts.
     */
    public void sendBaseFile() {
        String dbPath;
        if (currentBaseName != null) {
            dbPath = MainActivity.this.getDatabasePath(currentBaseName).toString();
        } else {
            if (!BarList.openDatabase(this)) return;
            dbPath = BarList.database.db.getPath();
        }
        File dbFile = new File(dbPath);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File copy = new File(downloads, dbFile.getName());
        try {
            DateAndRoundingUtils.copyFile(dbFile, copy);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT,"Database");
            // Shares through FileProvider under this authority, which must match a provider the
            // app declares with access to the Downloads copy.
            Uri uri = FileProvider.getUriForFile(this, "com.teltaria.vvsorders", copy);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.setType("application/octet-stream");
            try {
                startActivity(Intent.createChooser(
                        intent, 
                        getString(R.string.app_name)));
            } catch (ActivityNotFoundException ex) {
                // When no app handles ACTION_SEND, only a short toast appears.
                Toast.makeText(MainActivity.this, 
                    "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // A failed copy is only logged and no chooser is shown.
            Log.i("Vvs Trade", "I/O Error: " + e.getMessage());
        }
    }

    /**
     * Delegates to Subscription, passing this activity as the dialog host.
     */
    public void showSubscriptionPrompt() {
        Subscription.showSubscriptionDialog(MainActivity.this);
    }

    boolean isPurchaseValid(Purchase purchase) {
        return true;
    }
}
