/*
 * Reads stored exchanges, mostly as Cursors that callers close. BitcoinDbAdapter takes a coin's
 * exchanges from getExchangesByCoin, finds keys via getKeyColumnName and uses the first row as the
 * fallback default.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin;

import android.database.Cursor;

import java.util.List;

public interface LocalExchangeProvider {

  String getKeyColumnName();

  String getFavoriteColumnName();

  String getCaptionColumnName();

  Cursor getExchangesByCoin(String coinKey, boolean candleStickAvailable, boolean orderDepthAvailable, String filter);

  List<String> getAllExchangesKeys();

  Cursor getExchangesByCoinAndCurrency(String coinKey, String currencyKey, String filter);

  Cursor getLiveExchangesByCoinAndCurrency(String coinKey, String currencyKey, String filter);

  Cursor getAllExchanges(String filter);

  boolean isInFavorites(String key);

  Cursor getExchangeByKey(String exchangeKey);

  boolean isExchangePresent(String exchangeKey);
}
