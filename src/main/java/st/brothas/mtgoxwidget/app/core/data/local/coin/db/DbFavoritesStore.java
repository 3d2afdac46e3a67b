/*
 * Adds coins, exchanges and currencies to their favorites tables without creating repeats. Each
 * method first asks the matching provider whether the key is already a favorite, and only then
 * calls the inserter. The check and the insert are separate calls, so this order of calls is the
 * only guard against duplicates. Nothing is removed here.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataInserter;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCurrencyProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalExchangeProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalFavoritesStore;

public class DbFavoritesStore implements LocalFavoritesStore {

    /**
     * Writes the favorite rows; the three providers only read.
     */
    private LocalCoinDataInserter inserter;
    private LocalCoinProvider coinProvider;
    private LocalExchangeProvider exchangeProvider;
    private LocalCurrencyProvider currencyProvider;

    public DbFavoritesStore(LocalCoinDataInserter inserter, LocalCoinProvider coinProvider,
                            LocalExchangeProvider exchangeProvider, LocalCurrencyProvider currencyProvider) {
        this.inserter = inserter;
        this.coinProvider = coinProvider;
        this.exchangeProvider = exchangeProvider;
        this.currencyProvider = currencyProvider;
    }

    @Override
    public void addCoinToFavorites(String coinKey) {
        if (!coinProvider.isInFavorites(coinKey)) {
            inserter.addCoinToFavorites(coinKey);
        }
    }

    @Override
    public void addExchangeToFavorites(String exchangeKey) {
        if(!exchangeProvider.isInFavorites(exchangeKey)) {
            inserter.addExchangeToFavorites(exchangeKey);
        }
    }

    @Override
    public void addCurrencyToFavorites(String currencyKey) {
        if(!currencyProvider.isInFavorites(currencyKey)) {
            inserter.addCurrencyToFavorites(currencyKey);
        }
    }
}
