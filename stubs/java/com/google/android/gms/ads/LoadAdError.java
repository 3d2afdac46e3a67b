// Stand-in for the Google Mobile Ads SDK's load error, which can't be had here: an AdError given
// to a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
