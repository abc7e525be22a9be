// Stand-in for firebase-crashlytics (not served by the registry): reports go to the device log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Records what the app reports in the device log under the "FirebaseCrashlytics" tag.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "Ignoring a request to record a null exception.");
        } else {
            Log.e(TAG, "Non-fatal exception", throwable);
        }
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
