/*
 * Decides whether coin data must be fetched, runs the fetch on a CoinDataLoaderThread and
 * announces results as local broadcasts. loadData does nothing while a thread is recorded,
 * broadcasts availability when fresh local data exists, and otherwise starts a thread. The thread
 * calls loadCoinDataSuccess or syncError; each records a load time in shared preferences,
 * broadcasts and clears the thread. Data counts as fresh when the local provider has it and either
 * no load time is stored or the last successful load was an hour ago or less.
 */
package st.brothas.mtgoxwidget.app.core.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.adapter.BitcoinDbAdapter;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.db.DbLocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.RemoteCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.json.BitcoinstatCoinDataProvider;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class CoinDataManager {

    private static final String COIN_DATA_PREFS_KEYS = "coin_data_prefs";
    private static final String COIN_DATA_LOAD_TIME_KEY = "coin_data_load_time";

    /**
     * Held while coinLoadingThread is assigned in loadData or cleared in loadDataFinished.
     */
    private final Object lockObject = new Object();

    private LocalBroadcastManager broadcastManager;
    private SharedPreferences sharedPreferences;
    private LocalCoinDataProvider localCoinDataProvider;
    private BitcoinDbAdapter dataAdapter;
    private RemoteCoinDataProvider remoteCoinDataProvider;
    private CoinDataLoaderThread coinLoadingThread;

    public CoinDataManager(Context ctx) {
        broadcastManager = LocalBroadcastManager.getInstance(ctx);
        sharedPreferences = ctx.getSharedPreferences(COIN_DATA_PREFS_KEYS, Context.MODE_PRIVATE);

        localCoinDataProvider = new DbLocalCoinDataProvider(ctx);
        dataAdapter = new BitcoinDbAdapter(localCoinDataProvider, localCoinDataProvider.getCoinDataInserter());
        remoteCoinDataProvider = new BitcoinstatCoinDataProvider();
    }

    public boolean isDataAvailable() {
        boolean dataAvailability = localCoinDataProvider.isDataAvailable();
        if (dataAvailability) {
            // Long.MIN_VALUE means no time is recorded, and syncError also writes it; such data
            // counts as fresh. For example, lastSynced 1,000 ms with now 3,601,001 ms gives
            // 3,600,001 > 3,600,000, so the data is stale.
            Long lastSynced = sharedPreferences.getLong(COIN_DATA_LOAD_TIME_KEY, Long.MIN_VALUE);
            if (lastSynced > Long.MIN_VALUE && System.currentTimeMillis() - lastSynced > 60 * 60 * 1000) {
                dataAvailability = false;
            }
        }
        return dataAvailability;
    }

    /**
     * True from the moment a thread is started until it reports success or error.
     */
    public boolean isDataLoading() {
        return coinLoadingThread != null;
    }

    public void loadData() {
        // A call made while loading broadcasts nothing; callers learn the outcome from the running
        // thread's broadcast.
        if (isDataLoading()) {
            // nop, data is loading
        } else if (isDataAvailable()) {
            notifyDataAvailable();
        } else {
            Logger.getInstance().info(getClass(), "Start loading coins tree");
            synchronized (lockObject) {
                PortfolioDataSource portfolioDataSource = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
                coinLoadingThread = new CoinDataLoaderThread(this,
                        remoteCoinDataProvider,
                        localCoinDataProvider,
                        dataAdapter,
                        portfolioDataSource);
                coinLoadingThread.start();
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that are registered
     * for the action see it.
     */
    private void notifyDataAvailable() {
        broadcastManager.sendBroadcast(new Intent(CoinEvent.DATA_AVAILABLE.getAction()));
    }


    private void notifyDataLoadError() {
        broadcastManager.sendBroadcast(new Intent(CoinEvent.DATA_LOAD_ERROR.getAction()));
    }

    private void loadDataFinished() {
        synchronized (lockObject) {
            coinLoadingThread = null;
        }
    }

    /**
     * The new time is stored before the broadcast. SharedPreferences apply updates memory at once,
     * so a receiver calling isDataAvailable sees the fresh timestamp.
     */
    protected void loadCoinDataSuccess() {
        sharedPreferences.edit().putLong(COIN_DATA_LOAD_TIME_KEY, System.currentTimeMillis()).apply();
        notifyDataAvailable();
        loadDataFinished();
    }

    protected void syncError() {
        // Writing MIN_VALUE removes the timestamp, so isDataAvailable then rests on the local
        // provider alone.
        sharedPreferences.edit().putLong(COIN_DATA_LOAD_TIME_KEY, Long.MIN_VALUE).apply();
        notifyDataLoadError();
        loadDataFinished();
    }

    public LocalCoinDataProvider getLocalCoinDataProvider() {
        return localCoinDataProvider;
    }
}
