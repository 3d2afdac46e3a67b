package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.entity.CoinDataResult;

/**
 * Background coin loader class.
 * <p/>
 * Implemented as class which extends from {@link AbstractLoader}
 * <p/>
 * Used for loading coin list from SQLite database.
 */
public class CoinLoader extends AbstractCoinLoader {
    /**
     * Loader type codes read from the bundle by AbstractCoinLoader; any value not listed falls to
     * the by-exchange query.
     */
    public static final int LOAD_ALL_COINS = 0;
    public static final int LOAD_COINS_BY_EXCHANGE = 1;
    public static final int LOAD_COINS_BY_CHART_TYPE = 2;
    public static final int LOAD_COINS_BY_LIVE_EXCHANGE = 3;
    public static final int LOAD_PORTFOLIO_COINS = 4;
    private int chartType;

    /**
     * Coin loader. Takes from args exchange key.value and loaderType:
     * 0 - loading for all coins, 1 - loading coins by specific (predefined) exchange
     *
     * @param context current context
     * @param args    arguments for loading coin list for specific exchange (exchange key.value)
     */
    public CoinLoader(Context context, Bundle args) {
        super(context, args);
        // The chart type key and codes are borrowed from ExchangeLoader so both loaders read the
        // same bundle entry.
        chartType = args.getInt(ExchangeLoader.CHART_TYPE, ExchangeLoader.CHART_TYPE_NONE);
    }

    /**
     * The coins list is loaded in background using {@link LocalCoinProvider}
     * Depend on loaderType, it loads all possible coins from SQLite database
     * or coins according to selected (predefined) exchange
     *
     * @return the coins list result
     */
    @Override
    public CoinDataResult loadInBackground() {
        LocalCoinDataProvider localCoinDataProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();
        LocalCoinProvider coinProvider = localCoinDataProvider.getCoinProvider();
        String captionColumnName = coinProvider.getCaptionColumnName();
        String keyColumnName = coinProvider.getKeyColumnName();
        Cursor coinCursor;
        if (loaderType == LOAD_ALL_COINS) {
            coinCursor = coinProvider.getAllCoins(search);
        } else if (LOAD_PORTFOLIO_COINS == loaderType) {
            coinCursor = coinProvider.getPortfolioCoins(search);
        } else if (LOAD_COINS_BY_CHART_TYPE == loaderType) {
            coinCursor = coinProvider.getAllCoinsByChartType(chartType == ExchangeLoader.CHART_TYPE_CS, chartType == ExchangeLoader.CHART_TYPE_OD, search);
        } else if (LOAD_COINS_BY_LIVE_EXCHANGE == loaderType) {
            coinCursor = coinProvider.getCoinsByLiveExchange(search);
        }else {
            coinCursor = coinProvider.getCoinsByExchange(exchangeKey, search);
        }
        // Index of the saved coin in the cursor, 0 when it is absent, for example the third row
        // gives 2.
        int index = 0;
        if (!Utils.isEmpty(coinKey)) {
            // Assumes the cursor is non-null; an empty cursor is already after last, so the loop
            // is skipped and the index stays 0.
            coinCursor.moveToFirst();
            int keyIndex = coinCursor.getColumnIndex(keyColumnName);
            while (!coinCursor.isAfterLast()) {
                String key = coinCursor.getString(keyIndex);
                if (coinKey.equals(key)) {
                    break;
                }
                index++;
                coinCursor.moveToNext();
                // Reaching the end without a match resets to the first row instead of pointing
                // past the list.
                if (coinCursor.isAfterLast()) {
                    index = 0;
                    break;
                }
            }
            // The cursor is rewound to before the first row and left open, because CoinDataResult
            // hands it on to be iterated.
            coinCursor.moveToPosition(-1);
        }

        return new CoinDataResult(coinCursor, index, captionColumnName, keyColumnName, coinProvider.getFavoriteColumnName());
    }
}
