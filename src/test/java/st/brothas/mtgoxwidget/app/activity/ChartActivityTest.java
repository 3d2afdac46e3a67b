/*
 * Checks each chart type opened from the drawer against what the API serves. Every test starts a
 * chart screen, waits for coin data and clicks a drawer item. It then replays the started intent
 * into a second ChartActivity, whose web view is marked as loaded by hand. The chart reaches the
 * page as one createChart('type', 'json') call: points() cuts the JSON out of that script, and
 * assertShowsServed compares it field by field with the API's answer to the same query. Two tests
 * swap the data source and restore the usual server in finally, so later tests reach it again.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    /**
     * The tests fetch this base themselves through Utils.getResponse, so the served data can be
     * compared with what the page was given.
     */
    private static final String API = "http://api.pricewatch.example/api_v3/";

    @Before
    public void setUp() {
        TestHost.server();
    }

    @Test
    public void lineChartShowsServedPricesAndReloadsForAnotherPeriod() throws Exception {
        ChartActivity chart = openFromDrawer(R.id.btn_menu_line_chart);
        String js = shownJs(chart, null);
        // For the line chart, each served "price" must appear as the shown "value" at the same
        // time, for the 24h term.
        assertShowsServed(points(js, "line"), "chart/?coin=btc&exchange=Kraken&currency=usd&term=24h", "price", "value");

        chart.findViewById(R.id.one_week_btn).performClick();
        // Passing the first script makes shownJs wait for the week's script rather than return the
        // day's again.
        assertShowsServed(points(shownJs(chart, js), "line"), "chart/?coin=btc&exchange=Kraken&currency=usd&term=1w", "price", "value");
    }

    @Test
    public void volumeChartShowsServedVolumesAndReloadsForAnotherPair() throws Exception {
        ChartActivity chart = openFromDrawer(R.id.btn_menu_bar_chart);
        String js = shownJs(chart, null);
        assertShowsServed(points(js, "bar"), "chart/?coin=btc&exchange=Kraken&currency=usd&term=24h", "market", "value");

        CoinMenus.pick(menus(chart), chart.findViewById(R.id.dc_btn), "Litecoin");
        assertShowsServed(points(shownJs(chart, js), "bar"), "chart/?coin=ltc&exchange=Kraken&currency=usd&term=24h", "market", "value");
    }

    @Test
    public void candlestickChartListsOnlyExchangesWithTradesAndShowsServedCandles() throws Exception {
        ChartActivity chart = openFromDrawer(R.id.btn_menu_candle_stick);
        // The candle fields map pairwise: start to open, max to high, min to low, end to close.
        assertShowsServed(points(shownJs(chart, null), "candlestick"),
                "chart/candleStick/?coin=btc&exchange=Kraken&currency=usd&term=24h&screen=l&user=u",
                "start", "open", "max", "high", "min", "low", "end", "close");
        List<String> exchanges = CoinMenus.pick(menus(chart), chart.findViewById(R.id.exchange_btn), "Kraken");
        // The exchange menu must list exactly these two captions, in this order.
        assertEquals(List.of("Kraken", "Bitstamp"), exchanges);
    }

    @Test
    public void orderDepthChartShowsServedBookWithoutPeriods() throws Exception {
        ChartActivity chart = openFromDrawer(R.id.btn_menu_order_depth);
        // The order-depth chart has no period row.
        assertEquals(View.GONE, chart.findViewById(R.id.chart_period_layout).getVisibility());
        JSONArray shown = points(shownJs(chart, null), "orderDepth");
        JSONArray served = served("chart/orderSpread/?exchange=Kraken&currency=usd&term=10min");
        assertEquals(served.length(), shown.length());
        // The cents flag needs at least one shown price with a fraction; for example, 30123.45 % 1
        // is 0.45, not 0.
        boolean cents = false;
        for (int i = 0; i < served.length(); i++) {
            // The book's counts are fixed; its prices follow the clock.
            assertEquals(served.getJSONObject(i).getDouble("count"), shown.getJSONObject(i).getDouble("value"), 0);
            double price = served.getJSONObject(i).getDouble("price");
            // Each price may be off by 1%; for example, 30000 may be off by up to 300.
            assertEquals(price, shown.getJSONObject(i).getDouble("time"), price * 0.01);
            cents |= shown.getJSONObject(i).getDouble("time") % 1 != 0;
        }
        assertTrue("prices are shown with their cents", cents);
        List<String> exchanges = CoinMenus.pick(menus(chart), chart.findViewById(R.id.exchange_btn), "Kraken");
        assertEquals(List.of("Kraken", "Bitstamp"), exchanges);
    }

    @Test
    public void pairWithoutDataShowsTheErrorState() throws Exception {
        // A copy of the server's data file has the "Kraken/usd" book removed and is served by a
        // replacement server, which the app is pointed at for this test only.
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/server/data.json"))).getAsJsonObject();
        data.getAsJsonObject("books").remove("Kraken/usd");
        Path file = Files.createTempFile("data", ".json");
        Files.writeString(file, data.toString());
        ReplacementServer noBook = ReplacementServer.start(0, file);
        noBook.pointAppAt();
        try {
            ChartActivity chart = openFromDrawer(R.id.btn_menu_order_depth);
            // With the book missing, the error layout must appear and the loading layout must be
            // hidden.
            TestHost.waitUntil(() -> chart.findViewById(R.id.error_load_layout).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, chart.findViewById(R.id.loading_layout).getVisibility());
        } finally {
            noBook.shutdown();
            TestHost.server();
        }
    }

    @Test
    public void coinTreeWithAnotherKeyInItsDataLoads() throws Exception {
        // The real coin tree gets an extra "version" key in its data, so loading must tolerate a
        // key it does not expect.
        JsonObject tree = JsonParser.parseString(Utils.getResponse("http://api.ticker-service.example/api_v3/coinstree/?device=android")).getAsJsonObject();
        tree.getAsJsonObject("data").addProperty("version", 2);
        MockWebServer host = new MockWebServer();
        host.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests whose line contains "hash=true" get a fixed hash; every other request
                // gets the altered tree.
                return new MockResponse().setBody(request.getRequestLine().contains("hash=true")
                        ? "{\"code\":200,\"data\":{\"hash\":\"2\"}}" : tree.toString());
            }
        });
        host.start();
        // Changing http.proxyPort routes the app's HTTP traffic to the mock server's port.
        System.setProperty("http.proxyPort", String.valueOf(host.getPort()));
        try {
            Robolectric.buildActivity(ChartActivity.class).setup();
            // Data that counts as available is taken as a successful load of the altered tree.
            TestHost.waitUntil(() -> BitcoinTickerApplication.getInstance().getCoinDataManager().isDataAvailable());
        } finally {
            host.shutdown();
            TestHost.server();
        }
    }

    /** Starts a chart screen, waits for the coin data, and opens the drawer item's chart. */
    private static ChartActivity openFromDrawer(int menuItem) {
        // This first activity only hosts the drawer; the chart itself runs in the activity built
        // from the intent the drawer starts.
        ChartActivity host = Robolectric.buildActivity(ChartActivity.class).setup().get();
        TestHost.waitUntil(() -> BitcoinTickerApplication.getInstance().getCoinDataManager().isDataAvailable());
        host.findViewById(menuItem).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, next).setup().get();
        WebView web = chart.findViewById(R.id.chart_webview);
        assertEquals("file:///android_asset/tradingview_chart.html", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView does not run the page, so the page-finished callback is called by
        // hand to let the screen send its chart script.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return chart;
    }

    private static FragmentManager menus(ChartActivity chart) {
        // The coin and exchange selector dialogs are child fragments of the chart menu fragment,
        // and CoinMenus.pick searches that manager.
        return chart.getSupportFragmentManager().findFragmentById(R.id.chart_menu_fragment).getChildFragmentManager();
    }

    /** Waits for the page to be handed a chart other than the previous one. */
    private static String shownJs(ChartActivity chart, String previous) {
        WebView web = chart.findViewById(R.id.chart_webview);
        // The null check covers the time before any script has run; comparing with previous skips
        // the old chart after a period or pair change.
        TestHost.waitUntil(() -> shadowOf(web).getLastEvaluatedJavascript() != null
                && !shadowOf(web).getLastEvaluatedJavascript().equals(previous));
        // The error layout must not be visible when the chart data arrives.
        assertNotEquals(View.VISIBLE, chart.findViewById(R.id.error_load_layout).getVisibility());
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static JSONArray points(String js, String type) throws JSONException {
        String call = "createChart('" + type + "', '";
        assertTrue(js, js.startsWith(call) && js.endsWith("')"));
        // The prefix and the closing "')" (two characters) are cut off; for example,
        // "createChart('line', '[{...}]')" yields "[{...}]".
        return new JSONArray(js.substring(call.length(), js.length() - 2));
    }

    private static JSONArray served(String path) throws JSONException {
        // The served points sit under data.chart.
        return new JSONObject(Utils.getResponse(API + path)).getJSONObject("data").getJSONArray("chart");
    }

    /**
     * The page got the served points: every one but the newest (which moves with the clock) is
     * shown at its time with its values, given as pairs of served and shown names.
     */
    private static void assertShowsServed(JSONArray shown, String path, String... names) throws JSONException {
        JSONArray served = served(path);
        assertEquals(served.length(), shown.length());
        // Shown points are keyed by their "time", so each served "timestamp" can find its
        // counterpart even if the order differs.
        Map<Long, JSONObject> byTime = new HashMap<>();
        for (int i = 0; i < shown.length(); i++) {
            byTime.put(shown.getJSONObject(i).getLong("time"), shown.getJSONObject(i));
        }
        int matched = 0;
        // The loop stops before the last index, so the newest served point is never compared.
        for (int i = 0; i < served.length() - 1; i++) {
            JSONObject s = served.getJSONObject(i), p = byTime.get(s.getLong("timestamp"));
            if (p != null) { // else a step boundary passed between the two requests
                for (int k = 0; k < names.length; k += 2) {
                    // A tolerance of 0 means values must match exactly, not just closely.
                    assertEquals(s.getDouble(names[k]), p.getDouble(names[k + 1]), 0);
                }
                matched++;
            }
        }
        // Up to three served points may go unmatched; for example, of 100 served points, at least
        // 97 must match.
        assertTrue(matched + " of " + served.length(), matched >= served.length() - 3);
    }
}
