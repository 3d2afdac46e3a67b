// Stand-in for the Google Mobile Ads SDK's ad request, which can't be had here: an empty request
// object, so that a test can see which request was passed to InterstitialAd.load.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
