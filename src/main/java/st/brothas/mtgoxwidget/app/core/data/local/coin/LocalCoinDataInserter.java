/*
 * Write operations on the local coin store: rows for coins, currencies and exchanges, link rows
 * between them, an exchange order entry, and adding or removing favorites by key.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin;

public interface LocalCoinDataInserter {

  /**
   * Used in the order beginTransaction, then transactionCompleted only after a successful load,
   * then endTransaction; BitcoinDbAdapter drives this order from its loading callbacks.
   */
  void beginTransaction();

  void transactionCompleted();

  void endTransaction();

  void addCoin(String key, String caption, String shortcut, String calcShortcut, Integer pairs);

  void addCurrency(String key, String name, String sign);

  void addExchange(String key, String name, boolean candleStickAvailable, boolean orderDepthAvailable, boolean liveTradesAvailable);

  void addCoinCurrency(String coinKey, String currencyKey);

  void addExchangeOrder(String exchangeKey);

  void addCoinExchange(String coinKey, String exchangeKey);

  void addCoinExchangeCurrency(String coinKey, String exchangeKey, String currencyKey);

  void addCoinCurrencyExchange(String coinKey, String currencyKey, String exchangeKey);

  void addCoinToFavorites(String key);

  void addExchangeToFavorites(String key);

  void addCurrencyToFavorites(String key);

  void removeCoinFromFavorites(String key);

  void removeExchangeFromFavorites(String key);

  void removeCurrencyFromFavorites(String key);

}
