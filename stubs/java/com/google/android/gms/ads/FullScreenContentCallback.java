// Stand-in for the Google Mobile Ads SDK's full-screen callback, which can't be had here: the two
// events the stand-in interstitial can report; both do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
