/*
 * Tests the remove-ads flow on Robolectric, with TestBilling's shadows replacing the billing
 * client and its signature check; that billing state is reset after each test. An unpaid user sees
 * three plans, and a purchase attempt leaves them unpaid both on the device and on the test
 * server. A reported paid purchase makes the screen send the receipt to the server and show a
 * thank-you dialog; it also hides the remove-ads drawer item, its separator and its menu item on
 * the about screen. When billing reports that subscriptions are unsupported, the screen shows the
 * check error. The three static helpers are package-visible so other tests can wait for the offer
 * fragment or an alert dialog the same way.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.billing.BillingResultHolder;
import st.brothas.mtgoxwidget.app.billing.TestBilling;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestBilling.ShadowSecurity.class, TestBilling.ShadowBillingClient.class})
public class RemoveAdsActivityTest {

    @After
    public void reset() {
        // The shadows keep static state such as subscriptionsUnsupported; without this reset, one
        // test's setting would carry into the next.
        TestBilling.reset();
    }

    @Test
    public void unpaidUserSeesThePlansAndAPurchaseAttemptLeavesThemUnpaid() {
        ReplacementServer server = TestHost.server();
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        SubscriptionFragment offer = waitForOffer(activity, null);
        assertEquals(List.of("1 month", "6 months", "12 months"), planNames(offer));

        offer.requireView().findViewById(R.id.subscribe_btn).performClick();
        // The stand-in's purchase flow never pays: the plans are offered again, nothing is removed.
        assertNotSame(offer, waitForOffer(activity, offer));
        assertFalse(BillingResultHolder.getInstance().isSubscribed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The server records each client under the device uid, so this reads what the screen
        // reported for this device.
        assertEquals(false, server.client(UidCreator.getUid(activity)).get("subscribed"));
    }

    @Test
    public void paidUserIsRegisteredWithTheServerAndTheRemoveAdsItemsGo() throws Exception {
        ReplacementServer server = TestHost.server();
        // The paid purchase is reported before any activity exists, so billing already finds it
        // when the screens start.
        Purchase purchase = TestBilling.reportPaidPurchase();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        View drawerItem = about.get().findViewById(R.id.btn_menu_remove_ads);
        assertEquals(View.VISIBLE, drawerItem.getVisibility());
        assertNotNull(shadowOf(about.get()).getOptionsMenu().findItem(R.id.menu_remove_ads));

        drawerItem.performClick();
        Intent started = shadowOf(about.get()).getNextStartedActivity();
        // The about screen is paused and stopped as it would be on leaving it, so it can later be
        // restarted and checked again.
        about.pause().stop();
        RemoveAdsActivity removeAds = Robolectric.buildActivity(RemoveAdsActivity.class, started).setup().get();
        AlertDialog dialog = waitForDialog("Ads removed. Thank you!");
        Map<String, Object> client = server.client(UidCreator.getUid(removeAds));
        assertEquals(true, client.get("subscribed"));
        // The receipt sent to the server is the purchase's original JSON, unchanged.
        assertEquals(purchase.getOriginalJson(), client.get("receipt"));

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button closes the thanks dialog, and the screen then finishes; the test
        // waits for that before going back.
        TestHost.waitUntil(removeAds::isFinishing);
        about.restart().resume();
        assertEquals(View.GONE, drawerItem.getVisibility());
        assertEquals(View.GONE, about.get().findViewById(R.id.remove_ads_separator).getVisibility());
        // Pending main-thread work is run before the options menu is read again after the resume.
        TestHost.settle(0);
        assertNull(shadowOf(about.get()).getOptionsMenu().findItem(R.id.menu_remove_ads));
    }

    @Test
    public void aBillingErrorShowsTheCheckError() {
        TestHost.server();
        TestBilling.ShadowBillingClient.subscriptionsUnsupported = true;
        Robolectric.buildActivity(RemoveAdsActivity.class).setup();
        waitForDialog("Could not check your subscription");
        assertFalse(BillingResultHolder.getInstance().isInitialized());
    }

    static SubscriptionFragment waitForOffer(MenuActivity activity, SubscriptionFragment previous) {
        // A one-element array lets the lambda store the fragment it found, since a captured local
        // cannot be assigned.
        SubscriptionFragment[] offer = new SubscriptionFragment[1];
        TestHost.waitUntil(() -> {
            offer[0] = (SubscriptionFragment) activity.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment");
            // A non-null view is also required, so callers can call requireView on the result.
            return offer[0] != null && offer[0] != previous && offer[0].getView() != null;
        });
        return offer[0];
    }

    static List<String> planNames(SubscriptionFragment offer) {
        LinearLayout plans = offer.requireView().findViewById(R.id.plans_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < plans.getChildCount(); i++) {
            TextView name = plans.getChildAt(i).findViewById(R.id.plan_name);
            // Children without a plan_name view are skipped, so other views in the plans layout do
            // not add entries.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static AlertDialog waitForDialog(String message) {
        // The helper waits for any alert dialog and then asserts on its message, so an unrelated
        // dialog appearing first fails the test instead of being waited past.
        TestHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

}
