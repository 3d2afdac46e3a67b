package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCurrencyProvider;
import st.brothas.mtgoxwidget.app.entity.CoinDataResult;

/**
 * Background currency loader class.
 * <p/>
 * Implemented as class which extends from {@link AbstractLoader}
 * <p/>
 * Used for loading currency label/value list from SQLite database.
 */
public class CurrencyLoader extends AbstractCoinLoader {


    public static final int LOAD_CURRENCIES_BY_COIN = 0;
    public static final int LOAD_CURRENCIES_BY_EXCHANGE_AND_COIN = 1;
    public static final int LOAD_CURRENCIES_BY_LIVE_EXCHANGE_AND_COIN = 2;


    /**
     * Local SQLite database currency data provider class. Is used for loading currency label/value list
     */
    private LocalCurrencyProvider currencyProvider;

    /**
     * Currency loader. Takes from args coin key.value, loaderType and exchange key.value (alternitive optional):
     * 0 - loading only for selected coin, 1 - loading for both selected coin and exchange (optional)
     *
     * @param context current context
     * @param args    arguments for loading currency list: coin key.value, loaderType and
     *                exchange key.value (alternitive optional)
     */
    public CurrencyLoader(Context context, Bundle args) {
        super(context, args);
        currencyProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getCurrencyProvider();
    }


    @Override
    public CoinDataResult loadInBackground() {
        // Stays null for an unknown loader type, which makes the method return null.
        Cursor currencyCursor = null;
        if (loaderType == LOAD_CURRENCIES_BY_COIN) {
            currencyCursor = currencyProvider.getCurrenciesByCoin(coinKey, search);
        } else if (loaderType == LOAD_CURRENCIES_BY_EXCHANGE_AND_COIN) {
            currencyCursor = currencyProvider.getCurrenciesByCoinAndExchange(coinKey, exchangeKey, search);
        } else if (loaderType == LOAD_CURRENCIES_BY_LIVE_EXCHANGE_AND_COIN) {
            currencyCursor = currencyProvider.getCurrenciesByCoinAndLiveExchange(coinKey, search);
        }
        if (currencyCursor != null) {
            int index = 0;
            // Same lookup as in CoinLoader: the row index of currencyKey, or 0 when it is not
            // found.
            if (currencyKey != null) {
                currencyCursor.moveToFirst();
                int currencyKeyIndex = currencyCursor.getColumnIndex(currencyProvider.getKeyColumnName());
                while (!currencyCursor.isAfterLast()) {
                    String currency = currencyCursor.getString(currencyKeyIndex);
                    // currency.equals will throw if a key column value is null, so keys in the
                    // table are expected to be non-null.
                    if (currency.equals(currencyKey)) {
                        break;
                    }
                    currencyCursor.moveToNext();
                    index++;
                    // Falling off the end means no match; the index goes back to 0 so the first
                    // row is selected.
                    if (currencyCursor.isAfterLast()) {
                        index = 0;
                        break;
                    }

                }
                // Rewound and left open for CoinDataResult; the consumer owns closing it.
                currencyCursor.moveToPosition(-1);
            }
            return new CoinDataResult(currencyCursor, index, currencyProvider.getCaptionColumnName(), currencyProvider.getKeyColumnName(), currencyProvider.getFavoriteColumnName());
        } else {
            return null;
        }
    }

}
