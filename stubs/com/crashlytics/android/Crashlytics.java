// Stands in for Crashlytics (com.crashlytics.android, not served): logException writes the throwable
// with its stack trace to the log, together with the keys recorded by setString.
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new LinkedHashMap<>();

    public static void logException(Throwable throwable) {
        String carried;
        synchronized (keys) {
            carried = keys.toString();
        }
        Log.e(TAG, "Non-fatal exception, keys " + carried, throwable);
    }

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }
}
