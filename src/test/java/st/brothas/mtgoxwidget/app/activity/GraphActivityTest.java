/*
 * Tests the main screen at a fixed phone size with native graphics, so that a screenshot can be
 * saved. launch builds each screen and records its controller; start also waits until either the
 * rates layout or the error layout is visible. tearDown points the app back at the server and
 * destroys every recorded screen that is still alive. The tests cover reloading on a new coin or
 * period, gating by the policy screen, pairs opened from a widget, load errors and recovery, and
 * the targets of the drawer items.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.ui.fragment.CoinListFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GraphActivityTest {

    @Before
    public void setUp() {
        TestHost.server();
    }

    /** Main screens started by the test, closed after it so that none hears the next test's broadcasts. */
    private final List<ActivityController<GraphActivity>> started = new ArrayList<>();

    @After
    public void tearDown() {
        TestHost.server(); // points the app back at the server after a test that cut it off
        for (ActivityController<GraphActivity> controller : started) {
            // A test may destroy a screen itself, as the load-error test does, so only screens
            // still alive are torn down.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private GraphActivity launch(Intent intent) {
        ActivityController<GraphActivity> controller = Robolectric.buildActivity(GraphActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private ActivityController<GraphActivity> start(Intent intent) {
        GraphActivity activity = launch(intent);
        // The last recorded controller is the one launch just added.
        ActivityController<GraphActivity> controller = started.get(started.size() - 1);
        // Either layout counts as loaded, so start also serves tests that expect the error.
        TestHost.waitUntil(() -> activity.findViewById(R.id.rates_layout).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.error_load_layout).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The points of the last chart the page was asked to draw. */
    private static JSONArray chartPoints(WebView chart, String type) throws Exception {
        String script = shadowOf(chart).getLastEvaluatedJavascript();
        String prefix = "createChart('" + type + "', '";
        assertTrue(script, script.startsWith(prefix));
        // The last two characters, "')", are dropped along with the prefix.
        return new JSONArray(script.substring(prefix.length(), script.length() - 2));
    }

    private static long span(JSONArray points) throws Exception {
        // This is the difference between the last and first point's time; the bounds the tests use
        // (86400 for a day) put it in seconds.
        return points.getJSONObject(points.length() - 1).getLong("time") - points.getJSONObject(0).getLong("time");
    }

    @Test
    public void showsPriceAndChartOfChosenPairAndReloadsOnNewCoinOrPeriod() throws Exception {
        // The policy is accepted in advance, so no policy screen is started.
        AppStore.getInstance().setPolicyAccepted();
        GraphActivity activity = start(new Intent()).get();
        WebView chart = activity.findViewById(R.id.price_chart);
        // The shadow WebView does not run the page, so page-finished is called by hand before the
        // chart script is expected.
        shadowOf(chart).getWebViewClient().onPageFinished(chart, shadowOf(chart).getLastLoadedUrl());

        assertEquals("Bitcoin (BTC)", text(activity, R.id.dc_btn));
        assertEquals("Kraken", text(activity, R.id.exchange_btn));
        String btcPrice = text(activity, R.id.last_price);
        assertTrue(btcPrice, btcPrice.matches("[\\d.,]+ USD"));
        assertTrue(text(activity, R.id.high_price).startsWith("High "));
        long daySpan = span(chartPoints(chart, "line"));
        // A day's span must be above 80000 and at most 86400.
        assertTrue(daySpan > 80000 && daySpan <= 86400);
        System.out.println("Screenshot: " + TestHost.screenshot(activity.getWindow().getDecorView(), "GraphActivity-main"));

        activity.findViewById(R.id.one_week_btn).performClick();
        TestHost.waitUntil(() -> {
            try {
                // A week needs more than 6 × 86400 = 518400; an exception while reading the script
                // only means the chart is not there yet.
                return span(chartPoints(chart, "line")) > 6 * 86400;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(ChartPeriod.WEEK, AppStore.getInstance().getChartPeriod());
        assertTrue(activity.findViewById(R.id.one_week_btn).isSelected());

        activity.findViewById(R.id.dc_btn).performClick();
        TestHost.settle(100);
        ((CoinListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_select_coin")).onDataSelected("eth");
        TestHost.waitUntil(() -> text(activity, R.id.dc_btn).equals("Ethereum (ETH)")
                && activity.findViewById(R.id.rates_layout).getVisibility() == View.VISIBLE);
        assertNotEquals(btcPrice, text(activity, R.id.last_price));
        // The choice must also be stored as the current coin.
        assertEquals("eth", AppStore.getInstance().getCoinKey());
    }

    @Test
    public void policyComesFirstUntilAccepted() {
        // Declined: the app closes and asks again next time.
        GraphActivity first = launch(new Intent());
        // The policy screen is started for a result, which is passed back by hand with the result
        // code the policy screen set.
        ShadowActivity.IntentForResult policy = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(PolicyActivity.class.getName(), policy.intent.getComponent().getClassName());
        PolicyActivity declined = Robolectric.buildActivity(PolicyActivity.class, policy.intent).setup().get();
        declined.findViewById(R.id.privacy_cancel_btn).performClick();
        shadowOf(first).receiveResult(policy.intent, shadowOf(declined).getResultCode(), null);
        assertTrue(first.isFinishing());
        // After a decline, the main screen must be finishing and nothing may be stored as
        // accepted.
        assertFalse(AppStore.getInstance().isPolicyAccepted());

        // Accepted: the main screen stays, and the policy is not shown again.
        GraphActivity second = launch(new Intent());
        policy = shadowOf(second).getNextStartedActivityForResult();
        PolicyActivity accepted = Robolectric.buildActivity(PolicyActivity.class, policy.intent).setup().get();
        accepted.findViewById(R.id.privacy_accept_btn).performClick();
        shadowOf(second).receiveResult(policy.intent, shadowOf(accepted).getResultCode(), null);
        assertFalse(second.isFinishing());
        assertTrue(AppStore.getInstance().isPolicyAccepted());

        GraphActivity third = launch(new Intent());
        // Once the policy is accepted, a new launch starts nothing for a result.
        assertNull(shadowOf(third).getNextStartedActivityForResult());
    }

    @Test
    public void opensThePairAWidgetSendsWithoutStoringIt() {
        AppStore.getInstance().setPolicyAccepted();
        AppStore.getInstance().setCoinKey("btc");
        // The widget's extras ask for eth priced in eur, while the stored coin is btc.
        Intent intent = new Intent("dummyAction").putExtra("widget_id", 7).putExtra("coin", "eth")
                .putExtra("exchange", "Kraken").putExtra("currency", "eur").putExtra("widget_type", "SMALL");
        GraphActivity activity = start(intent).get();

        assertEquals("Ethereum (ETH)", text(activity, R.id.dc_btn));
        assertEquals("Euro", text(activity, R.id.currency_btn));
        assertTrue(text(activity, R.id.last_price).endsWith(" EUR"));
        // The widget's coin must not replace the stored coin.
        assertEquals("btc", AppStore.getInstance().getCoinKey());
    }

    @Test
    public void loadErrorsShowTheErrorAndKeepDataScreensShut() throws Exception {
        AppStore.getInstance().setPolicyAccepted();
        // Coin data an hour old fails to sync and is cleared; the next sync loads it anew.
        start(new Intent()).pause().stop().destroy();
        // A load time of 0 makes the stored coin data stale for the next start.
        RuntimeEnvironment.getApplication().getSharedPreferences("coin_data_prefs", 0).edit().putLong("coin_data_load_time", 0).apply();
        cutOffServer();
        ActivityController<GraphActivity> controller = start(new Intent());
        GraphActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_load_layout).getVisibility());
        activity.findViewById(R.id.btn_menu_news).performClick();
        // A data screen must be refused with a toast and nothing started while the data is not
        // loaded.
        assertEquals(activity.getString(R.string.menu_data_not_loaded), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back online, coming back to the screen loads the data; a failed reload shows the error.
        TestHost.server();
        // Pausing and resuming must trigger a new load once the server is reachable again.
        controller.pause().resume();
        TestHost.waitUntil(() -> activity.findViewById(R.id.rates_layout).getVisibility() == View.VISIBLE);
        cutOffServer();
        // With the server cut off again, changing the period must fail into the error layout.
        activity.findViewById(R.id.one_month_btn).performClick();
        TestHost.waitUntil(() -> activity.findViewById(R.id.error_load_layout).getVisibility() == View.VISIBLE);
    }

    private static void cutOffServer() throws Exception {
        // A free port is bound and then closed at the end of the try, so the proxy points at a
        // port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    @Test
    public void drawerOpensEachScreen() {
        AppStore.getInstance().setPolicyAccepted();
        GraphActivity activity = start(new Intent()).get();
        // Each row holds a drawer button, the screen it must start and the expected "chart_type"
        // extra. The value 0 doubles as getIntExtra's default for screens that send no chart type.
        Object[][] items = {
                {R.id.btn_menu_line_chart, ChartActivity.class, 1}, {R.id.btn_menu_bar_chart, ChartActivity.class, 2},
                {R.id.btn_menu_candle_stick, ChartActivity.class, 3}, {R.id.btn_menu_order_depth, ChartActivity.class, 4},
                {R.id.btn_menu_live_trades, LiveTradesActivity.class, 0}, {R.id.btn_menu_alerts, NotificationsActivity.class, 0},
                {R.id.btn_menu_portfolio, PortfolioActivity.class, 0}, {R.id.btn_menu_news, NewsActivity.class, 0},
                {R.id.btn_menu_calc, CalculatorActivity.class, 0}, {R.id.btn_menu_stats, StatsActivity.class, 0},
                {R.id.btn_menu_all_curr, AllCryptoCurrenciesActivity.class, 0}, {R.id.btn_menu_settings, SettingsActivity.class, 0},
                {R.id.btn_menu_about, AboutActivity.class, 0}, {R.id.btn_menu_remove_ads, RemoveAdsActivity.class, 0}};
        for (Object[] item : items) {
            activity.findViewById((Integer) item[0]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            // item[2] is an Integer, and the int result is boxed, so equals compares the two
            // values.
            assertEquals(item[2], started.getIntExtra("chart_type", 0));
        }
        // The main item does nothing on the main screen itself.
        activity.findViewById(R.id.btn_menu_main).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
