// Stand-in for the Google Mobile Ads SDK, which can't be had here: initializing only writes to the
// app log (tag "MobileAds"); no ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialize: ads are stood in, nothing is loaded from a network");
    }
}
