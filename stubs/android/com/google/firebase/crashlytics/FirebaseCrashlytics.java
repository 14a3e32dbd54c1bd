// Stand-in for Firebase Crashlytics (needs a configured Firebase app): recorded exceptions, the
// user id and custom keys are kept in memory and written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    public final List<Throwable> recorded = new ArrayList<>();
    public final Map<String, String> keys = new LinkedHashMap<>();
    public String userId;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return instance; }

    public void recordException(Throwable throwable) {
        synchronized (recorded) { recorded.add(throwable); }
        Log.w("Crashlytics", "recorded", throwable);
    }

    public synchronized void setCustomKey(String key, String value) { keys.put(key, value); }

    public synchronized void setUserId(String id) { userId = id; }
}
