// Stand-in for Firebase's FirebaseApp (no Firebase SDK is served here): keeps the application
// context of the default app once it is initialised.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Initialises the default app on the first call; later calls give the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // A different application context replaces the default app here; Firebase keeps the first
        // one.
        if (defaultApp == null || defaultApp.context != context.getApplicationContext()) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    /** Throws, as Firebase does, until initializeApp has run. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
