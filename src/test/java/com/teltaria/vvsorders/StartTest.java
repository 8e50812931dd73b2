/*
 * Starts MainActivity under Robolectric through the inherited startMain() and idle(), then checks
 * the state the start leaves and where each start-screen control leads. Started screens are read
 * from the shadow activity's queue of started intents, and dialogs from ShadowAlertDialog's latest
 * dialog, so each check has to follow the action that produced it. One test rewrites the run
 * counter in the "Database" preferences between three starts to reach the newsletter offer. The
 * other tests use one start each.
 */
package com.teltaria.vvsorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The program's start (issue 2) and the screens reached from it without the menu (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends MainTestBase {

    @Test
    public void startOpensOrdersBaseShowsButtonsAndFooterAndEachButtonOpensItsScreen() {
        MainActivity main = startMain();
        // The start creates the default base file in the app's database folder and records its
        // name as the current base.
        assertTrue(main.getDatabasePath("orders.base").exists());
        assertEquals("orders.base", MainActivity.currentBaseName);
        Toolbar toolbar = main.findViewById(R.id.my_awesome_toolbar);
        assertEquals("orders.base - VVS Orders", toolbar.getTitle().toString());
        // billing answers unpaid: level 0, the go-pro footer shows
        assertEquals(Integer.valueOf(0), MainActivity.purchaseLevel);
        assertEquals(View.VISIBLE, main.findViewById(R.id.go_pro_button_2).getVisibility());

        // These are parallel arrays, so buttons[i] must open screens[i]. Index 3, the reports
        // button, is also the one whose intent must carry typeDoc 13.
        int[] buttons = {R.id.buttonOrders, R.id.buttonGoods, R.id.buttonPartners, R.id.buttonReports};
        Class<?>[] screens = {OrdersActivity.class, ItemListActivity.class, AccountsActivity.class, PrintDocList.class};
        for (int i = 0; i < buttons.length; i++) {
            Button b = main.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, b.getVisibility());
            b.performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is read
            // once and an earlier click's intent cannot be mistaken for this one.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
            idle();
            assertFalse(screen.isFinishing());
            // getIntExtra falls back to 0 when typeDoc is absent, which fails the check against
            // 13.
            if (i == 3) assertEquals(13, next.getIntExtra("typeDoc", 0));
        }
    }

    @Test
    public void everyNinthStartOffersTheNewsletterUntilDontShowAgain() {
        SharedPreferences db = RuntimeEnvironment.getApplication().getSharedPreferences("Database", 0);
        // The counter is preset to 8, 17 and 26, so the three starts fall on runs 9, 18 and 27,
        // the runs the test name says get the offer. commit() writes the value before startMain()
        // runs.
        db.edit().putInt("countExec", 8).commit();
        MainActivity main = startMain();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.subscription_message), shadowOf(prompt).getMessage().toString());
        MenuTest.click(prompt, AlertDialog.BUTTON_POSITIVE);
        // The positive button leads to the Subscription screen.
        assertEquals(Subscription.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        db.edit().putInt("countExec", 17).commit();
        startMain();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) shadowOf(prompt).getView()).setChecked(true);
        MenuTest.click(prompt, AlertDialog.BUTTON_NEGATIVE);
        // Declining with the box checked stores dont_show_subscr in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("dont_show_subscr", false));

        db.edit().putInt("countExec", 26).commit();
        startMain();
        // The latest dialog is the same object as before, so the 27th start built no new dialog
        // and the offer stays off once dont_show_subscr is set.
        assertTrue(prompt == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void goProFooterOpensRegistrationWhosePurchaseEndsInTheErrorPath() {
        MainActivity main = startMain();
        main.findViewById(R.id.go_pro_button_2).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Registration.class.getName(), next.getComponent().getClassName());
        Registration reg = Robolectric.buildActivity(Registration.class, next).setup().get();
        idle();
        // no store here: billing is unavailable, the purchase error shows and the screen stays
        AlertDialog err = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reg.getString(R.string.purchase_error), shadowOf(err).getMessage().toString());
        MenuTest.click(err, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(reg.isFinishing());
        reg.findViewById(R.id.yes_buy_button).performClick();
        // The message is compared letter for letter with the app's literal text, not with a string
        // resource.
        assertEquals("Error: items for purchase not foumd!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed purchase leaves the level at 0.
        assertEquals(Integer.valueOf(0), MainActivity.purchaseLevel);
        reg.findViewById(R.id.no_buy_button).performClick();
        // The no button closes the registration screen.
        assertTrue(reg.isFinishing());
    }

    @Test
    public void backShowsTheExitDialogWithStayMarketFallbackAndExit() {
        MainActivity main = startMain();
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The test uses the three items as 0 to exit, 1 to stay and 2 to open the store page.
        assertEquals(3, shadowOf(exit).getItems().length);
        shadowOf(exit).clickOnItem(1);
        assertFalse(main.isFinishing());
        // Staying starts nothing: the started-activity queue is empty, so getNextStartedActivity
        // gives null.
        assertNull(shadowOf(main).getNextStartedActivity());

        // no market app: the market link fails and the web page of the app opens instead
        Context app = RuntimeEnvironment.getApplication();
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // that no activity resolves. This is how the missing market app is produced.
        shadowOf((android.app.Application) app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.teltaria.vvsorders";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Only this exact view intent for the web address resolves, so the store-app link still
        // fails and only the web fallback can start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        main.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
        // A toast is also expected on the fallback path.
        assertNotNull(ShadowToast.getLatestToast());

        main.onBackPressed();
        // Item 0 ends the activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(main.isFinishing());
    }
}
