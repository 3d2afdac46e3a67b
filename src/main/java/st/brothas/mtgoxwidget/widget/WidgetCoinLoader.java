/*
 * Background loader that reads coins, the exchanges for one coin, or the currencies for one coin
 * and exchange from the local coin data, choosing the query by its loader id. Each query's cursor
 * is read into a CoinEntity of parallel key and caption arrays and then closed. The coin and
 * exchange keys come from the args bundle at construction.
 */
package st.brothas.mtgoxwidget.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.loader.AbstractLoader;

/**
 * Loads coins, exchanges or currencies depending on the loader ID
 */
public class WidgetCoinLoader extends AbstractLoader<CoinEntity>
{
    /**
     * Loader ids; loadInBackground selects its query from these.
     */
    public static final int LOAD_COINS = 1;
    public static final int LOAD_EXCHANGES = 2;
    public static final int LOAD_CURRENCIES = 3;

    private LocalCoinDataProvider localProvider;

    private String coinKey;
    private String exchangeKey;

    public WidgetCoinLoader(Context context, Bundle args)
    {
        super(context);
        this.localProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();

        // args must not be null; missing keys read as null.
        this.coinKey = args.getString("coin");
        this.exchangeKey = args.getString("exchange");
    }

    @Override
    public CoinEntity loadInBackground()
    {
        Cursor cursor = null;
        CoinEntity coinEntity = null;

        try
        {
            if (getId() == LOAD_COINS)
            {
                cursor = localProvider.getCoinProvider().getAllCoins();
                coinEntity = getCoinEntity(
                        localProvider.getCoinProvider().getKeyColumnName(),
                        localProvider.getCoinProvider().getCaptionColumnName(),
                        cursor);
            }
            else if (getId() == LOAD_EXCHANGES)
            {
                cursor = localProvider.getExchangeProvider().getExchangesByCoin(coinKey, false, false, "");
                coinEntity = getCoinEntity(
                        localProvider.getExchangeProvider().getKeyColumnName(),
                        localProvider.getExchangeProvider().getCaptionColumnName(),
                        cursor);
            }
            else if (getId() == LOAD_CURRENCIES)
            {
                cursor = localProvider.getCurrencyProvider().getCurrenciesByCoinAndExchange(coinKey, exchangeKey, "");
                coinEntity = getCoinEntity(
                        localProvider.getCurrencyProvider().getKeyColumnName(),
                        localProvider.getCurrencyProvider().getCaptionColumnName(),
                        cursor);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return coinEntity;
    }

    /**
     * Returns null for a null or empty cursor. Example: three rows give two arrays of length 3,
     * filled in cursor order, with the key and caption at each index taken from the same row.
     */
    private CoinEntity getCoinEntity(String keyColumnName, String captionColumnName, Cursor cursor)
    {
        CoinEntity coinEntity = null;
        if (cursor != null && cursor.moveToFirst())
        {
            String[] values = new String[cursor.getCount()];
            String[] captions = new String[cursor.getCount()];

            int keyIndex = cursor.getColumnIndex(keyColumnName);
            int captionsIndex = cursor.getColumnIndex(captionColumnName);

            int i = 0;
            while (!cursor.isAfterLast())
            {
                values[i] = cursor.getString(keyIndex);
                captions[i] = cursor.getString(captionsIndex);
                i++;
                cursor.moveToNext();
            }
            coinEntity = new CoinEntity(values, captions);
        }
        return coinEntity;
    }
}
