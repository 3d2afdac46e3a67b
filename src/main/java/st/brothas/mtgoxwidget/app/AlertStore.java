/*
 * Remembers the coin, exchange and currency keys last chosen for alerts, in the "alert-store"
 * preferences file. Each getter returns an empty string until a value is set.
 */
package st.brothas.mtgoxwidget.app;

import android.content.Context;

import st.brothas.mtgoxwidget.AbstractStore;

public class AlertStore extends AbstractStore {

    private static final String STORE_KEY = "alert-store";

    private static final String COIN_KEY = "coin_key";
    private static final String EXCHANGE_KEY = "exchange_key";
    private static final String CURRENCY_KEY = "currency_key";

    public static String getCoinKey(Context context) {
        return getString(context, STORE_KEY, COIN_KEY, "");
    }

    public static String getExchangeKey(Context context) {
        return getString(context, STORE_KEY, EXCHANGE_KEY, "");
    }

    public static String getCurrencyKey(Context context) {
        return getString(context, STORE_KEY, CURRENCY_KEY, "");
    }


    /**
     * A null key removes the entry, and the getter then returns "" again.
     */
    public static void setCoinKey(Context context, String key) {
        putString(context, STORE_KEY, COIN_KEY, key);
    }

    public static void setExchangeKey(Context context, String key) {
        putString(context,  STORE_KEY, EXCHANGE_KEY, key);
    }

    public static void setCurrencyKey(Context context, String key) {
        putString(context, STORE_KEY, CURRENCY_KEY, key);
    }

}
