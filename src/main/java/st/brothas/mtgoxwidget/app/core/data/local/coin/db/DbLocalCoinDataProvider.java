/*
 * Assembles the app's local, SQLite-backed coin data layer. One CoinDatabaseOpenHelper is created
 * and passed to every database-backed provider, so they all work on the same database. The
 * favorites store is built from the inserter and the coin, exchange and currency providers rather
 * than from the helper. The getters hand out these single instances. clear() wipes the database
 * through the helper, and isDataAvailable() reports whether coins, exchanges and currencies all
 * have rows.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataInserter;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCurrencyProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalExchangeProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalFavoritesStore;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalNotificationProvider;

public class DbLocalCoinDataProvider implements LocalCoinDataProvider {
    private LocalCoinProvider coinProvider;
    private LocalCurrencyProvider currencyProvider;
    private LocalExchangeProvider exchangeProvider;
    private LocalCoinDataInserter coinDataInserter;
    private LocalFavoritesStore localFavoritesStore;
    private LocalNotificationProvider localNotificationProvider;
    private CoinDatabaseOpenHelper databaseOpenHelper;

    public DbLocalCoinDataProvider(Context context) {
        databaseOpenHelper = new CoinDatabaseOpenHelper(context);
        coinDataInserter = new DbCoinDataInserter(databaseOpenHelper);
        coinProvider = new DbCoinProvider(databaseOpenHelper);
        currencyProvider = new DbCurrencyProvider(databaseOpenHelper);
        exchangeProvider = new DbExchangeProvider(databaseOpenHelper);
        // Must run after the four providers it receives are created; moving it above them would
        // pass nulls into the favorites store.
        localFavoritesStore = new DbFavoritesStore(coinDataInserter, coinProvider, exchangeProvider, currencyProvider);
        localNotificationProvider = new DbNotificationProvider(databaseOpenHelper);
    }

    @Override
    public LocalCoinProvider getCoinProvider() {
        return coinProvider;
    }

    @Override
    public LocalCurrencyProvider getCurrencyProvider() {
        return currencyProvider;
    }

    @Override
    public LocalExchangeProvider getExchangeProvider() {
        return exchangeProvider;
    }

    @Override
    public LocalCoinDataInserter getCoinDataInserter() {
        return coinDataInserter;
    }

    @Override
    public LocalFavoritesStore getLocalFavoritesStore() {
        return localFavoritesStore;
    }

    @Override
    public LocalNotificationProvider getLocalNotificationProvider() {
        return localNotificationProvider;
    }

    @Override
    public void clear() {
        // Clearing through the shared helper empties data for every provider at once, since all of
        // them use this helper's database.
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();
        databaseOpenHelper.clearDatabase(database);
    }

    @Override
    public boolean isDataAvailable() {
        // One cursor variable serves three queries. Each block closes its cursor in finally before
        // the next query reassigns it, and the first empty table returns false. For example, coins
        // present but no exchanges gives false without querying currencies.
        Cursor cursor = null;
        try {
            cursor = coinProvider.getAllCoins();
            if (cursor.getCount() == 0)
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        try {
            cursor = exchangeProvider.getAllExchanges("");
            if (cursor.getCount() == 0)
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        try {
            cursor = currencyProvider.getAllCurrencies();
            if (cursor.getCount() == 0)
                return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return true;
    }
}
