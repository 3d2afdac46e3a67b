/*
 * Writes coin data delivered through CoinDataCallback events into the local store, then repairs
 * each coin's saved default exchange and currency. The loading events drive one transaction
 * through the inserter: onStartLoading begins it, onLoadingSuccess marks it successful and
 * onCompleteLoading ends it. With the SQLite inserter, the rows are committed only if success was
 * marked before the end. The entity callbacks insert rows inside that transaction.
 * onUpdateDefCurrencyExchange reads the coins back through the provider and rewrites the AppStore
 * defaults so they name an exchange and currency that the stored data still lists for that coin.
 */
package st.brothas.mtgoxwidget.app.core.data.adapter;

import android.database.Cursor;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataInserter;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.CoinDataCallback;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinCurrency;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinDataEntity;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinEntity;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinExchange;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CurrencyEntity;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.ExchangeEntity;

public class BitcoinDbAdapter implements CoinDataCallback {

  private LocalCoinDataProvider localProvider;
  private LocalCoinDataInserter inserter;

  public BitcoinDbAdapter(LocalCoinDataProvider localProvider, LocalCoinDataInserter inserter) {
    this.localProvider = localProvider;
    this.inserter = inserter;
  }

  @Override public void onStartLoading() {
    inserter.beginTransaction();
  }

  @Override public void onCompleteLoading() {
    inserter.endTransaction();
  }

  @Override public void onLoadingSuccess() {
    inserter.transactionCompleted();
  }

  @Override public void onNeedUpdate() {
    localProvider.clear();
  }

  @Override public void onCoin(CoinEntity coin) {
    inserter.addCoin(coin.getKey(), coin.getName(), coin.getShortcut(), coin.getCalcShortcut(), coin.getPairs());
  }

  @Override public void onCurrency(CurrencyEntity currency) {
    inserter.addCurrency(currency.getKey(), currency.getName(), currency.getSign());
  }

  @Override public void onExchange(ExchangeEntity exchange) {
    inserter.addExchange(exchange.getKey(), exchange.getName(), exchange.isCandleStickAvailable(), exchange.isOrderDepthAvailable(), exchange.isLiveTradesAvailable());
  }

  /**
   * Writes two link views of one coin. For each currency it adds a coin-currency row and a
   * currency-exchange row that names only the first listed exchange, so every currency must list
   * at least one exchange or get(0) throws. For each exchange it adds a coin-exchange row and one
   * row per currency that exchange lists.
   */
  @Override public void onCoinData(CoinDataEntity coinData) {
    for (CoinCurrency coinCurrency : coinData.getCurrencies()) {
      inserter.addCoinCurrency(coinData.coin(), coinCurrency.currency());
      inserter.addCoinCurrencyExchange(coinData.coin(), coinCurrency.currency(), coinCurrency.exchanges().get(0));
    }
    for (CoinExchange coinExchange : coinData.getExchanges()) {
      inserter.addCoinExchange(coinData.coin(), coinExchange.exchange());
      for (String currency : coinExchange.currencies()) {
        inserter.addCoinExchangeCurrency(coinData.coin(), coinExchange.exchange(), currency);
      }
    }
  }

  @Override public void onUpdateDefCurrencyExchange() {
    Cursor cursor = localProvider.getCoinProvider().getAllCoins();
    List<String> coinKeys = new ArrayList<>();
    int index = cursor.getColumnIndex("coin_key");
    if (cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        String coinKey = cursor.getString(index);
        coinKeys.add(coinKey);
        cursor.moveToNext();
      }
    }
    // The keys are collected and this cursor is closed before the per-coin lookups, which open
    // cursors of their own.
    cursor.close();
    for (String coinKey : coinKeys) {
      String defExchange = AppStore.getInstance().getPortfolioDefExchange(coinKey);
      String defCurrency = AppStore.getInstance().getPortfolioDefCurrency(coinKey);
      Pair<String, String> pair = getDefExchangeAndCurrency(coinKey, defExchange, defCurrency);
      // A null pair means the coin has no stored exchange, or no currency for the chosen exchange;
      // the coin's saved defaults are then left as they are.
      if (pair != null) {
        AppStore.getInstance().setPortfolioDefExchange(coinKey, pair.first);
        AppStore.getInstance().setPortfolioDefCurrency(coinKey, pair.second);
      }
    }
  }

  /**
   * Keeps the saved exchange if it is still listed for the coin, otherwise takes the first listed
   * exchange, then picks the currency the same way from the currencies of the chosen exchange.
   * Example: exchange rows A, B, C with defExchange B give B; defExchange Z or null gives A.
   * Returns null unless both an exchange and a currency were found.
   */
  private Pair<String, String> getDefExchangeAndCurrency(String coinKey, String defExchange, String defCurrency) {
    // get def exchange
    String newCoinDefExchange = null;
    String newCoinDefCurrency = null;
    Cursor exchangeCursor = localProvider.getExchangeProvider().getExchangesByCoin(coinKey, false, false, "");
    try {
      if (exchangeCursor != null && exchangeCursor.moveToFirst()) {
        int exchangeIndex = exchangeCursor.getColumnIndex(localProvider.getExchangeProvider().getKeyColumnName());
        newCoinDefExchange = exchangeCursor.getString(exchangeIndex);
        // With no saved default the first row stands; otherwise the scan starts at that same first
        // row, where moveToFirst left the cursor.
        if (defExchange != null) {
          while (!exchangeCursor.isAfterLast()) {
            String exchangeKey = exchangeCursor.getString(exchangeIndex);
            if (exchangeKey.equals(defExchange)) {
              newCoinDefExchange = exchangeKey;
              break;
            }
            exchangeCursor.moveToNext();
          }
        }
      }
    } finally {
      // Closed in finally so the cursor is released even if reading a column throws.
      if (exchangeCursor != null && !exchangeCursor.isClosed()) {
        exchangeCursor.close();
      }

    }
    // get def currency
    if (newCoinDefExchange != null) {
      // Currencies are looked up for the chosen exchange, not the saved one. So when the exchange
      // is replaced, the currency also falls back to the first row unless the saved currency is
      // listed for the new exchange.
      Cursor currencyCursor = localProvider.getCurrencyProvider().getCurrenciesByCoinAndExchange(coinKey, newCoinDefExchange, "");
      try {
        if (currencyCursor != null && currencyCursor.moveToFirst()) {
          int currencyIndex = currencyCursor.getColumnIndex(localProvider.getCurrencyProvider().getKeyColumnName());
          newCoinDefCurrency = currencyCursor.getString(currencyIndex);
          if (defCurrency != null) {
            while (!currencyCursor.isAfterLast()) {
              String currencyKey = currencyCursor.getString(currencyIndex);
              if (currencyKey.equals(defCurrency)) {
                newCoinDefCurrency = currencyKey;
                break;
              }
              currencyCursor.moveToNext();
            }
          }
        }
      } finally {
        if (currencyCursor != null && !currencyCursor.isClosed()) {
          currencyCursor.close();
        }

      }
    }
    if (newCoinDefExchange != null && newCoinDefCurrency != null) {
      return new Pair<>(newCoinDefExchange, newCoinDefCurrency);
    }
    return null;
  }



}
