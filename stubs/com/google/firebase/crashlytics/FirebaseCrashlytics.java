// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The real library sends crash reports
// to Firebase servers and installs an uncaught-exception handler that ends the process (under Robolectric: the
// whole test JVM). Called members only: the user id is kept and each recorded exception is written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception recorded for user " + userId, throwable);
    }
}
