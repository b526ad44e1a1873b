// Plain stand-in for the Parse SDK's Parse class: the push/backend service is not reachable
// here, so it only keeps the application context.
package com.parse;

import android.content.Context;

/** Holds the application context that Parse was started with. */
public class Parse {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
        ParseInstallation.current = null; // read again from this context's preferences
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
