// Stand-in for the old Google Analytics (Play services) tracker, which can't be had here: hits are
// written to the app log (tag "AnalyticsTracker") and sent nowhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("AnalyticsTracker", "hit screen=" + screenName + " " + hit);
    }
}
