/*
 * Counts user actions in AppStore and tries to show an interstitial ad once the stored count
 * reaches AD_THRESHOLD, through a single lazily created instance. init starts the Mobile Ads SDK
 * and preloads one ad. register and unregister track the foreground activity through a weak
 * reference. register, recordAction and onBillingReady all funnel into tryShowAd, which needs
 * resolved billing, no subscription, a live activity and a loaded ad. Each ad is consumed when
 * shown, and a replacement is loaded after it shows or fails, while failed loads retry every
 * minute.
 */
package st.brothas.mtgoxwidget.app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;

import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.analytics.AnalyticsTracker;
import st.brothas.mtgoxwidget.app.billing.BillingResultHolder;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class AdManager {
    private static AdManager instance;

    /**
     * The checks use >=, so any stored count at or above 20 makes an ad due. For example, a stored
     * 19 becomes 20 on the next recordAction, which then calls tryShowAd.
     */
    private static final int AD_THRESHOLD = 20;

    private boolean initialized = false;
    /**
     * Holds at most one preloaded ad, set by the load callback and cleared by tryShowAd just
     * before showing; null means nothing is ready.
     */
    private InterstitialAd interstitialAd;
    /**
     * The weak reference keeps a finished activity from being held here; it starts empty, so get()
     * returns null until register is called.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private final Logger logger = Logger.getInstance();

    private AdManager() {}

    public static AdManager getInstance() {
        if (null == instance) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Repeated calls do nothing, so the SDK is initialized and the first ad requested only
        // once for this instance.
        if (initialized) { return; }
        initialized = true;

        // The application context keeps the SDK and the load callbacks from holding on to an
        // activity.
        MobileAds.initialize(context.getApplicationContext());
        loadAd(context.getApplicationContext());
    }

    /**
     * Register an activity as the current foreground activity.
     * If the stored counter already reached the threshold, tries to show an ad now.
     */
    public void register(Activity activity) {
        currentActivity = new WeakReference<>(activity);

        // If counter already exceeds threshold, try show.
        // tryShowAd handles billing check internally.
        if (AppStore.getClickCountForAd(activity) >= AD_THRESHOLD) {
            tryShowAd(activity);
        }
    }

    public void unregister(Activity activity) {
        // Clears only when the same activity is still registered, so a late unregister from an old
        // activity cannot wipe a newer registration.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    /**
     * Record a user action.
     * Shows ad if threshold reached, respecting subscription and billing state.
     */
    public void recordAction(Context context) {
        AppStore.incrementClickCountForAd(context);
        int count = AppStore.getClickCountForAd(context);
        logger.info(getClass(), "Ad counter=" + count);
        if (count >= AD_THRESHOLD) {
            tryShowAd(context);
        }
    }

    /**
     * Called once billing state is known.
     * If counter threshold was already reached, show ad.
     */
    public void onBillingReady(Activity activity) {
        if (AppStore.getClickCountForAd(activity) >= AD_THRESHOLD) {
            tryShowAd(activity);
        }
    }

    /**
     * Each failed check returns without touching the counter, so it stays at or above the
     * threshold and the next register, recordAction or onBillingReady call retries. The ad shows
     * on the registered activity, not on the passed context, which only reads and resets the
     * counter.
     */
    private void tryShowAd(Context context) {
        if (!BillingResultHolder.getInstance().isInitialized()) {
            logger.info(getClass(), "Ad pending: billing not yet resolved, counter="
                    + AppStore.getClickCountForAd(context));
            return;
        }
        if (BillingResultHolder.getInstance().isSubscribed()) {
            return;
        }
        Activity activity = currentActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (interstitialAd == null) {
            logger.info(getClass(), "Ad not loaded yet, will retry on next action");
            return;
        }

        int count = AppStore.getClickCountForAd(context);
        logger.info(getClass(), "Showing ad, counter=" + count);
        AnalyticsTracker.trackInterstitialAdShown(AppStore.getInstance().getCoinKey());
        // Taking the ad and nulling the field before show means a second call while it is on
        // screen finds nothing to show.
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                logger.info(getClass(), "Ad shown, resetting counter from "
                        + AppStore.getClickCountForAd(context) + " to 0");
                // The counter resets only when the ad actually displayed; after a failed show it
                // stays high, so the next action tries again once a new ad loads.
                AppStore.setClickCountForAd(context, 0);
                loadAd(context.getApplicationContext());
            }
            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                logger.error(getClass(), "Ad failed to show: " + error);
                loadAd(context.getApplicationContext());
            }
        });
        ad.show(activity);
    }

    private void loadAd(Context appContext) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(appContext,
                "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        logger.info(getClass(), "Interstitial ad loaded");
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        logger.error(getClass(), "Ad failed to load: " + error);
                        // Retries after 60,000 ms (one minute) on the main thread with the same
                        // application context, and again after each further failure.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> loadAd(appContext), 60_000);
                    }
                });
    }

}
