/*
 * Read-only view of one currency and the list of exchange strings given for it.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.entity;

import java.util.List;

public interface CoinCurrency {
    String currency();

    List<String> exchanges();
}
