/*
 * Tests the main screen's menu entries with Robolectric: the types and stored values of the
 * settings, the opening of each reference list with its table, clearing unused goods, the About
 * dialog's hidden five-tap gesture when unpaid and when paid, the newsletter subscription, and the
 * help pages. Menu items are chosen without a visible menu: menu() builds a MenuBuilder, lets the
 * activity fill it, and passes the item found to onOptionsItemSelected. nextScreen and next follow
 * the started intents and skip permission requests. Work that ends asynchronously is awaited with
 * waitFor, which idles the main looper between checks. The subscription test routes every
 * connection JVM-wide through a local proxy and restores the default selector afterwards.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The main screen's menu (issue 10): settings, reference lists, about/activation, newsletter, help. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends MainTestBase {

    static void waitFor(BooleanSupplier cond) {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all, and idles the main
        // looper each round so that posted results are handled; an interrupt just ends that sleep
        // early.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { }
            idle();
        }
        // Fails the test if the condition never became true within the limit.
        assertTrue(cond.getAsBoolean());
    }

    /** Picks an item of the activity's own options menu. */
    static void menu(Activity a, int id) {
        MenuBuilder m = new MenuBuilder(a);
        // The activity inflates its own menu into the builder, so only ids that it really offers
        // are found; the assertNotNull below fails on any other id.
        a.onCreateOptionsMenu(m);
        MenuItem item = m.findItem(id);
        assertNotNull(item);
        a.onOptionsItemSelected(item);
        idle();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = nextScreen(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built with the started intent, so it receives the same extras.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** A dialog button's click reaches its listener through the main looper. */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** The next started screen, past the permission requests. */
    static Intent nextScreen(Activity from) {
        Intent i;
        // Skips REQUEST_PERMISSIONS intents and returns null once nothing else was started.
        do { i = shadowOf(from).getNextStartedActivity(); } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void settingsKeepPortAndDividerAsStringsAndSwitchesAsBooleans() {
        MainActivity main = startMain();
        menu(main, R.id.action_settings);
        SettingsActivityVvs settings = next(main, SettingsActivityVvs.class);
        // All six of these keys are text preferences, so their values are stored as strings.
        for (String key : new String[]{"IP", "Port", "Login", "Password", "WEIGHT_MASK", "WEIGHT_DIVIDER"})
            assertTrue(key, settings.findPreference(key) instanceof EditTextPreference);
        for (String key : new String[]{"ask_neworder_accept", "duplicateItems", "ask_paytype_accept", "ask_paytype_new",
                "create_new_items", "dont_confirm_accept", "input_code_num_only", "priceWithoutVAT", "updateStore"})
            assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
        ((EditTextPreference) settings.findPreference("Port")).setText("2048");
        ((EditTextPreference) settings.findPreference("WEIGHT_DIVIDER")).setText("100");
        ((CheckBoxPreference) settings.findPreference("duplicateItems")).setChecked(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Port is read back as a string and parsed; the default "1024" is used only if the key is
        // absent.
        assertEquals(2048, (int) Integer.valueOf(prefs.getString("Port", "1024")));
        assertEquals(100.0, Double.valueOf(prefs.getString("WEIGHT_DIVIDER", "1000")), 0);
        // The checkbox value is stored as a boolean and read back through getBooleanPref.
        assertTrue(DateAndRoundingUtils.getBooleanPref(main, "duplicateItems", false));
    }

    @Test
    public void listMenuOpensEachReferenceList() {
        MainActivity main = startMain();
        // The three arrays run in parallel: index i gives the menu id, the screen class it opens
        // and the table passed to it.
        int[] ids = {R.id.list_menu_units, R.id.list_menu_countries, R.id.list_menu_status,
                R.id.list_menu_accounts_types, R.id.list_menu_groups, R.id.list_menu_vendors, R.id.list_menu_pay_types};
        Class<?>[] screens = {UnitList.class, CountryList.class, SimpleList.class, AccountTypesList.class,
                SimpleList.class, SimpleList.class, SimpleList.class};
        String[] tables = {"units", "countries", "status", "account_types", "groups", "vendors", "paytypes"};
        for (int i = 0; i < ids.length; i++) {
            menu(main, ids[i]);
            // The unchecked cast lets next() return a plain Activity for any of the classes.
            @SuppressWarnings("unchecked")
            Activity list = next(main, (Class<Activity>) screens[i]);
            assertEquals(tables[i], list.getIntent().getStringExtra("Table"));
            assertFalse(list.isFinishing());
        }
    }

    @Test
    public void clearUnusedGoodsDeletesOnlyGoodsNoDocumentUses() {
        MainActivity main = startMain();
        BarList.database.db.execSQL("insert into items(_id, item_name) values (901, 'unused'), (902, 'used')");
        // The invcitem row has _id 901 but points at item 902. The clear must therefore go by
        // invcitem_item_id: item 901 is unused even though an invcitem row shares its number.
        BarList.database.db.execSQL("insert into invcitem(_id, invcitem_item_id) values (901, 902)");
        main.findViewById(R.id.buttonClearItems).performClick();
        MenuTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Cursor c = BarList.database.db.rawQuery("select _id from items where _id in (901, 902)", null);
        // Only item 902, which a document uses, survives.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(902, c.getInt(0));
        c.close();
    }

    @Test
    public void aboutShowsVersionAndItsHiddenActivationIsRefused() {
        MainActivity main = startMain();
        menu(main, R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        TableLayout layout = (TableLayout) shadowOf(about).getView();
        assertEquals("Version 2.0", ((TextView) layout.findViewById(R.id.version)).getText().toString());
        // The buy row shows while unpaid.
        assertTrue(layout.findViewById(R.id.buy_button_row).isShown());
        // Five clicks on Butt001 open the activation dialog.
        for (int i = 0; i < 5; i++) layout.findViewById(R.id.Butt001).performClick();
        AlertDialog act = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(act).getView()).setText("AB123-45678");
        MenuTest.click(act, AlertDialog.BUTTON_POSITIVE);
        // the activation server's address is hidden (empty): the request fails, the activation is refused
        waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(main.getString(R.string.unlicensed_dialog_body_my)));
        assertEquals("Activation error #2", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the flag off, the level at 0 and no serial saved under Size2.
        assertFalse(MainActivity.premiumEnabled);
        assertEquals(0, (int) MainActivity.getProLevel(main));
        assertEquals("", main.getSharedPreferences("Preview", 0).getString("Size2", ""));
        MenuTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button of the refusal dialog finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutOfAPaidInstallShowsProAndSerialAndTheGestureDeactivates() {
        MainActivity main = startMain();
        // the paid level and a serial, set by test code only
        MainActivity.purchaseLevel = 2;
        MainActivity.setProEnabled(true);
        // commit() writes synchronously, so the About dialog opened next reads the serial.
        main.getSharedPreferences("Preview", 0).edit().putString("Size2", "AB123-45678").commit();
        menu(main, R.id.action_about);
        TableLayout layout = (TableLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The version line adds PRO and only the part of the serial before the dash.
        assertEquals("Version 2.0 PRO S/N: AB123", ((TextView) layout.findViewById(R.id.version)).getText().toString());
        assertTrue(layout.findViewById(R.id.subs_button_row).isShown());
        assertFalse(layout.findViewById(R.id.buy_button_row).isShown());
        // For a paid install, the same five taps ask whether to cancel the activation.
        for (int i = 0; i < 5; i++) layout.findViewById(R.id.Butt001).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.act_cancel_message), message(confirm));
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.act_cancel_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) MainActivity.getProLevel(main));
        assertFalse(MainActivity.premiumEnabled);
        // The default "x" tells an absent key apart from one cleared to "", which is what the
        // assertion expects.
        assertEquals("", main.getSharedPreferences("Preview", 0).getString("Size2", "x"));
    }

    @Test
    public void subscriptionRefusesEmailWithoutAtKeepsFieldsAndSendingEndsInError() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.action_subscription);
        Intent intent = nextScreen(main);
        assertEquals(Subscription.class.getName(), intent.getComponent().getClassName());
        // The controller is kept so this instance can be paused and stopped later.
        ActivityController<Subscription> first = Robolectric.buildActivity(Subscription.class, intent).setup();
        Subscription sub = first.get();
        assertNotNull(sub.getSupportActionBar());
        ((EditText) sub.findViewById(R.id.subscription_name)).setText("Ann");
        ((EditText) sub.findViewById(R.id.subscription_email)).setText("ann.example.org");
        sub.findViewById(R.id.subscription_button).performClick();
        // An address without "@" is refused with a dialog, and the screen stays open.
        assertEquals(sub.getString(R.string.subscription_no_email), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(sub.isFinishing());

        // name and e-mail are kept for the next visit
        first.pause().stop();
        // A new instance built after the first one stopped must show the saved name and address.
        Subscription again = Robolectric.buildActivity(Subscription.class, intent).setup().get();
        assertEquals("Ann", ((EditText) again.findViewById(R.id.subscription_name)).getText().toString());
        assertEquals("ann.example.org", ((EditText) again.findViewById(R.id.subscription_email)).getText().toString());

        // the newsletter server can't be had: every connection goes to a local proxy that refuses it
        ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        AtomicInteger asked = new AtomicInteger();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // Each accepted connection is counted, its request is read once (up to 4096
                    // bytes), and it gets an empty 502 reply. The loop ends when closing the
                    // server makes accept throw.
                    try (Socket s = server.accept()) {
                        asked.incrementAndGet();
                        s.getInputStream().read(new byte[4096]);
                        OutputStream out = s.getOutputStream();
                        out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                        out.flush();
                    }
                }
            } catch (Exception e) { }
        });
        t.start();
        ProxySelector old = ProxySelector.getDefault();
        // Replaces the JVM-wide default selector, so every URI goes through the local HTTP proxy
        // whatever the host.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getLocalPort())));
            }
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException e) { }
        });
        try {
            ((EditText) again.findViewById(R.id.subscription_email)).setText("ann@example.org");
            again.findViewById(R.id.subscription_button).performClick();
            waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(again.getString(R.string.subscription_error)));
        } finally {
            ProxySelector.setDefault(old);
            server.close();
        }
        // At least one request reached the proxy, so the sending really went over the network.
        assertTrue(asked.get() > 0);
        // dont_show_subscr is set even though sending ended in an error.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("dont_show_subscr", false));
        MenuTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void helpAboutAndInfoShowTheirAssetPages() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.action_help);
        Help help = next(main, Help.class);
        WebView web = help.findViewById(R.id.webView1);
        // Help loads help_main.html from the app's assets.
        assertEquals("file:///android_asset/help_main.html", shadowOf(web).getLastLoadedUrl());
        // no Toolbar here: the theme gives the action bar that shows the print menu
        assertNotNull(help.getSupportActionBar());
        // The print item must exist in Help's menu, as menu() asserts, and selecting it must not
        // throw.
        menu(help, R.id.action_print);
        for (String page : new String[]{main.getString(R.string.HelpFile), main.getString(R.string.AboutFile),
                main.getString(R.string.HelpBarList), main.getString(R.string.HelpEditNum), main.getString(R.string.HelpItemList),
                main.getString(R.string.HelpEditor), main.getString(R.string.HelpEditItem), main.getString(R.string.HelpAccList)}) {
            InputStream in = main.getAssets().open(page.replace("file:///android_asset/", ""));
            assertTrue(page, in.read() > 0);
            in.close();
        }

        // About and InfoActivity are built directly, without going through a menu.
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(main.getString(R.string.AboutFile), shadowOf((WebView) about.findViewById(R.id.webView1)).getLastLoadedUrl());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertFalse(info.isFinishing());
    }
}
