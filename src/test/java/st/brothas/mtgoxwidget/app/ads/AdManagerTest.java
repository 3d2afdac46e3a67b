/*
 * Checks that the interstitial ad is held back until the billing state is known, then shown once
 * the action count has reached twenty. Each pause, stop, restart and resume of AboutActivity
 * counts as one action. RemoveAdsActivity is started only so that BillingResultHolder becomes
 * initialized. InterstitialAd's static load and show counters are read first and compared
 * afterwards.
 */
package st.brothas.mtgoxwidget.app.ads;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.activity.AboutActivity;
import st.brothas.mtgoxwidget.app.activity.RemoveAdsActivity;
import st.brothas.mtgoxwidget.app.billing.BillingResultHolder;
import st.brothas.mtgoxwidget.app.billing.TestBilling;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestBilling.ShadowSecurity.class, TestBilling.ShadowBillingClient.class})
public class AdManagerTest {

    @After
    public void reset() {
        // Puts billing back to an unknown state, so the next test does not start with this one's
        // known billing result.
        TestBilling.reset();
    }

    @Test
    public void anUnpaidUserIsShownAnAdAfterTwentyActionsOnceBillingIsKnown() {
        TestHost.server();
        // As the main screen does when it starts.
        AdManager.getInstance().init(RuntimeEnvironment.getApplication());
        TestHost.waitUntil(() -> InterstitialAd.loadCount > 0);
        // Baselines: the counters are static and keep counting across tests, so only the change
        // from these values is asserted.
        int shown = InterstitialAd.showCount;
        int loads = InterstitialAd.loadCount;

        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // Starts at 2 because the first resume in setup() is already action 1; the asserted count
        // of 20 bears this out, since 19 cycles follow setup.
        for (int action = 2; action <= 20; action++) {
            about.pause().stop().restart().resume();
        }
        TestHost.settle(100);
        // Billing is not known yet: the ad waits.
        assertEquals(20, AppStore.getClickCountForAd(about.get()));
        assertEquals(shown, InterstitialAd.showCount);

        // The activity is stopped while billing resolves; its next resume is the action after
        // which the ad is shown.
        about.pause().stop();
        Robolectric.buildActivity(RemoveAdsActivity.class).setup();
        TestHost.waitUntil(() -> BillingResultHolder.getInstance().isInitialized());
        about.restart().resume();
        TestHost.waitUntil(() -> InterstitialAd.showCount == shown + 1);
        // The stand-in shows nothing, so the next ad is requested.
        TestHost.waitUntil(() -> InterstitialAd.loadCount == loads + 1);
    }
}
