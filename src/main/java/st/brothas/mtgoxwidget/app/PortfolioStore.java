/*
 * Remembers the coin key last chosen for the portfolio, in the "portfolio-store" preferences file,
 * and returns an empty string until one is set.
 */
package st.brothas.mtgoxwidget.app;

import android.content.Context;

import st.brothas.mtgoxwidget.AbstractStore;

public class PortfolioStore extends AbstractStore {

    private static final String STORE_KEY = "portfolio-store";

    private static final String COIN_KEY = "coin_key";

    public static String getCoinKey(Context context) {
        return getString(context, STORE_KEY, COIN_KEY, "");
    }

    public static void setCoinKey(Context context, String key) {
        putString(context,  STORE_KEY, COIN_KEY, key);
    }

}
