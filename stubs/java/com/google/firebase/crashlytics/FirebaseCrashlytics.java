// Plain stand-in for Firebase Crashlytics (a cloud service that can't be had here): custom keys stay in memory.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, Object> customKeys = new HashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Never sent anywhere, unlike Firebase crash reports.
     */
    public void setCustomKey(String key, double value) {
        customKeys.put(key, value);
    }
}
