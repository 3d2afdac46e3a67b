/*
 * Runs the main chart screen. DashboardCoinMenuFragment reports a coin, currency and exchange
 * through coinDataAvailable, which stores them, starts RatesLoader and checks whether a live trade
 * feed may open. Each finished load fills the price texts and two WebView charts, then schedules
 * the next load on the main-thread handler after the configured update interval, but only while
 * resumed. ExchangeLiveLoader decides whether the exchange has a live feed, and CoinRatesAsyncTask
 * then pushes trades into setCoinRates to refresh the last price between loads. onPause cancels
 * both the pending reload and the feed, and onResume restarts them.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.achartengine.model.TimeSeries;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.ads.AdManager;
import st.brothas.mtgoxwidget.app.analytics.AnalyticsTracker;
import st.brothas.mtgoxwidget.app.billing.BillingManager;
import st.brothas.mtgoxwidget.app.billing.BillingResultHolder;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.entity.ExchangeLive;
import st.brothas.mtgoxwidget.app.entity.LiveTransaction;
import st.brothas.mtgoxwidget.app.entity.LiveTransactions;
import st.brothas.mtgoxwidget.app.entity.RatesInfo;
import st.brothas.mtgoxwidget.app.entity.ShowVolumeChart;
import st.brothas.mtgoxwidget.app.loader.ExchangeLiveLoader;
import st.brothas.mtgoxwidget.app.loader.RatesLoader;
import st.brothas.mtgoxwidget.app.network.websocket.CoinRatesAsyncTask;
import st.brothas.mtgoxwidget.app.ui.fragment.DashboardCoinMenuFragment;

/**
 * The main screen and the launcher: price and chart of the chosen coin, exchange and currency.
 * The pair comes from DashboardCoinMenuFragment (seeded from the widget, alert or all-coins extras,
 * else from AppStore); the rates and chart from RatesLoader for the chosen period, reloaded at the
 * update rate set in the settings, with live prices from the exchange's trade feed when allowed.
 */
public class GraphActivity extends MenuActivity implements DashboardCoinMenuFragment.DashboardCoinDataListener,
        LoaderManager.LoaderCallbacks<RatesInfo>, CoinRatesAsyncTask.CoinRatesUpdate {

    /**
     * Request code of the policy screen, matched in onActivityResult to close the app when the
     * policy is declined.
     */
    private static final int POLICY_REQUEST_CODE = 1;
    /**
     * The two loader ids differ so that rates and live-feed loaders coexist in one LoaderManager
     * without replacing each other.
     */
    private static final int RATES_LOADER_ID = 1;
    private static final int EXCHANGE_LIVE_LOADER_ID = 2;

    /**
     * The three keys stay null until the coin menu reports a pair; isPairChosen gates every rates
     * load and feed check on all three.
     */
    private String coinKey;
    private String currencyKey;
    private String exchangeKey;
    /**
     * Read from AppStore at creation and written back on each change, so the chosen period carries
     * over to the next launch.
     */
    private ChartPeriod chartPeriod;

    private View ratesLayout;
    private View loadingLayout;
    private View errorLayout;
    private TextView lastPriceText;
    private TextView changeText;
    private TextView highText;
    private TextView lowText;
    private TextView noChartDataText;
    private ChartView priceChart;
    private ChartView volumeChart;
    /**
     * Boxed so that null means nothing has been reported yet. The first load with rates always
     * reports visibility to analytics, and later loads report only a change.
     */
    private Boolean volumeChartVisible;

    /**
     * Bound to the main looper, so the scheduled reload calls restartLoader on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one reload is pending, because loadRates, each finished load and onPause remove it
     * before anything posts it again.
     */
    private final Runnable updateTask = this::loadRates;

    private CoinRatesAsyncTask coinRatesAsyncTask;
    /**
     * Set by the first non-empty trade batch, so a connection is tracked once per feed.
     * webSocketClose and a lost reachability reset it.
     */
    private boolean webSocketConnected;
    private BillingManager billingManager;

    /**
     * Session figures are reset in onStart and reported in onStop.
     */
    private long sessionStart;
    private final Set<String> coinsViewed = new HashSet<>();
    private final Set<String> exchangesViewed = new HashSet<>();
    private int periodChanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graph);
        initMenu(savedInstanceState);

        ratesLayout = findViewById(R.id.rates_layout);
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_load_layout);
        lastPriceText = findViewById(R.id.last_price);
        changeText = findViewById(R.id.price_change);
        highText = findViewById(R.id.high_price);
        lowText = findViewById(R.id.low_price);
        noChartDataText = findViewById(R.id.no_chart_data);
        // Wrapping starts loading the chart page at once. A chart requested before the page
        // finishes is queued in the ChartView.
        priceChart = new ChartView(findViewById(R.id.price_chart));
        volumeChart = new ChartView(findViewById(R.id.volume_chart));

        chartPeriod = AppStore.getInstance().getChartPeriod();
        // One listener per period button; each lambda captures its own period.
        for (final ChartPeriod period : ChartPeriod.values()) {
            findViewById(period.getBtnId()).setOnClickListener(v -> onPeriodSelected(period));
        }
        updatePeriodButtons();

        AdManager.getInstance().init(this);
        billingManager = new BillingManager(this, billingListener);

        // Only on a fresh start: recreation, such as after rotation, neither counts another open
        // nor shows the policy again.
        if (savedInstanceState == null) {
            AppStore.getInstance().incOpenCount();
            AnalyticsTracker.trackChartPeriodOnOpen(chartPeriod.getTerm());
            if (getIntent().hasExtra("widget_id")) {
                AnalyticsTracker.trackOpenedFromWidget(getIntent().getStringExtra("widget_type"), getIntent().getStringExtra("coin"));
            }
            if (!AppStore.getInstance().isPolicyAccepted()) {
                // The result comes back in onActivityResult, where anything but RESULT_OK finishes
                // this screen.
                startActivityForResult(new Intent(this, PolicyActivity.class), POLICY_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an accepted policy the app is not used: declining closes it.
        if (requestCode == POLICY_REQUEST_CODE && resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_main;
    }

    @Override
    protected void onStart() {
        super.onStart();
        sessionStart = System.currentTimeMillis();
        coinsViewed.clear();
        exchangesViewed.clear();
        periodChanges = 0;
        // Before the menu reports a pair, coinKey is null, so the coin comes from the intent
        // extra, else from the coin stored in AppStore.
        String coin = coinKey != null ? coinKey : getIntent().getStringExtra("coin");
        AnalyticsTracker.trackGraphSessionStart(getSessionSource(), coin != null ? coin : AppStore.getInstance().getCoinKey());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Duration in whole seconds by integer division; for example, 95,400 ms gives 95.
        AnalyticsTracker.trackGraphSessionEnd((System.currentTimeMillis() - sessionStart) / 1000,
                coinsViewed.size(), exchangesViewed.size(), periodChanges);
    }

    private String getSessionSource() {
        // Checked in this order, so an intent carrying both widget_id and from_alert counts as a
        // widget session.
        if (getIntent().hasExtra("widget_id")) {
            return "widget";
        } else if (getIntent().hasExtra("from_alert")) {
            return "alert";
        } else if (getIntent().hasExtra("all_coin_key")) {
            return "all_coins";
        }
        return "app";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back (from settings, another screen or the policy) shows fresh rates with the
        // current display settings and reopens the live feed.
        if (isPairChosen()) {
            loadRates();
            checkLiveWebSocket();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing reloads or streams while the screen is hidden; onResume starts both again once a
        // pair is chosen.
        handler.removeCallbacks(updateTask);
        webSocketClose();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing client created in onCreate.
        billingManager.destroy();
    }

    // coin menu

    @Override
    public void coinDataStartLoading() {
        showLayout(loadingLayout);
    }

    @Override
    public void coinDataErrorLoad() {
        showLayout(errorLayout);
    }

    @Override
    public void coinDataAvailable(String coinKey, String currencyKey, String exchangeKey) {
        this.coinKey = coinKey;
        this.currencyKey = currencyKey;
        this.exchangeKey = exchangeKey;
        // Sets, so viewing the same coin or exchange again within a session counts once.
        coinsViewed.add(coinKey);
        exchangesViewed.add(exchangeKey);
        // The loading view replaces old rates until the new pair's result arrives.
        showLayout(loadingLayout);
        loadRates();
        checkLiveWebSocket();
    }

    private boolean isPairChosen() {
        return coinKey != null && currencyKey != null && exchangeKey != null;
    }

    // chart period

    private void onPeriodSelected(ChartPeriod period) {
        // Tapping the period already selected does nothing: no reload and no analytics event.
        if (period == chartPeriod) {
            return;
        }
        // Reports the new and the previous term before chartPeriod is overwritten.
        AnalyticsTracker.trackChartPeriodChanged(period.getTerm(), chartPeriod.getTerm());
        periodChanges++;
        chartPeriod = period;
        AppStore.getInstance().setChartPeriod(period);
        updatePeriodButtons();
        // Without a pair there is nothing to load; the stored period applies when
        // coinDataAvailable arrives.
        if (isPairChosen()) {
            showLayout(loadingLayout);
            loadRates();
        }
    }

    private void updatePeriodButtons() {
        for (ChartPeriod period : ChartPeriod.values()) {
            findViewById(period.getBtnId()).setSelected(period == chartPeriod);
        }
    }

    // rates

    private void loadRates() {
        // Drops any pending reload, so a manual or period-triggered load is not followed by an
        // extra scheduled one. onLoadFinished posts the next one.
        handler.removeCallbacks(updateTask);
        Bundle args = new Bundle();
        args.putString("coin", coinKey);
        args.putString("exchange", exchangeKey);
        args.putString("currency", currencyKey);
        // The period travels as its enum ordinal, so RatesLoader has to map it back through the
        // same ChartPeriod order.
        args.putInt(RatesLoader.CHART_PERIOD_KEY, chartPeriod.ordinal());
        // restartLoader replaces a running load that has old arguments, so a result for the
        // previous pair or period is not delivered here.
        LoaderManager.getInstance(this).restartLoader(RATES_LOADER_ID, args, this);
    }

    @Override
    public Loader<RatesInfo> onCreateLoader(int id, Bundle args) {
        // Serves only RATES_LOADER_ID; the live-feed loader has its own callbacks in
        // exchangeLiveCallbacks.
        return new RatesLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<RatesInfo> loader, RatesInfo ratesInfo) {
        // The next update is due one update-rate interval after each load, while the screen shows.
        handler.removeCallbacks(updateTask);
        // A result arriving while the screen is not resumed schedules nothing; onResume loads
        // again instead.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            handler.postDelayed(updateTask, AppStore.getInstance().getUpdateRates().getIntervalInMillis());
        }
        // Null marks a failed load: the error view shows, and the reload scheduled above still
        // retries after one interval.
        if (ratesInfo == null) {
            AnalyticsTracker.trackDataLoadError(coinKey, exchangeKey, currencyKey);
            showLayout(errorLayout);
            return;
        }
        showLayout(ratesLayout);
        lastPriceText.setText(formatPrice(ratesInfo.getLast()));
        // Combines the formatted absolute change with the percentage in parentheses followed by a
        // percent sign.
        changeText.setText(ratesInfo.getFormattedChange() + " (" + Utils.formatChangePercent(ratesInfo.getChangePercent()) + "%)");
        // Only a negative change is red; zero shows as green.
        changeText.setTextColor(ContextCompat.getColor(this, ratesInfo.getChange() < 0 ? R.color.red : R.color.green));
        highText.setText(getString(R.string.graph_high, Utils.formatValue(ratesInfo.getHigh()).getResult()));
        lowText.setText(getString(R.string.graph_low, Utils.formatValue(ratesInfo.getLow()).getResult()));

        TimeSeries prices = ratesInfo.getChartLastEntities();
        // There is no chart data when the loader reports too few points or the series is empty.
        // The price chart is still drawn with whatever points exist.
        boolean noData = !ratesInfo.isDataEnough() || prices.getItemCount() == 0;
        noChartDataText.setVisibility(noData ? View.VISIBLE : View.GONE);
        if (noData) {
            AnalyticsTracker.trackChartNoData(chartPeriod.getTerm(), coinKey, exchangeKey);
        }
        priceChart.show("line", prices);

        ShowVolumeChart showVolumeChart = AppStore.getInstance().getShowVolumeChart();
        // The volume chart never shows without chart data. ALWAYS_SHOW shows it then,
        // SHOW_NOT_EMPTY shows it only when volume has entries, and any other setting hides it.
        boolean volumeVisible = !noData && (showVolumeChart == ShowVolumeChart.ALWAYS_SHOW
                || (showVolumeChart == ShowVolumeChart.SHOW_NOT_EMPTY && !ratesInfo.isVolumeEmpty()));
        // Reported when visibility first becomes known or flips, not on every reload.
        if (volumeChartVisible == null || volumeChartVisible != volumeVisible) {
            AnalyticsTracker.trackVolumeChartVisible(volumeVisible, showVolumeChart.name());
            volumeChartVisible = volumeVisible;
        }
        // The volume chart takes its size setting's share of the chart area.
        int percent = AppStore.getInstance().getVolumeChartSize().getPercent();
        ((LinearLayout.LayoutParams) priceChart.webView.getLayoutParams()).weight = 100 - percent;
        ((LinearLayout.LayoutParams) volumeChart.webView.getLayoutParams()).weight = percent;
        // For a size setting of 30, the price chart weighs 70 and the volume chart 30. When hidden
        // as GONE, the volume chart takes no space, so the price chart fills the area.
        volumeChart.webView.setVisibility(volumeVisible ? View.VISIBLE : View.GONE);
        if (volumeVisible) {
            volumeChart.show("bar", ratesInfo.getChartMarketEntities());
        }
    }

    @Override
    public void onLoaderReset(Loader<RatesInfo> loader) {
    }

    private String formatPrice(double price) {
        // Locale.ROOT keeps the upper-casing independent of the device language.
        return Utils.formatValue(price).getResult() + " " + currencyKey.toUpperCase(Locale.ROOT);
    }

    private void showLayout(View shown) {
        // The rates layout goes INVISIBLE rather than GONE, so it keeps its space while loading or
        // error is shown; those two collapse.
        ratesLayout.setVisibility(shown == ratesLayout ? View.VISIBLE : View.INVISIBLE);
        loadingLayout.setVisibility(shown == loadingLayout ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(shown == errorLayout ? View.VISIBLE : View.GONE);
    }

    // live price update

    private void checkLiveWebSocket() {
        // Any open feed is closed first, so switching pairs never leaves the old feed running.
        // With live updates disallowed, it stays closed.
        webSocketClose();
        if (!AppStore.getInstance().isLivePriceUpdateAllow()) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("exchange", exchangeKey);
        // Only the exchange is sent; the result is matched against the exchange current at
        // delivery, since the user may have switched meanwhile.
        LoaderManager.getInstance(this).restartLoader(EXCHANGE_LIVE_LOADER_ID, args, exchangeLiveCallbacks);
    }

    private final LoaderManager.LoaderCallbacks<ExchangeLive> exchangeLiveCallbacks = new LoaderManager.LoaderCallbacks<ExchangeLive>() {
        @Override
        public Loader<ExchangeLive> onCreateLoader(int id, Bundle args) {
            return new ExchangeLiveLoader(GraphActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<ExchangeLive> loader, ExchangeLive exchangeLive) {
            // Only a feed for the exchange still chosen is opened, and only while the screen shows.
            if (exchangeLive != null && exchangeLive.getLive() && exchangeLive.getExchangeKey().equals(exchangeKey)
                    && coinRatesAsyncTask == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                Bundle args = new Bundle();
                args.putString("coin", coinKey);
                args.putString("exchange", exchangeKey);
                args.putString("currency", currencyKey);
                // The activity is the listener: trades arrive in setCoinRates and connection state
                // in reachability.
                coinRatesAsyncTask = new CoinRatesAsyncTask(args, GraphActivity.this);
                coinRatesAsyncTask.execute();
            }
        }

        @Override
        public void onLoaderReset(Loader<ExchangeLive> loader) {
        }
    };

    @Override
    public void setCoinRates(LiveTransactions liveTransactions) {
        List<LiveTransaction> trades = liveTransactions.getLiveTransactionList();
        // An empty batch neither changes the price nor counts as a connection.
        if (trades.isEmpty()) {
            return;
        }
        if (!webSocketConnected) {
            webSocketConnected = true;
            AnalyticsTracker.trackWebSocketConnected(exchangeKey, coinKey);
        }
        // The last trade in the batch sets the shown price; for trades at 100, 101 and 102 it
        // shows 102 with the currency.
        lastPriceText.setText(formatPrice(trades.get(trades.size() - 1).getPrice()));
    }

    @Override
    public void reachability(boolean status) {
        // After reachability is lost, the next non-empty batch tracks a new connection.
        webSocketConnected = status;
    }

    private void webSocketClose() {
        webSocketConnected = false;
        if (coinRatesAsyncTask != null) {
            // Clearing the reference lets the next checkLiveWebSocket pass the null check and
            // start a fresh task.
            coinRatesAsyncTask.cancel(true);
            coinRatesAsyncTask = null;
        }
    }

    // billing: once it is known whether the user is subscribed, the drawer and ads follow it

    private final BillingManager.BillingUpdatesListener billingListener = new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
            // Purchases are queried only once the client reports setup finished.
            billingManager.queryPurchases();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Purchase subscription = null;
            // Only PURCHASED entries count. If several do, the last one in the list is kept, and
            // with none the holder gets null.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    subscription = purchase;
                }
            }
            BillingResultHolder.getInstance().setPurchase(subscription);
            // Menu and ad views are touched on the UI thread, whatever thread delivered the
            // purchases.
            runOnUiThread(() -> {
                updateAdMenu();
                AdManager.getInstance().onBillingReady(GraphActivity.this);
            });
        }

        @Override
        public void onAcknowledgeResult(BillingResult billingResult) {
        }

        @Override
        public void onBillingError() {
        }
    };

    /**
     * A WebView showing the app's chart page, which draws the points handed to its createChart
     * function; a chart asked for before the page has loaded is drawn once it has.
     */
    private static class ChartView {
        private final WebView webView;
        /**
         * Set by onPageFinished; until then show only stores its script.
         */
        private boolean ready;
        /**
         * Holds only the latest request, so a newer chart replaces one still waiting for the page.
         */
        private String pendingScript;

        ChartView(WebView webView) {
            this.webView = webView;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setBackgroundColor(Color.BLACK);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Marked ready before the queued script runs, so any later show call evaluates
                    // directly.
                    ready = true;
                    if (pendingScript != null) {
                        view.evaluateJavascript(pendingScript, null);
                        pendingScript = null;
                    }
                }
            });
            webView.loadUrl("file:///android_asset/tradingview_chart.html");
        }

        void show(String type, TimeSeries series) {
            // Each point becomes an object with the x value cast to long as time and y as value;
            // for example, (1000.0, 5.5) gives time 1000 and value 5.5.
            JSONArray points = new JSONArray();
            try {
                for (int i = 0; i < series.getItemCount(); i++) {
                    points.put(new JSONObject().put("time", (long) series.getX(i)).put("value", series.getY(i)));
                }
            } catch (JSONException e) {
                // On a JSON error, such as a non-finite value, this call draws nothing and the
                // chart keeps what it had.
                return;
            }
            // Backslashes are doubled before quotes are escaped, so the JSON text survives inside
            // the single-quoted JavaScript string. The reverse order would double the backslashes
            // just added for the quotes.
            String script = "createChart('" + type + "', '" + points.toString().replace("\\", "\\\\").replace("'", "\\'") + "')";
            if (ready) {
                webView.evaluateJavascript(script, null);
            } else {
                pendingScript = script;
            }
        }
    }
}
