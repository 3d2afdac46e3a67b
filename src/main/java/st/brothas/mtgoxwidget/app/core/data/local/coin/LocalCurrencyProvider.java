/*
 * Reads stored currencies as Cursors or single values. BitcoinDbAdapter finds the key column
 * through getKeyColumnName and lists a coin's currencies for one exchange, closing each cursor
 * after use.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin;

import android.database.Cursor;

public interface LocalCurrencyProvider {

  String getKeyColumnName();

  String getCaptionColumnName();

  String getFavoriteColumnName();

  Cursor getAllCurrencies();

  String getSignByKey(String currencyKey);

  Cursor getCurrenciesByCoin(String coinKey, String filter);

  Cursor getCalcCurrenciesExchange(String exchangeKey, String filter);

  Cursor getCurrenciesByCoinAndExchange(String coinKey, String exchangeKey, String filter);

  Cursor getCurrenciesByCoinAndLiveExchange(String coinKey, String filter);

  boolean isInFavorites(String key);

  Cursor getCurrencyByKey(String currencyKey);

  boolean isCurrencyPresent(String currencyKey);
}
