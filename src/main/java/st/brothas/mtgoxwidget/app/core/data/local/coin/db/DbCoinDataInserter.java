/*
 * Implements the write side of the coin store on the SQLite database from CoinDatabaseOpenHelper.
 * Each add method maps its arguments to the columns of one table and inserts a row; each remove
 * method deletes favorites rows by key. The transaction methods map directly onto SQLiteDatabase,
 * whose transactions are bound to the calling thread. SQLiteOpenHelper hands back the same open
 * database on each getWritableDatabase call, so inserts made on that thread between
 * beginTransaction and endTransaction are committed together only if transactionCompleted came
 * first. Otherwise they are rolled back.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataInserter;

public class DbCoinDataInserter implements LocalCoinDataInserter {

  private CoinDatabaseOpenHelper helper;

  public DbCoinDataInserter(CoinDatabaseOpenHelper helper) {
    this.helper = helper;
  }

  @Override
  public void beginTransaction() {
    helper.getWritableDatabase().beginTransaction();
  }

  @Override
  public void transactionCompleted() {
    helper.getWritableDatabase().setTransactionSuccessful();
  }

  @Override
  public void endTransaction() {
    // Must follow beginTransaction on the same thread; it commits if the transaction was marked
    // successful and rolls back otherwise.
    helper.getWritableDatabase().endTransaction();
  }

  @Override public void addCoin(String key, String caption, String shortcut, String calcShortcut, Integer pairs) {
    ContentValues values = new ContentValues();
    values.put("coin_key", key);
    values.put("coin_caption", caption);
    values.put("coin_shortcut", shortcut);
    values.put("coin_calc_shortcut", calcShortcut);
    // A null pairs value is stored as SQL NULL.
    values.put("coin_pairs", pairs);
    insert("coin", values);
  }

  @Override public void addCurrency(String key, String name, String sign) {
    ContentValues values = new ContentValues();
    values.put("currency_key", key);
    values.put("currency_name", name);
    values.put("currency_sign", sign);
    insert("currency", values);
  }

  @Override public void addExchange(String key, String name, boolean candleStickAvailable, boolean orderDepthAvailable, boolean liveTradesAvailable) {
    ContentValues values = new ContentValues();
    values.put("exchange_key", key);
    values.put("exchange_name", name);
    // SQLite stores these booleans as the integers 1 and 0.
    values.put("candle_stick_available", candleStickAvailable);
    values.put("order_depth_available", orderDepthAvailable);
    values.put("live_trades_available", liveTradesAvailable);
    insert("exchange", values);
  }

  @Override public void addCoinCurrency(String coinKey, String currencyKey) {
    ContentValues values = new ContentValues();
    values.put("coin_key", coinKey);
    values.put("currency_key", currencyKey);
    insert("coin_currency", values);
  }

  @Override public void addExchangeOrder(String exchangeKey) {
    ContentValues values = new ContentValues();
    values.put("exchange_key", exchangeKey);
    insert("exchange_order", values);
  }

  @Override public void addCoinExchange(String coinKey, String exchangeKey) {
    ContentValues values = new ContentValues();
    values.put("coin_key", coinKey);
    values.put("exchange_key", exchangeKey);
    insert("coin_exchange", values);
  }

  @Override public void addCoinExchangeCurrency(String coinKey, String exchangeKey, String currencyKey) {
    ContentValues values = new ContentValues();
    values.put("coin_key", coinKey);
    values.put("exchange_key", exchangeKey);
    values.put("currency_key", currencyKey);
    insert("coin_exchange_currency", values);
  }

  @Override
  public void addCoinCurrencyExchange(String coinKey, String currencyKey, String exchangeKey) {
    ContentValues values = new ContentValues();
    values.put("coin_key", coinKey);
    values.put("currency_key", currencyKey);
    values.put("exchange_key", exchangeKey);
    insert("coin_currency_exchange", values);
  }

  @Override
  public void addCoinToFavorites(String key) {
    ContentValues values = new ContentValues();
    values.put("coin_key", key);
    insert("coin_favorites", values);
  }

  @Override
  public void addExchangeToFavorites(String key) {
    ContentValues values = new ContentValues();
    values.put("exchange_key", key);
    insert("exchange_favorites", values);
  }

  @Override
  public void addCurrencyToFavorites(String key) {
    ContentValues values = new ContentValues();
    values.put("currency_key", key);
    insert("currency_favorites", values);
  }

  @Override
  public void removeCoinFromFavorites(String key) {
    // The key is bound as a parameter and matched literally; when no row matches, nothing is
    // deleted and no error is raised.
    delete("coin_favorites", "coin_key = ?", new String[]{String.valueOf(key)});
  }

  @Override
  public void removeExchangeFromFavorites(String key) {
    delete("exchange_favorites", "exchange_key = ?", new String[]{String.valueOf(key)});
  }

  @Override
  public void removeCurrencyFromFavorites(String key) {
    delete("currency_favorites", "currency_key = ?", new String[]{String.valueOf(key)});
  }

  /**
   * Returns the new row id, or -1 when SQLite refuses the row, for example on a constraint
   * violation; the add methods discard this result.
   */
  private long insert(String tableName, ContentValues values) {
    SQLiteDatabase writableDatabase = helper.getWritableDatabase();
    if (writableDatabase.inTransaction()) {
      return writableDatabase.insert(tableName, null, values);
    } else {
      return writableDatabase.insert(tableName, null, values);
    }
  }

  /**
   * Returns the number of rows removed, which is 0 when nothing matched.
   */
  private int delete(String tableName, String selection, String[] selectionArgs) {
    SQLiteDatabase db = helper.getWritableDatabase();
    return db.delete(tableName, selection, selectionArgs);
  }

}
