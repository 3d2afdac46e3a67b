/*
 * One coin-tree entry: a coin together with its exchange and currency lists.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.entity;

import java.util.List;

public interface CoinDataEntity {
    String coin();

    List<CoinExchange> getExchanges();

    List<CoinCurrency> getCurrencies();
}
