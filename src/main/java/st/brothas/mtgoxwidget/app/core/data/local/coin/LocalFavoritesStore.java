/*
 * Adds coins, currencies and exchanges to favorites by key; removal lives elsewhere.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin;

public interface LocalFavoritesStore {

  void addCoinToFavorites(String coinKey);

  void addCurrencyToFavorites(String currencyKey);

  void addExchangeToFavorites(String exchangeKey);
}
