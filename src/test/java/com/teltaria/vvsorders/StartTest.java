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
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start (issue 2) and the screens reached from it without the menu (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        BarList.database = null;
        MainActivity.purchaseLevel = null;
        MainActivity.setProEnabled(false);
        // a device always has an ANDROID_ID (the licence code reads it)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "7c0ffee5a11d2b34");
    }

    @After
    public void tearDown() {
        if (BarList.database != null && BarList.database.db != null) BarList.database.db.close();
        BarList.database = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void startOpensOrdersBaseShowsButtonsAndFooterAndEachButtonOpensItsScreen() {
        MainActivity main = startMain();
        assertTrue(main.getDatabasePath("orders.base").exists());
        assertEquals("orders.base", MainActivity.currentBaseName);
        Toolbar toolbar = main.findViewById(R.id.my_awesome_toolbar);
        assertEquals("orders.base - VVS Orders", toolbar.getTitle().toString());
        // billing answers unpaid: level 0, the go-pro footer shows
        assertEquals(Integer.valueOf(0), MainActivity.purchaseLevel);
        assertEquals(View.VISIBLE, main.findViewById(R.id.go_pro_button_2).getVisibility());

        int[] buttons = {R.id.buttonOrders, R.id.buttonGoods, R.id.buttonPartners, R.id.buttonReports};
        Class<?>[] screens = {OrdersActivity.class, ItemListActivity.class, AccountsActivity.class, PrintDocList.class};
        for (int i = 0; i < buttons.length; i++) {
            Button b = main.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, b.getVisibility());
            b.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
            idle();
            assertFalse(screen.isFinishing());
            if (i == 3) assertEquals(13, next.getIntExtra("typeDoc", 0));
        }
    }
}
