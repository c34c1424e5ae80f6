/*
 * Application subclass that keeps its application context in a static field set during onCreate,
 * so getAppContext returns null only before the application has been created.
 */
package com.nortevia.contactmanager.lite;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for code that has no other at hand.
 */
public class ContactManager extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
