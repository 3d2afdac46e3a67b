// Stand-in for the Google Mobile Ads SDK's interstitial ad, which can't be had here: load() fetches
// nothing and hands back, on the main looper, an ad whose show() displays nothing and reports that
// it failed to show. Each load and show is counted in static fields that tests can read.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAd {
    /** For tests: how many times load() was called, and its last request and ad unit id. */
    public static volatile int loadCount;
    public static volatile AdRequest lastRequest;
    public static volatile String lastAdUnitId;
    /** For tests: how many times show() was called on any ad. */
    public static volatile int showCount;

    private FullScreenContentCallback fullScreenContentCallback;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        synchronized (InterstitialAd.class) {
            loadCount++;
            lastRequest = adRequest;
            lastAdUnitId = adUnitId;
        }
        InterstitialAd ad = new InterstitialAd();
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(ad));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /** Displays nothing; the callback set beforehand hears, on the main looper, that it failed. */
    public void show(Activity activity) {
        synchronized (InterstitialAd.class) {
            showCount++;
        }
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToShowFullScreenContent(
                    new AdError(0, "ads are stood in here: there is nothing to show")));
        }
    }
}
