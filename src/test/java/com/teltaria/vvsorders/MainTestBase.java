package com.teltaria.vvsorders;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Unpaid start on a fresh database for the tests that begin at the main screen. */
public abstract class MainTestBase {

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
}
