// Stand-in for the crash-reporting library's entry point: no reports leave the device here; the
// lines logged are kept in memory, in order, for as long as the process lives.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<String> lines = new ArrayList<String>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        synchronized (lines) {
            lines.add(message);
        }
    }
}
