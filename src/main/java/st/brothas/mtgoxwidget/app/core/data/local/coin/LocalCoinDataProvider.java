/*
 * Entry point to the local coin store: per-type readers, favorites, notifications and the
 * inserter, plus a data check and clear.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin;

public interface LocalCoinDataProvider {

  LocalCoinProvider getCoinProvider();

  LocalCurrencyProvider getCurrencyProvider();

  LocalExchangeProvider getExchangeProvider();

  LocalFavoritesStore getLocalFavoritesStore();

  LocalCoinDataInserter getCoinDataInserter();

  LocalNotificationProvider getLocalNotificationProvider();

  boolean isDataAvailable();

  void clear();
}
