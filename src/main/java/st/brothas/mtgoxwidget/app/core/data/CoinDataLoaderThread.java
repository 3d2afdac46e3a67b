/*
 * Loads the coin tree from the remote provider on a background thread and reports back to the
 * CoinDataManager that started it. The remote load receives the stored hash, writes through the
 * adapter and returns a new hash, which is saved for the next run. On success the portfolio table
 * is checked, and then the manager records the time and broadcasts availability. On a
 * LoadDataException the manager broadcasts an error and the local data is reset.
 */
package st.brothas.mtgoxwidget.app.core.data;

import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.core.data.adapter.BitcoinDbAdapter;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.LoadDataException;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.RemoteCoinDataProvider;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.logger.Logger;

class CoinDataLoaderThread extends Thread {

    private Logger logger = Logger.getInstance();

    /**
     * Both success and error callbacks on the manager run on this loader thread, not on the main
     * thread.
     */
    private CoinDataManager coinDataManager;

    private RemoteCoinDataProvider remoteProvider;
    private LocalCoinDataProvider localProvider;
    private BitcoinDbAdapter adapter;
    private PortfolioDataSource portfolioDataSource;

    public CoinDataLoaderThread(CoinDataManager coinDataManager,
                                RemoteCoinDataProvider remoteProvider,
                                LocalCoinDataProvider localProvider,
                                BitcoinDbAdapter adapter, PortfolioDataSource dataSource) {
        this.coinDataManager = coinDataManager;
        this.remoteProvider = remoteProvider;
        this.adapter = adapter;
        this.localProvider = localProvider;
        this.portfolioDataSource = dataSource;
    }

    @Override
    public void run() {
        try {
            logger.info(getClass(), "Start loading coins tree");
            String oldMd5 = AppStore.getInstance().getMd5();
            String newMd5 = remoteProvider.loadCoinDataObjects(adapter, oldMd5);
            AppStore.getInstance().setMd5(newMd5);

            logger.info(getClass(), "Load coins tree complete");

            // The portfolio table check runs after the coin data is written and before success is
            // reported, so the table is in place by the time the manager is told the load
            // succeeded.
            portfolioDataSource.checkCreateTable();

            // notify app - data updated
            coinDataManager.loadCoinDataSuccess();
        } catch (LoadDataException e) {
            logger.error(getClass(), "could not load coin data", e);
            coinDataManager.syncError();
            // On failure the local coin data is cleared after the error broadcast, so receivers
            // may briefly still read old data; its saved hash goes with it, so the next sync
            // downloads the tree again.
            localProvider.clear();
            AppStore.getInstance().setMd5(null);
        }
    }

}
