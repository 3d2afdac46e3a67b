/*
 * Reads stored coins, mostly as Cursors whose column names come from the get...ColumnName methods,
 * so callers can look up column indexes. Callers close each returned Cursor, as BitcoinDbAdapter
 * does.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin;

import android.database.Cursor;

import java.util.Set;

public interface LocalCoinProvider {

  String getKeyColumnName();

  String getFavoriteColumnName();

  String getCaptionColumnName();

  String getShortcutColumnName();

  String getCalcShortcutColumnName();

  Cursor getAllCoins();

  Cursor getAllCoins(String filter);

  Cursor getCoinByKey(String key);

  Cursor getPortfolioCoins(String filter);

  Cursor getCoinsByExchange(String exchangeKey, String filter);

  boolean isInFavorites(String key);

  String getCoinShortcut(String coinKey);

  boolean isLiveWebSocket(String exchangeKey);

  Cursor getAllCoinsByChartType(boolean candleStickChart, boolean orderDepthChart, String filter);

  Cursor getCoinsByLiveExchange(String filter);

  Cursor getCoinsByKeys(Set<String> coinKeys);


}
