// Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics): logException writes
// the exception to the log instead of reporting it.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
