package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.core.util.Pair;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCurrencyProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalExchangeProvider;
import st.brothas.mtgoxwidget.app.entity.CoinLoadType;

/**
 * Background coin data initializer loader class.<br><br>
 * <p/>
 * Implemented as class which extends from {@link AbstractLoader}
 * <p/>
 * Used for initialize/load coin, currency and exchange key/value loader data.
 */
public class CoinInitializerLoader extends AbstractLoader<Pair<String, String>> {

    /**
     * Chart type codes mirror those in ExchangeLoader; the stored value is matched against CS and
     * OD only, so any other value asks for neither chart flag.
     */
    static final int CHART_TYPE_NONE = 0;
    static final int CHART_TYPE_CS = 1;
    static final int CHART_TYPE_OD = 2;

    /**
     * Load type ids are matched with == against the "load_type" bundle int; a bundle without it
     * yields 0, which matches none of them, and loadInBackground then returns null.
     */
    public static final int LOAD_TYPE_COIN = 5556778;
    public static final int LOAD_TYPE_CURRENCY = 877766554;
    public static final int LOAD_TYPE_EXCHANGE = 435676788;

    public static final String LOAD_TYPE = "load_type";
    public static final String COIN_LOAD_TYPE = "coin_load_type";
    public static final String CHART_TYPE = "chart_type";

    /**
     * Local SQLite database data provider class. Is used as dataProvider for exchange,
     * coin and currency data
     */
    private LocalCoinDataProvider localProvider;

    /**
     * Coin type
     */
    private String coinKey;

    /**
     * Current selected currency
     */
    private String currencyKey;


    /**
     * Current selected exchange
     */
    private String exchangeKey;

    /**
     * Exchange chart type (disabled by default). OD chart - 2, CS chart - 1.
     */
    private int chartType;

    /**
     * Load type. Identify whether load currency, coin or exchange data
     */
    private int loadType;

    private CoinLoadType coinLoadType;

    /**
     * CoinInitializer loader. Takes from args necessary data, which will be used in background
     * task: coin, currency, exchange keys, coinLoadType, loadType, chartType
     *
     * @param context current context
     * @param args    bundle with data necessary for Loader: coin, currency, exchange keys,
     *                coinLoadType, loadType, chartType
     */
    public CoinInitializerLoader(Context context, Bundle args) {
        super(context);
        localProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();
        coinKey = args.getString("coin");
        currencyKey = args.getString("currency");
        exchangeKey = args.getString("exchange");
        // Both the bundle string and the resolved coin load type may be null; every branch
        // compares with CONSTANT.equals(coinLoadType), so a null type falls through to a null
        // cursor instead of throwing.
        coinLoadType = CoinLoadType.getCoinLoadTypeByName(args.getString(COIN_LOAD_TYPE));
        loadType = args.getInt(LOAD_TYPE);
        chartType = args.getInt(CHART_TYPE, CHART_TYPE_NONE);
    }

    /**
     * The id key.value is loaded in background using {@link LocalCoinDataProvider}
     * Depend on Bundle argument loadType at initialization of this Loader, it loads coin,
     * currency or exchange data key.value from SQLite database and returns result to onLoadFinished method
     * of subscriber
     *
     * @return key.value result
     */
    @Override
    public Pair<String, String> loadInBackground() {

        if (loadType == LOAD_TYPE_COIN) {
            LocalCoinProvider coinProvider = localProvider.getCoinProvider();
            Cursor coinCursor = null;
            // For the two coin-first orders, the coin list is unfiltered because no earlier choice
            // narrows it.
            if (CoinLoadType.COIN_CURRENCY_EXCHANGE.equals(coinLoadType) || CoinLoadType.COIN_EXCHANGE_CURRENCY.equals(coinLoadType)) {
                coinCursor = coinProvider.getAllCoins();
            } else if ((CoinLoadType.EXCHANGE_COIN_CURRENCY.equals(coinLoadType))
                    && (!Utils.isEmpty(exchangeKey))) {
                // The exchange-first order only filters by exchange when one is set; with an empty
                // exchange the cursor stays null and the result is null.
                coinCursor = coinProvider.getCoinsByExchange(exchangeKey, "");
            }else if (CoinLoadType.COIN_CURRENCY_LIVE_EXCHANGE.equals(coinLoadType)) {
                coinCursor = coinProvider.getCoinsByLiveExchange("");
            }

            // Returns the saved coin if it is in the list, otherwise the first row, or null when
            // there is no cursor or no rows.
            return getKeyValue(coinKey, coinCursor, coinProvider.getKeyColumnName(), coinProvider.getCaptionColumnName());

        } else if (loadType == LOAD_TYPE_CURRENCY) {
            LocalCurrencyProvider currencyProvider = localProvider.getCurrencyProvider();
            Cursor currencyCursor = null;
            if (CoinLoadType.COIN_CURRENCY_EXCHANGE.equals(coinLoadType)
                    && (!Utils.isEmpty(coinKey))) {
                currencyCursor = currencyProvider.getCurrenciesByCoin(coinKey, "");
            } else if (CoinLoadType.COIN_CURRENCY_LIVE_EXCHANGE.equals(coinLoadType)) {
                // The live-exchange order is not guarded on an empty coin key, unlike the other
                // currency branches.
                currencyCursor = currencyProvider.getCurrenciesByCoinAndLiveExchange(coinKey, "");
            } else if ((!Utils.isEmpty(exchangeKey) && !Utils.isEmpty(coinKey))
                    && (CoinLoadType.EXCHANGE_COIN_CURRENCY.equals(coinLoadType) || CoinLoadType.COIN_EXCHANGE_CURRENCY.equals(coinLoadType))) {
                currencyCursor = currencyProvider.getCurrenciesByCoinAndExchange(coinKey, exchangeKey, "");
            }
            return getKeyValue(currencyKey, currencyCursor, currencyProvider.getKeyColumnName(), currencyProvider.getCaptionColumnName());

        } else if (loadType == LOAD_TYPE_EXCHANGE) {
            LocalExchangeProvider exchangeProvider = localProvider.getExchangeProvider();
            Cursor exchangeCursor = null;
            if (CoinLoadType.EXCHANGE_COIN_CURRENCY.equals(coinLoadType)) {
                exchangeCursor = exchangeProvider.getAllExchanges("");
            } else if ((CoinLoadType.COIN_CURRENCY_EXCHANGE.equals(coinLoadType))
                    && (coinKey != null || currencyKey != null)) {
                exchangeCursor = exchangeProvider.getExchangesByCoinAndCurrency(coinKey, currencyKey, "");
            } else if (CoinLoadType.COIN_EXCHANGE_CURRENCY.equals(coinLoadType)) {
                // Chart type becomes two flags, for example 1 gives (true, false) and 2 gives
                // (false, true).
                exchangeCursor = exchangeProvider.getExchangesByCoin(coinKey,
                    chartType == CHART_TYPE_CS, chartType == CHART_TYPE_OD, "");
            } else if (CoinLoadType.COIN_CURRENCY_LIVE_EXCHANGE.equals(coinLoadType)) {
                exchangeCursor = exchangeProvider.getLiveExchangesByCoinAndCurrency(coinKey, currencyKey, "");
            }
            return getKeyValue(exchangeKey, exchangeCursor, exchangeProvider.getKeyColumnName(), exchangeProvider.getCaptionColumnName());
        }
        return null;
    }

    /**
     * Picks the row whose key equals element, falling back to the first row when element is empty
     * or not found. The cursor is always closed here, whatever path returns, so callers must not
     * reuse it.
     */
    private Pair<String, String> getKeyValue(String element, Cursor cursor, String keyColumnName, String captionColumnName) {
        try {
            if ( cursor == null || (!cursor.moveToFirst()) )
                return null;
            String key;
            String value;
            if (!Utils.isEmpty(element) )
            {
                int keyColumnIndex = cursor.getColumnIndex(keyColumnName);
                int valueColumnIndex = cursor.getColumnIndex(captionColumnName);
                while (!cursor.isAfterLast()) {
                    key = cursor.getString(keyColumnIndex);
                    if (element.equals(key)) {
                        value = cursor.getString(valueColumnIndex);
                        return new Pair<>(key, value);
                    }
                    cursor.moveToNext();
                }
                // No row matched, so go back to the first row as a default rather than returning
                // null.
                cursor.moveToFirst();
                return new Pair<>(cursor.getString(keyColumnIndex),cursor.getString(valueColumnIndex));
            }
            else
            {
                key = cursor.getString(cursor.getColumnIndex(keyColumnName));
                value = cursor.getString(cursor.getColumnIndex(captionColumnName));
                return new Pair<>(key, value);
            }
        }
        finally {
            if ( cursor != null && (!cursor.isClosed()) )
                cursor.close();
        }
    }

}
