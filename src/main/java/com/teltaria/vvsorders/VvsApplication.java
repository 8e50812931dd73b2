/*
 * Stores the application context in a static field when the process starts, so code without its
 * own Context can reach it through getAppContext.
 */
package com.teltaria.vvsorders;

import android.content.Context;

import android.app.Application;

public class VvsApplication extends Application {
    private String label;
    private static Context appContext;

    public static Context getAppContext() { return appContext; }
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
