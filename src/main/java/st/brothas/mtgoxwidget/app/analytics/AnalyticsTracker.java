/*
 * Sends Firebase Analytics events through static helpers, each of which fills a Bundle with fixed
 * parameter keys and logs one named event. Every send passes through logEvent, which drops the
 * event when the Remote Config flag analytics_enabled is false. init registers the defaults
 * (analytics on, feedback dialog off), sets a one-hour minimum fetch interval, starts
 * fetchAndActivate and then marks the class initialized. Before init, both switches return
 * hard-coded answers matching those defaults and do not read Remote Config. The FirebaseAnalytics
 * instance comes from the application object on every send.
 */
package st.brothas.mtgoxwidget.app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;

/**
 * Centralized analytics tracking.
 * Uses Firebase Analytics directly.
 * Firebase Remote Config controls the global analytics on/off switch and feedback dialog visibility.
 */
public class AnalyticsTracker {

    // Remote Config parameter controlling analytics on/off
    private static final String REMOTE_CONFIG_KEY = "analytics_enabled";
    // Remote Config parameter controlling feedback dialog visibility
    private static final String REMOTE_CONFIG_FEEDBACK_KEY = "feedback_dialog_enabled";

    /**
     * Gates the Remote Config reads in isEnabled and isFeedbackDialogEnabled; until init sets it,
     * those methods return true and false without touching Remote Config.
     */
    private static boolean initialized = false;

    public static void init() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        Map<String, Object> defaults = new HashMap<>();
        // These defaults apply when no fetched value has been activated yet, keeping analytics on
        // and the feedback dialog hidden.
        defaults.put(REMOTE_CONFIG_KEY, true);
        defaults.put(REMOTE_CONFIG_FEEDBACK_KEY, false);
        remoteConfig.setDefaultsAsync(defaults);

        // With a 3600-second interval, fetchAndActivate uses cached values instead of asking the
        // backend again if the last fetch was under an hour ago.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600) // 1 hour
            .build();
        remoteConfig.setConfigSettingsAsync(settings);

        // The returned task is not awaited; getBoolean keeps returning earlier activated values or
        // the defaults until activation completes.
        remoteConfig.fetchAndActivate();

        // The flag is set right after the asynchronous calls start, not when they finish.
        initialized = true;
    }

    /**
     * Read on every event, so a newly activated remote value takes effect from the next logEvent
     * call on.
     */
    private static boolean isEnabled() {
        if (!initialized) { return true; }
        return FirebaseRemoteConfig.getInstance().getBoolean(REMOTE_CONFIG_KEY);
    }

    /**
     * False before init, so the dialog stays hidden until Remote Config has been set up and then
     * turned on.
     */
    public static boolean isFeedbackDialogEnabled() {
        if (!initialized) { return false; }
        return FirebaseRemoteConfig.getInstance().getBoolean(REMOTE_CONFIG_FEEDBACK_KEY);
    }

    // Event names
    public static final String EVENT_COIN_CHANGED = "coin_changed";
    /**
     * These strings are the event names Firebase records, so editing a value logs that event under
     * a new name.
     */
    public static final String EVENT_EXCHANGE_CHANGED = "exchange_changed";
    public static final String EVENT_CURRENCY_CHANGED = "currency_changed";
    public static final String EVENT_SELECTOR_OPENED = "selector_opened";
    public static final String EVENT_SELECTOR_SEARCH_USED = "selector_search_used";
    public static final String EVENT_FAVORITE_TOGGLED = "favorite_toggled";
    public static final String EVENT_CHART_PERIOD_CHANGED = "chart_period_changed";
    public static final String EVENT_CHART_PERIOD_ON_OPEN = "chart_period_on_open";
    public static final String EVENT_CHART_NO_DATA = "chart_no_data_shown";
    public static final String EVENT_VOLUME_CHART_VISIBLE = "volume_chart_visible";
    public static final String EVENT_MANUAL_REFRESH = "manual_refresh";
    public static final String EVENT_DATA_LOAD_ERROR = "data_load_error";
    public static final String EVENT_WEBSOCKET_CONNECTED = "websocket_connected";
    public static final String EVENT_GRAPH_SESSION_START = "graph_session_start";
    public static final String EVENT_GRAPH_SESSION_END = "graph_session_end";
    public static final String EVENT_NAVIGATION_TO_FEATURE = "navigation_to_feature";
    public static final String EVENT_OPENED_FROM_WIDGET = "opened_from_widget";
    public static final String EVENT_FEEDBACK_DIALOG_SHOWN = "feedback_dialog_shown";
    public static final String EVENT_FEEDBACK_DIALOG_ACTION = "feedback_dialog_action";
    public static final String EVENT_INTERSTITIAL_AD_SHOWN = "interstitial_ad_shown";

    // Parameter names
    public static final String PARAM_COIN_KEY = "coin_key";
    /**
     * Several keys are shared by more than one event; coin_key, for example, is sent with coin,
     * exchange, currency, chart, refresh, error, websocket, session, widget and ad events.
     */
    public static final String PARAM_PREVIOUS_COIN = "previous_coin";
    public static final String PARAM_EXCHANGE_KEY = "exchange_key";
    public static final String PARAM_PREVIOUS_EXCHANGE = "previous_exchange";
    public static final String PARAM_CURRENCY_KEY = "currency_key";
    public static final String PARAM_PREVIOUS_CURRENCY = "previous_currency";
    public static final String PARAM_SELECTOR_TYPE = "selector_type";
    public static final String PARAM_ENTITY_KEY = "entity_key";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_QUERY_LENGTH = "query_length";
    public static final String PARAM_PERIOD = "period";
    public static final String PARAM_PREVIOUS_PERIOD = "previous_period";
    public static final String PARAM_VISIBLE = "visible";
    public static final String PARAM_REASON = "reason";
    public static final String PARAM_DURATION_SECONDS = "duration_seconds";
    public static final String PARAM_COINS_VIEWED = "coins_viewed_count";
    public static final String PARAM_EXCHANGES_VIEWED = "exchanges_viewed_count";
    public static final String PARAM_PERIOD_CHANGES = "period_changes_count";
    public static final String PARAM_DESTINATION = "destination";
    public static final String PARAM_WIDGET_TYPE = "widget_type";
    public static final String PARAM_SOURCE = "source";

    /**
     * The instance is not cached here; each call asks the application singleton again.
     */
    private static FirebaseAnalytics getAnalytics() {
        return BitcoinTickerApplication.getInstance().getAnalytics();
    }

    /**
     * Every track method ends here, so when the remote switch is off the Bundle is still built but
     * nothing is sent.
     */
    private static void logEvent(String event, Bundle params) {
        if (!isEnabled()) { return; }
        getAnalytics().logEvent(event, params);
    }

    // --- Click tracking ---

    public static void trackCoinChanged(String newCoin, String previousCoin) {
        // Sends the new and previous coin keys together, so one event describes the whole switch.
        Bundle params = new Bundle();
        params.putString(PARAM_COIN_KEY, newCoin);
        params.putString(PARAM_PREVIOUS_COIN, previousCoin);
        logEvent(EVENT_COIN_CHANGED, params);
    }

    /**
     * Also attaches the current coin under coin_key, so exchange changes can be grouped by coin.
     */
    public static void trackExchangeChanged(String newExchange, String previousExchange, String currentCoin) {
        Bundle params = new Bundle();
        params.putString(PARAM_EXCHANGE_KEY, newExchange);
        params.putString(PARAM_PREVIOUS_EXCHANGE, previousExchange);
        params.putString(PARAM_COIN_KEY, currentCoin);
        logEvent(EVENT_EXCHANGE_CHANGED, params);
    }

    /**
     * Like trackExchangeChanged, pairs the new and previous currency with the current coin.
     */
    public static void trackCurrencyChanged(String newCurrency, String previousCurrency, String currentCoin) {
        Bundle params = new Bundle();
        params.putString(PARAM_CURRENCY_KEY, newCurrency);
        params.putString(PARAM_PREVIOUS_CURRENCY, previousCurrency);
        params.putString(PARAM_COIN_KEY, currentCoin);
        logEvent(EVENT_CURRENCY_CHANGED, params);
    }

    public static void trackSelectorOpened(String selectorType) {
        Bundle params = new Bundle();
        params.putString(PARAM_SELECTOR_TYPE, selectorType);
        logEvent(EVENT_SELECTOR_OPENED, params);
    }

    /**
     * Only the length of the query is recorded, as an int, not its text.
     */
    public static void trackSelectorSearchUsed(String selectorType, int queryLength) {
        Bundle params = new Bundle();
        params.putString(PARAM_SELECTOR_TYPE, selectorType);
        params.putInt(PARAM_QUERY_LENGTH, queryLength);
        logEvent(EVENT_SELECTOR_SEARCH_USED, params);
    }

    /**
     * selectorType, entityKey and action are passed through unchanged.
     */
    public static void trackFavoriteToggled(String selectorType, String entityKey, String action) {
        Bundle params = new Bundle();
        params.putString(PARAM_SELECTOR_TYPE, selectorType);
        params.putString(PARAM_ENTITY_KEY, entityKey);
        params.putString(PARAM_ACTION, action);
        logEvent(EVENT_FAVORITE_TOGGLED, params);
    }

    // --- Chart tracking ---

    public static void trackChartPeriodChanged(String newPeriod, String previousPeriod) {
        // Records both ends of a period change; trackChartPeriodOnOpen below records the period
        // shown on opening instead.
        Bundle params = new Bundle();
        params.putString(PARAM_PERIOD, newPeriod);
        params.putString(PARAM_PREVIOUS_PERIOD, previousPeriod);
        logEvent(EVENT_CHART_PERIOD_CHANGED, params);
    }

    public static void trackChartPeriodOnOpen(String period) {
        Bundle params = new Bundle();
        params.putString(PARAM_PERIOD, period);
        logEvent(EVENT_CHART_PERIOD_ON_OPEN, params);
    }

    /**
     * Carries period, coin and exchange so empty charts can be traced to a specific combination.
     */
    public static void trackChartNoData(String period, String coin, String exchange) {
        Bundle params = new Bundle();
        params.putString(PARAM_PERIOD, period);
        params.putString(PARAM_COIN_KEY, coin);
        params.putString(PARAM_EXCHANGE_KEY, exchange);
        logEvent(EVENT_CHART_NO_DATA, params);
    }

    /**
     * The flag goes in as a boolean value, not a string, beside a free-text reason.
     */
    public static void trackVolumeChartVisible(boolean visible, String reason) {
        Bundle params = new Bundle();
        params.putBoolean(PARAM_VISIBLE, visible);
        params.putString(PARAM_REASON, reason);
        logEvent(EVENT_VOLUME_CHART_VISIBLE, params);
    }

    /**
     * Sends the coin and exchange being viewed when the refresh was made.
     */
    public static void trackManualRefresh(String coin, String exchange) {
        Bundle params = new Bundle();
        params.putString(PARAM_COIN_KEY, coin);
        params.putString(PARAM_EXCHANGE_KEY, exchange);
        logEvent(EVENT_MANUAL_REFRESH, params);
    }

    /**
     * Sends the coin, exchange and currency under their usual keys, so load errors can be grouped
     * by each of them.
     */
    public static void trackDataLoadError(String coin, String exchange, String currency) {
        Bundle params = new Bundle();
        params.putString(PARAM_COIN_KEY, coin);
        params.putString(PARAM_EXCHANGE_KEY, exchange);
        params.putString(PARAM_CURRENCY_KEY, currency);
        logEvent(EVENT_DATA_LOAD_ERROR, params);
    }

    /**
     * Sends the exchange and coin the websocket connected for.
     */
    public static void trackWebSocketConnected(String exchange, String coin) {
        Bundle params = new Bundle();
        params.putString(PARAM_EXCHANGE_KEY, exchange);
        params.putString(PARAM_COIN_KEY, coin);
        logEvent(EVENT_WEBSOCKET_CONNECTED, params);
    }

    // --- Behavior tracking ---

    public static void trackGraphSessionStart(String source, String coin) {
        // Starts a graph session record with its source and coin; the end event below carries the
        // totals.
        Bundle params = new Bundle();
        params.putString(PARAM_SOURCE, source);
        params.putString(PARAM_COIN_KEY, coin);
        logEvent(EVENT_GRAPH_SESSION_START, params);
    }

    /**
     * Duration goes in as a long and the counts as ints, all computed by the caller.
     */
    public static void trackGraphSessionEnd(long durationSeconds, int coinsViewed, int exchangesViewed, int periodChanges) {
        Bundle params = new Bundle();
        params.putLong(PARAM_DURATION_SECONDS, durationSeconds);
        params.putInt(PARAM_COINS_VIEWED, coinsViewed);
        params.putInt(PARAM_EXCHANGES_VIEWED, exchangesViewed);
        params.putInt(PARAM_PERIOD_CHANGES, periodChanges);
        logEvent(EVENT_GRAPH_SESSION_END, params);
    }

    /**
     * Only the destination string is sent.
     */
    public static void trackNavigationToFeature(String destination) {
        Bundle params = new Bundle();
        params.putString(PARAM_DESTINATION, destination);
        logEvent(EVENT_NAVIGATION_TO_FEATURE, params);
    }

    /**
     * Sends the widget type together with the coin it was showing.
     */
    public static void trackOpenedFromWidget(String widgetType, String coin) {
        Bundle params = new Bundle();
        params.putString(PARAM_WIDGET_TYPE, widgetType);
        params.putString(PARAM_COIN_KEY, coin);
        logEvent(EVENT_OPENED_FROM_WIDGET, params);
    }

    // --- Feedback dialog tracking ---

    public static void trackFeedbackDialogShown() {
        // Sent with an empty Bundle, since the event has no parameters.
        logEvent(EVENT_FEEDBACK_DIALOG_SHOWN, new Bundle());
    }

    /**
     * The action string is passed through unchanged under the shared action key.
     */
    public static void trackFeedbackDialogAction(String action) {
        Bundle params = new Bundle();
        params.putString(PARAM_ACTION, action);
        logEvent(EVENT_FEEDBACK_DIALOG_ACTION, params);
    }

    // --- Interstitial ad tracking ---

    public static void trackInterstitialAdShown(String coinKey) {
        // AdManager.tryShowAd calls this with AppStore's current coin key just before show, so it
        // records an attempt even if the ad then fails to display.
        Bundle params = new Bundle();
        params.putString(PARAM_COIN_KEY, coinKey);
        logEvent(EVENT_INTERSTITIAL_AD_SHOWN, params);
    }
}
