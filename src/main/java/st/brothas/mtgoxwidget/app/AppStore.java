/*
 * Holds the app's settings in the "widget-app-store" preferences file through a single instance
 * that must be created with initialise. Enum settings are stored as ordinals. Portfolio and
 * currency/exchange keys are namespaced by a caller-given postfix or prefix. Saved wallet
 * addresses are kept as one JSON array string. The static methods at the end use the default
 * shared preferences file instead and need no instance.
 */
package st.brothas.mtgoxwidget.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.app.entity.Address;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.entity.LivePriceUpdate;
import st.brothas.mtgoxwidget.app.entity.ShowVolumeChart;
import st.brothas.mtgoxwidget.app.entity.UpdateRates;
import st.brothas.mtgoxwidget.app.entity.VolumeChartSize;

public class AppStore  {

    private static final String STORE_KEY = "widget-app-store";
    private static final String UPDATE_RATES = "update_rates";

    private static final String APP_UID = "app_uid";

    private static final String PORTFOLIO_DEF_EXCHANGE = "def_exchange";
    private static final String PORTFOLIO_DEF_CURRENCY = "def_currency";

    private static final String NEWS_SORT = "news_sort";

    private static final String CHART_PERIOD = "chart_period";

    private static final String CRYPTO_CURR_SORT = "crypto_curr_sort";

    private static final String SHOW_VOLUME_CHART = "show_volume_chart";

    private static final String VOLUME_CHART_SIZE = "volume_chart_size";

    private static final String MD5 = "md5";

    private static final String AD_JSON = "ad_json";

    private static final String LIVE_PRICE_UPDATE_MODE = "live_price_update_mode";

    private static final String OPEN_COUNT = "open_count";

    private static final String COIN_KEY = "coin_key";

    private static final String EXCHANGE_KEY = "exchange_key";

    private static final String CURRENCY_KEY = "currency_key";

    private static final String ADDRESSES = "addresses";

    /**
     * Opened once in the constructor; all the private helpers below read and write through it.
     */
    private SharedPreferences appSharedPreference;

    private AppStore(Context context) {
        appSharedPreference = context.getSharedPreferences(STORE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Null until initialise runs, so getInstance returns null before that.
     */
    private static AppStore instance ;

    /**
     * Called from BitcoinTickerApplication.onCreate. Calling it again replaces the instance, but
     * the new one opens the same preferences file.
     */
    public static void initialise(Context context) {
        instance = new AppStore(context);
    }

    public static AppStore getInstance() {
        return instance;
    }

    // preference getters/setters

    public ChartPeriod getChartPeriod() {
        // Enums are stored by ordinal. Reordering or inserting constants in ChartPeriod changes
        // which period an already stored number maps to. The same applies to the other enum
        // settings below.
        int val = getInt(CHART_PERIOD, ChartPeriod.DAY.ordinal());
        return ChartPeriod.getFromOrdinal(val);
    }

    public void setChartPeriod(ChartPeriod period) {
        putInt(CHART_PERIOD, period.ordinal());
    }

    public String getAppUID() {
        return getString(APP_UID, null);
    }

    public void setAppUid(String uid) {
        putString(APP_UID, uid);
    }

    public ShowVolumeChart getShowVolumeChart() {
        int val = getInt(SHOW_VOLUME_CHART, ShowVolumeChart.SHOW_NOT_EMPTY.ordinal());
        return ShowVolumeChart.getFromOrdinal(val);
    }

    public void setShowVolumeChart(ShowVolumeChart showVolumeChart) {
        putInt(SHOW_VOLUME_CHART, showVolumeChart.ordinal());
    }

    public VolumeChartSize getVolumeChartSize() {
        int val = getInt(VOLUME_CHART_SIZE, VolumeChartSize.MEDIUM.ordinal());
        return VolumeChartSize.getFromOrdinal(val);
    }

    public void setVolumeChartSize(VolumeChartSize volumeChartSize) {
        putInt(VOLUME_CHART_SIZE, volumeChartSize.ordinal());
    }

    public UpdateRates getUpdateRates() {
        int val = getInt(UPDATE_RATES, UpdateRates.ONE_MIN.ordinal());
        return UpdateRates.getFromOrdinal(val);
    }

    public void setUpdateRates(UpdateRates updateRates) {
        putInt(UPDATE_RATES, updateRates.ordinal());
    }

    public LivePriceUpdate getLivePriceUpdate() {
        int val = getInt(LIVE_PRICE_UPDATE_MODE, LivePriceUpdate.ENABLED.ordinal());
        return LivePriceUpdate.getFromOrdinal(val);
    }

    public void setLivePriceUpdate(LivePriceUpdate livePriceUpdate) {
        putInt(LIVE_PRICE_UPDATE_MODE, livePriceUpdate.ordinal());
    }

    public boolean isLivePriceUpdateAllow() {
        return getLivePriceUpdate() == LivePriceUpdate.ENABLED;
    }

    public int getOpenCount() {
        return getInt(OPEN_COUNT,  0);
    }

    /**
     * Read, then write the value plus one: a stored 3 becomes 4, and the first call stores 1.
     */
    public void incOpenCount() {
        int val = getOpenCount();
        putInt(OPEN_COUNT, ++val);
    }

    /**
     * The postfix makes each key distinct. For example, postfix "_7" reads "def_exchange_7".
     * Returns null when nothing is saved under that key.
     */
    public String getPortfolioDefExchange(String postfix) {
        return getString(PORTFOLIO_DEF_EXCHANGE + postfix, null);
    }

    public void setPortfolioDefExchange(String postfix,String exchangeKey) {
        putString(PORTFOLIO_DEF_EXCHANGE + postfix, exchangeKey);
    }

    public String getPortfolioDefCurrency(String postfix) {
        return getString(PORTFOLIO_DEF_CURRENCY + postfix, null);
    }

    public void setPortfolioDefCurrency(String postfix, String currencyKey) {
        putString(PORTFOLIO_DEF_CURRENCY + postfix, currencyKey);
    }

    public int getCryptoCurrenciesSort() {
        return getInt(CRYPTO_CURR_SORT, 2);
    }

    public void setCryptoCurrenciesSort(int sort) {
        putInt(CRYPTO_CURR_SORT, sort);
    }

    public int getNewsSort() {
        return getInt(NEWS_SORT, 0);
    }

    public void setNewsSort(int sort) {
        putInt(NEWS_SORT, sort);
    }

    public void setMd5(String md5) {
        putString(MD5, md5);
    }

    public String getMd5() {
        return getString(MD5, null);
    }

    public String getAds() {
        return getString(AD_JSON, null);
    }

    public void saveAds(String json) {
        putString(AD_JSON, json);
    }

    /**
     * Here the prefix goes in front: prefix "w5_" reads "w5_currency_key". The coin key below has
     * no prefix and is shared by all callers.
     */
    public String getCurrencyKey(String prefix) {
        return getString(prefix + CURRENCY_KEY, null);
    }

    public void setCurrencyKey(String prefix, String currencyKey) {
        putString(prefix + CURRENCY_KEY, currencyKey);
    }

    public String getExchangeKey(String prefix) {
        return getString(prefix + EXCHANGE_KEY, null);
    }

    public void setExchangeKey(String prefix, String exchangeKey) {
        putString( prefix + EXCHANGE_KEY, exchangeKey);
    }

    public String getCoinKey() {
        return getString(COIN_KEY, null);
    }

    public void setCoinKey(String coinKey) {
        putString(COIN_KEY, coinKey);
    }

    /**
     * The saved addresses as a JSON array of Address.toJSON objects, or null before the first one.
     */
    public String getAddressArray() {
        return getString(ADDRESSES, null);
    }

    /**
     * Parses the whole stored array (empty if unset), appends, and writes the whole array back.
     * Duplicates are not checked. A stored value that is not a JSON array throws JSONException.
     */
    public void addAddress(JSONObject address) throws JSONException {
        JSONArray addresses = new JSONArray(getString(ADDRESSES, "[]"));
        addresses.put(address);
        putString(ADDRESSES, addresses.toString());
    }

    /**
     * Rebuilds the array, keeping only the entries whose parsed address differs, so every entry
     * with an equal address is dropped. When nothing was stored yet, this still writes "[]", so
     * getAddressArray afterwards returns "[]" instead of null.
     */
    public void removeAddress(String address) throws JSONException {
        JSONArray addresses = new JSONArray(getString(ADDRESSES, "[]"));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < addresses.length(); i++) {
            if (!address.equals(Address.fromJSON(addresses.getJSONObject(i)).getAddress())) {
                kept.put(addresses.getJSONObject(i));
            }
        }
        putString(ADDRESSES, kept.toString());
    }

    //pref private methods

    private String getString(String key, String defVal) {
        return appSharedPreference.getString(key, defVal);
    }

    private void putString(String key, String val) {
        appSharedPreference.edit().putString(key, val).apply();
    }

    private int getInt(String key, int defVal) {
        return appSharedPreference.getInt(key, defVal);
    }

    private void putInt(String key, int val) {
        appSharedPreference.edit().putInt(key, val).apply();
    }

    private boolean getBoolean(String key, boolean defVal) {
        return appSharedPreference.getBoolean(key, defVal);
    }

    private void putBoolean(String key, boolean val) {
        appSharedPreference.edit().putBoolean(key, val).apply();
    }

    /**
     * The ad click count, currency and sort live in the default shared preferences file, not in
     * widget-app-store. These static methods therefore work before initialise.
     */
    public static void setClickCountForAd(Context context, int count) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences
                .edit()
                .putInt("clickCount", count)
                .apply();
    }

    public static int getClickCountForAd(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPreferences.getInt("clickCount", 0);
    }

    /**
     * Read, then write: a count of 2 becomes 3.
     */
    public static void incrementClickCountForAd(Context context) {
        int clickCountForAd = getClickCountForAd(context);
        setClickCountForAd(context, clickCountForAd + 1);
    }

    public static void setCurrency(Context context, String curr) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultSharedPreferences
                .edit()
                .putString("currency", curr)
                .apply();
    }

    public static String getCurrency(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "usd" until a currency is set.
        return defaultSharedPreferences.getString("currency", "usd");
    }

    public static void setSort(Context context, String sort) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultSharedPreferences
                .edit()
                .putString(SORT, sort)
                .apply();
    }

    public static String getSort(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "alphabetical" until a sort is set.
        return defaultSharedPreferences.getString(SORT, "alphabetical");
    }

    private static final String SORT = "Sort";

    private static final String DO_NOT_ASK_REVIEW = "do_not_ask_review";

    private static final String FEEDBACK_REMIND_LATER_COUNT = "feedback_remind_later_count";

    private static final String FEEDBACK_DISMISSED = "feedback_dismissed";

    private static final String PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";

    /**
     * The feedback and policy flags are only ever set to true; nothing here resets them.
     */
    public boolean isFeedbackDismissed() {
        return getBoolean(FEEDBACK_DISMISSED, false);
    }

    public void setFeedbackDismissed() {
        putBoolean(FEEDBACK_DISMISSED, true);
    }

    public int getFeedbackRemindLaterCount() {
        return getInt(FEEDBACK_REMIND_LATER_COUNT, 0);
    }

    /**
     * A stored 0 becomes 1. The count only grows.
     */
    public void incFeedbackRemindLaterCount() {
        int count = getFeedbackRemindLaterCount();
        putInt(FEEDBACK_REMIND_LATER_COUNT, ++count);
    }

    public boolean isPolicyAccepted() {
        return getBoolean(PRIVACY_POLICY_ACCEPTED, false);
    }

    public void setPolicyAccepted() {
        putBoolean(PRIVACY_POLICY_ACCEPTED, true);
    }

}
