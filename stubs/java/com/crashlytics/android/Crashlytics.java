// Stand-in for the old Fabric Crashlytics SDK, which can't be had here: reports are written to the
// app log (tag "Crashlytics") and sent nowhere.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();

    /** The part callers reach as Crashlytics.getInstance().core. */
    public final Core core = new Core();

    private Crashlytics() {
    }

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }

    public static final class Core {
        private Core() {
        }

        public void logException(Throwable throwable) {
            Crashlytics.logException(throwable);
        }
    }
}
