/*
 * Tests the forecast screens with billing replaced by the TestBilling shadows, which are reset
 * after each test. An unpaid user gets the subscription offer, and a forced refresh ends with the
 * error layout and an empty list. A paid user gets two served forecasts, and the first one opens
 * in the details screen with its title and content. The image screen must load the image whose URL
 * it is given as an extra.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.billing.TestBilling;
import st.brothas.mtgoxwidget.app.entity.Forecast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestBilling.ShadowSecurity.class, TestBilling.ShadowBillingClient.class})
public class ForecastActivityTest {

    @After
    public void reset() {
        // Billing state lives in TestBilling, so it is reset after each test to keep a reported
        // purchase from reaching the next one.
        TestBilling.reset();
    }

    @Test
    public void unpaidUserIsOfferedTheSubscriptionInsteadOfTheForecasts() {
        TestHost.server();
        ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class).setup().get();
        // This waits for the subscription offer in the same way the remove-ads tests do.
        RemoveAdsActivityTest.waitForOffer(activity, null);
        // The refresh skips the subscription check, but the server gives forecasts to subscribers only.
        shadowOf(activity).clickMenuItem(R.id.forecast_refresh);
        TestHost.waitUntil(() -> activity.findViewById(R.id.forecast_error_load_layout).getVisibility() == View.VISIBLE);
        // The forecast list must stay empty.
        assertEquals(0, ((ListView) activity.findViewById(R.id.forecast_list)).getCount());
    }

    @Test
    public void paidUserSeesTheServersForecastsAndOpensOne() throws Exception {
        TestHost.server();
        // The purchase is reported before the activity is built, so the screen's first check
        // already sees it.
        TestBilling.reportPaidPurchase();
        ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.forecast_list);
        TestHost.waitUntil(() -> list.getCount() == 2);
        // Once both forecasts are listed, the loading layout must be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.forecast_loading_layout).getVisibility());
        Forecast first = (Forecast) list.getItemAtPosition(0);
        assertEquals("Weekly outlook", first.getTitle());
        // The server dates it six hours ago.
        assertTrue(Math.abs(System.currentTimeMillis() - 6 * 3600_000L - first.getPublicTime()) < 60_000);

        shadowOf(list).performItemClick(0);
        // The row click's intent is replayed into a details activity built here.
        Intent details = shadowOf(activity).getNextStartedActivity();
        ForecastDetailsActivity shown = Robolectric.buildActivity(ForecastDetailsActivity.class, details).setup().get();
        assertEquals("Weekly outlook", shown.getTitle().toString());
        // The details screen must show the first forecast's title as its activity title and its
        // content as its text.
        assertEquals(first.getContent(), ((TextView) shown.findViewById(R.id.forecast_details_content)).getText().toString());
    }

    @Test
    public void theImageScreenShowsTheImageItIsGiven() {
        TestHost.server();
        // The image URL travels in the IMG_URL extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForecastImageActivity.class)
                .putExtra(ForecastImageActivity.IMG_URL, "http://api.pricewatch.example/api_v3/icon/png/btc_64.png");
        ForecastImageActivity activity = Robolectric.buildActivity(ForecastImageActivity.class, intent).setup().get();
        ImageView image = activity.findViewById(R.id.forecast_image_view);
        // The image loads asynchronously, so the test waits until the view holds a drawable.
        TestHost.waitUntil(() -> image.getDrawable() != null);
    }
}
