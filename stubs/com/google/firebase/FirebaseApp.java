/*
 * Stand-in for Firebase's FirebaseApp, which can't be had here: it keeps the one default app of the
 * process, as Firebase does, for FirebaseInstanceId to find.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) {
            throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        }
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
