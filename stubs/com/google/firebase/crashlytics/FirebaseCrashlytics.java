package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Firebase crash-report service, which is not part of this project: it logs each
 * exception it is given instead of reporting it.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recordException", throwable);
    }
}
