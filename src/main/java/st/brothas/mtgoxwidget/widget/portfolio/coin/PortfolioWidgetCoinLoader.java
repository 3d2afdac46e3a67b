/*
 * Loads, off the main thread, a CoinEntity of matching key and caption arrays for one of three
 * lists, chosen by the loader id: the coins held in the portfolio, the exchanges for the coin
 * given in the arguments, or the currencies for that coin and exchange. The constructor reads the
 * "coin" and "exchange" arguments and takes its providers and the portfolio data source from the
 * application singleton. loadInBackground runs the query, and getCoinEntity copies the cursor rows
 * into arrays before the finally block closes the cursor.
 */
package st.brothas.mtgoxwidget.widget.portfolio.coin;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.HashMap;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.loader.AbstractLoader;
import st.brothas.mtgoxwidget.widget.CoinEntity;

public class PortfolioWidgetCoinLoader extends AbstractLoader<CoinEntity> {

    /**
     * Loader ids compared with getId(), so the loader must be started with one of these; any other
     * id makes loadInBackground return null.
     */
    public static final int LOAD_PORTFOLIO_COINS = 1;

    public static final int LOAD_EXCHANGES = 2;

    public static final int LOAD_CURRENCIES = 3;

    private LocalCoinDataProvider localCoinDataProvider;

    private LocalCoinProvider localCoinProvider;

    private String coinKey;

    private String exchangeKey;

    private PortfolioDataSource dataSource;

    public PortfolioWidgetCoinLoader(Context context, Bundle args) {
        super(context);
        localCoinDataProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();
        localCoinProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getCoinProvider();
        dataSource = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
        // Both keys are null when the argument is absent; only LOAD_EXCHANGES and LOAD_CURRENCIES
        // use them.
        coinKey = args.getString("coin");
        exchangeKey = args.getString("exchange");
    }

    @Override
    public CoinEntity loadInBackground() {
        Cursor cursor = null;
        try {
            if (getId() == LOAD_PORTFOLIO_COINS) {
                Cursor coinsCursor = dataSource.getCoinKeyPortfolio(dataSource.getUnionList());
                if (coinsCursor != null && coinsCursor.getCount() != 0) {
                    // Used only as a set: the same coin key can come back on several rows, and
                    // keySet() keeps one copy of each.
                    HashMap<String, String> coinKeys = new HashMap<String, String>();
                    while (coinsCursor.moveToNext()) {
                        coinKeys.put(coinsCursor.getString(0), coinsCursor.getString(0));
                    }
                    // This cursor is not assigned to cursor, so the finally block would not close
                    // it; it is closed here once its keys are copied.
                    coinsCursor.close();
                    cursor = localCoinProvider.getCoinsByKeys(coinKeys.keySet());
                    return getCoinEntity("coin_key", "coin_caption", cursor);
                } else {
                    if (coinsCursor != null) {
                        coinsCursor.close();
                    }
                    // A null or empty portfolio gives null rather than an entity with empty
                    // arrays.
                    return null;
                }
            } else if (getId() == LOAD_EXCHANGES) {
                cursor = localCoinDataProvider.getExchangeProvider().getExchangesByCoin(coinKey, false, false, "");
                // Column names come from the provider itself, so the lookup by name in
                // getCoinEntity matches the query's columns.
                return getCoinEntity(localCoinDataProvider.getExchangeProvider().getKeyColumnName(),
                        localCoinDataProvider.getExchangeProvider().getCaptionColumnName(), cursor);
            } else if (getId() == LOAD_CURRENCIES) {
                cursor = localCoinDataProvider.getCurrencyProvider().getCurrenciesByCoinAndExchange(coinKey, exchangeKey, "");
                return getCoinEntity(localCoinDataProvider.getCurrencyProvider().getKeyColumnName(),
                        localCoinDataProvider.getCurrencyProvider().getCaptionColumnName(), cursor);
            }
            return null;
        } finally {
            // finally runs after getCoinEntity has copied every row, so the returned entity no
            // longer needs the cursor.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private CoinEntity getCoinEntity(final String keyColumnName,
                                     final String captionColumnName,
                                     final Cursor cursor) {
        // moveToFirst() is false on an empty cursor, so no rows also yields null.
        if (cursor != null && cursor.moveToFirst()) {
            // Both arrays are sized to the row count and filled by the same index, so key[i] and
            // caption[i] come from one row; 3 rows give two arrays of length 3.
            final String[] key = new String[cursor.getCount()];
            final String[] caption = new String[cursor.getCount()];

            final int keyPos = cursor.getColumnIndex(keyColumnName);
            final int captionPos = cursor.getColumnIndex(captionColumnName);

            int i = 0;
            while (!cursor.isAfterLast()) {
                key[i] = cursor.getString(keyPos);
                caption[i] = cursor.getString(captionPos);
                i++;
                cursor.moveToNext();
            }

            return new CoinEntity(key, caption);
        }
        return null;
    }
}
