/*
 * Shared string keys for Bundle and Intent extras, so that the side that puts a value and the side
 * that reads it use the same name.
 */
package st.brothas.mtgoxwidget.app.ui;

public class UiConstants {

    public static final String WIDGET_ID_KEY = "widget_id";
    public static final String WIDGET_TYPE_KEY = "widget_type";

    /**
     * CoinRatesAsyncTask reads its coin, currency and exchange arguments under these keys.
     */
    public static final String COIN_KEY = "coin";
    public static final String FROM_ALERT_KEY = "from_alert";
    public static final String CURRENCY_KEY = "currency";
    public static final String EXCHANGE_KEY = "exchange";

    public static final String ALL_COIN_KEY = "all_coin_key";
    public static final String SEARCH = "search";
}
