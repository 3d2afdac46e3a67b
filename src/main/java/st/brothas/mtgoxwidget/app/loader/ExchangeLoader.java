package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalExchangeProvider;
import st.brothas.mtgoxwidget.app.entity.CoinDataResult;

/**
 * Background exchange loader class.
 * <p/>
 * Implemented as class which extends from {@link AbstractLoader}
 * <p/>
 * Used for loading exchange label/value list from SQLite database.
 */
public class ExchangeLoader extends AbstractCoinLoader {


    /**
     * Loader type codes; an unknown value leaves the cursor null and the result null.
     */
    public static final int LOAD_EXCHANGES_BY_COIN_CURRENCY = 0;
    public static final int LOAD_EXCHANGES_BY_COIN = 1;
    public static final int LOAD_ALL_EXCHANGES = 2;
    public static final int LOAD_LIVE_EXCHANGES_BY_COIN_CURRENCY = 3;
    /**
     * The chart type constants and bundle key here are also read by CoinLoader, so changing their
     * values affects both loaders.
     */
    public static final int CHART_TYPE_NONE = 0;
    public static final int CHART_TYPE_CS = 1;
    public static final int CHART_TYPE_OD = 2;
    public static final String CHART_TYPE = "chart_type";



    /**
     * Local SQLite database exchange data provider class. Is used for loading exchange label/value list
     */
    private LocalExchangeProvider exchangeProvider;

    /**
     * Exchange chart type (disabled by default). OD chart - 2, CS chart - 1.
     */
    private int chartType;

    /**
     * Exchange loader. Takes from args coin and currency key.value and loaderType:
     * 0 - loading exchanges by coin and currency, 1 - loading exchanges by specific (predefined) coin, 2 - loading for all exchanges,
     * 3 - loading live exchanges by coin and currency.
     *
     * @param context current context
     * @param args    arguments for loading exchange list (coin and currency key.value, loaderType) or full exchange list (loaderType - 2)
     */
    public ExchangeLoader(Context context, Bundle args) {
        super(context, args);
        exchangeProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getExchangeProvider();
        chartType=args.getInt(CHART_TYPE, CHART_TYPE_NONE);
    }

    @Override
    public CoinDataResult loadInBackground() {
        Cursor exchangeCursor = null;
        if (loaderType == LOAD_EXCHANGES_BY_COIN_CURRENCY ) {
            // Both keys are required here; with either one missing the result is null, not an
            // empty list.
            if (coinKey != null && currencyKey != null) {
                exchangeCursor = exchangeProvider.getExchangesByCoinAndCurrency(coinKey, currencyKey, search);
            }
        }
        else if (loaderType == LOAD_EXCHANGES_BY_COIN ) {
            if (coinKey != null) {
                exchangeCursor = exchangeProvider.getExchangesByCoin(coinKey, chartType == CHART_TYPE_CS, chartType == CHART_TYPE_OD, search);
            }
        }
        else if (loaderType == LOAD_ALL_EXCHANGES) {
            exchangeCursor = exchangeProvider.getAllExchanges(search);
        }
        else if (loaderType == LOAD_LIVE_EXCHANGES_BY_COIN_CURRENCY) {
            // The live variant has no null guard on the coin or currency key, unlike the branches
            // above it.
            exchangeCursor = exchangeProvider.getLiveExchangesByCoinAndCurrency(coinKey, currencyKey, search);
        }
        if (exchangeCursor != null) {
            int index = 0;
            // Finds the row position of the selected exchange, for example the fifth row gives 4;
            // no match gives 0.
            if (exchangeKey != null)
            {
                exchangeCursor.moveToFirst();
                int exchangeKeyIndex = exchangeCursor.getColumnIndex(exchangeProvider.getKeyColumnName());
                while (!exchangeCursor.isAfterLast()) {
                    String exchange = exchangeCursor.getString(exchangeKeyIndex);
                    if (exchange.equals(exchangeKey)) {
                        break;
                    }
                    exchangeCursor.moveToNext();
                    index++;
                    if (exchangeCursor.isAfterLast()) {
                        index = 0;
                        break;
                    }

                }
                // Rewound to position -1 so the consumer can start from moveToNext.
                exchangeCursor.moveToPosition(-1);
            }
            return new CoinDataResult(exchangeCursor, index, exchangeProvider.getCaptionColumnName(), exchangeProvider.getKeyColumnName(), exchangeProvider.getFavoriteColumnName());
        } else {
            return null;
        }
    }

}
