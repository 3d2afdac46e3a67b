/*
 * Drives a three-part selector menu for coin, currency and exchange, and leaves display and
 * reaction to subclasses through abstract hooks. On resume, until the coin tree has loaded, it
 * registers a local broadcast receiver, calls onCoinDataStartLoading and asks the application's
 * coin data manager to load. The receiver then calls coinDataAvailable or onCoinDataLoadError.
 * Once data is available, each click listener opens a CoinListFragment dialog targeting this
 * fragment, and a pick in onEntitySelected stores the key, calls the matching *Changed hook and
 * restarts a CoinInitializerLoader. That loader's result sets the key again and calls the matching
 * *Loaded hook, and the three keys survive recreation through the saved instance state.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.analytics.AnalyticsTracker;
import st.brothas.mtgoxwidget.app.core.data.CoinEvent;
import st.brothas.mtgoxwidget.app.entity.CoinLoadType;
import st.brothas.mtgoxwidget.app.loader.CoinInitializerLoader;
import st.brothas.mtgoxwidget.app.logger.Logger;

public abstract class AbstractCoinMenuFragment extends Fragment implements CoinListFragment.CoinEntitySelectListener {
    /**
     * Request codes passed to setTargetFragment so each selector dialog is tagged with the entity
     * it was opened for.
     */
    private static final int SELECT_COIN_REQUEST_CODE = 1;

    private static final int SELECT_CURRENCY_REQUEST_CODE = 2;

    private static final int SELECT_EXCHANGE_REQUEST_CODE = 3;

    // Loader ids used when (re)initializing the selected coin, currency and exchange
    private static final int COIN_INIT_LOADER_ID = 5556778;

    private static final int CURRENCY_INIT_LOADER_ID = 877766554;

    private static final int EXCHANGE_INIT_LOADER_ID = 435676788;

    protected Logger logger = Logger.getInstance();

    /**
     * The three keys may be null: on first creation, after the null* methods, or when nothing has
     * been chosen yet.
     */
    private String coinKey;

    private String currencyKey;

    private String exchangeKey;

    /**
     * Only the receiver sets this to true, and nothing resets it, so a fragment instance starts
     * the coin data load from onResume only until the first DATA_AVAILABLE broadcast.
     */
    private boolean coinLoaded = false;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is not added or is detached are dropped,
            // so no subclass hook runs without a host.
            if (isAdded() && !isDetached()) {
                if (CoinEvent.DATA_AVAILABLE.getAction().equals(intent.getAction())) {
                    logger.info(getClass(), "coins tree loaded");
                    // Set before the hook so that later onResume calls skip registering and
                    // reloading.
                    coinLoaded = true;
                    coinDataAvailable();
                } else if (CoinEvent.DATA_LOAD_ERROR.getAction().equals(intent.getAction())) {
                    logger.info(getClass(), "coins tree error load");
                    onCoinDataLoadError();
                }
            }
        }
    };

    /**
     * One callback serves all three init loaders; onLoadFinished tells them apart by loader id,
     * and a null result leaves every key unchanged.
     */
    private LoaderManager.LoaderCallbacks<Pair<String, String>> coinInitCallback = new LoaderManager.LoaderCallbacks<Pair<String, String>>() {
        @Override
        public Loader<Pair<String, String>> onCreateLoader(int id, Bundle args) {
            return new CoinInitializerLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Pair<String, String>> loader, Pair<String, String> stringStringPair) {
            if (stringStringPair != null) {
                if (loader.getId() == COIN_INIT_LOADER_ID) {
                    // The pair's first value becomes the stored key and is also passed to the
                    // hook, with the second value as the name.
                    coinKey = stringStringPair.first;
                    coinLoaded(stringStringPair.first, stringStringPair.second);
                } else if (loader.getId() == CURRENCY_INIT_LOADER_ID) {
                    currencyKey = stringStringPair.first;
                    currencyLoaded(stringStringPair.first, stringStringPair.second);
                } else if (loader.getId() == EXCHANGE_INIT_LOADER_ID) {
                    exchangeKey = stringStringPair.first;
                    exchangeLoaded(stringStringPair.first, stringStringPair.second);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Pair<String, String>> loader) {

        }
    };

    protected View.OnClickListener coinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks made before the coin data manager reports data do nothing, so no dialog opens
            // over an empty list.
            if (!isDataAvailable()) {
                return;
            }
            AnalyticsTracker.trackSelectorOpened("coin");
            FragmentManager fragmentManager = getFragmentManager();
            CoinListFragment dialog =
                    CoinListFragment.newInstance(CoinListFragment.CoinEntityType.COIN, getCoinLoaderId(), coinKey, currencyKey, exchangeKey, getLoadChartType());
            // The target is this fragment, which implements
            // CoinListFragment.CoinEntitySelectListener, and the request code marks which selector
            // was opened.
            dialog.setTargetFragment(AbstractCoinMenuFragment.this, SELECT_COIN_REQUEST_CODE);
            dialog.show(fragmentManager, "fragment_select_coin");
        }
    };

    protected View.OnClickListener currencyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!isDataAvailable()) {
                return;
            }
            AnalyticsTracker.trackSelectorOpened("currency");
            FragmentManager fragmentManager = getFragmentManager();
            CoinListFragment dialog = CoinListFragment.newInstance(CoinListFragment.CoinEntityType.CURRENCY,
                    getCurrencyLoaderId(), coinKey, currencyKey, exchangeKey, getLoadChartType());
            dialog.setTargetFragment(AbstractCoinMenuFragment.this, SELECT_CURRENCY_REQUEST_CODE);
            dialog.show(fragmentManager, "fragment_select_currency");
        }
    };

    protected View.OnClickListener exchangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isDataAvailable()) {
                return;
            }
            AnalyticsTracker.trackSelectorOpened("exchange");
            FragmentManager fragmentManager = getFragmentManager();
            CoinListFragment dialog = CoinListFragment.newInstance(CoinListFragment.CoinEntityType.EXCHANGE,
                    getExchangeLoaderId(), coinKey, currencyKey, exchangeKey, getLoadChartType());
            dialog.setTargetFragment(AbstractCoinMenuFragment.this, SELECT_EXCHANGE_REQUEST_CODE);
            dialog.show(fragmentManager, "fragment_select_currency");
        }
    };

    abstract protected void coinLoaded(String key, String name);

    abstract protected void currencyLoaded(String key, String name);

    abstract protected void exchangeLoaded(String key, String name);

    abstract protected void coinDataAvailable();

    abstract protected void onCoinDataStartLoading();

    abstract protected void onCoinDataLoadError();

    abstract protected CoinLoadType getCoinLoadType();

    abstract protected int getCurrencyLoaderId();

    abstract protected int getExchangeLoaderId();

    abstract protected int getCoinLoaderId();

    /**
     * Restores the keys written in onSaveInstanceState; on a fresh creation they stay null until
     * set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            coinKey = savedInstanceState.getString("coin");
            currencyKey = savedInstanceState.getString("currency");
            exchangeKey = savedInstanceState.getString("exchange");

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("exchange", exchangeKey);
        outState.putString("currency", currencyKey);
        outState.putString("coin", coinKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before loadData, so any broadcast that load triggers finds the
        // receiver in place.
        if (!coinLoaded) {
            registerBroadcastReceiver();
            onCoinDataStartLoading();
            BitcoinTickerApplication.getInstance().getCoinDataManager()
                    .loadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs whether or not onResume registered the receiver; LocalBroadcastManager ignores an
        // unregister call for a receiver it does not hold.
        unregisterBroadcastReceiver();
    }

    /**
     * Chart type 0 is sent to both the selector dialogs and the init loaders unless a subclass
     * overrides this.
     */
    protected int getLoadChartType() {
        return 0;
    }

    private boolean isDataAvailable() {
        return BitcoinTickerApplication.getInstance().getCoinDataManager().isDataAvailable();
    }

    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CoinEvent.DATA_AVAILABLE.getAction());
        intentFilter.addAction(CoinEvent.DATA_LOAD_ERROR.getAction());
        // The application context is used, so the receiver is registered with the same
        // LocalBroadcastManager instance in both register and unregister.
        LocalBroadcastManager.getInstance(BitcoinTickerApplication.getInstance().getApplicationContext())
                .registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(BitcoinTickerApplication.getInstance().getApplicationContext())
                .unregisterReceiver(broadcastReceiver);
    }

    /**
     * Does nothing while the fragment is not attached. Otherwise it tells the subclass that
     * loading started and bundles all three current keys, so the loader sees the full selection.
     * The bundle also carries the coin load type, the loader id and the chart type.
     */
    private void updateCoinData(int loaderId) {
        if (!isAdded() || isDetached()) {
            return;
        }
        onCoinDataStartLoading();
        Bundle args = new Bundle();
        args.putString("coin", coinKey);
        args.putString("currency", currencyKey);
        args.putString("exchange", exchangeKey);
        args.putString("coin_load_type", getCoinLoadType().name());
        // The loader id is passed again as load_type, so CoinInitializerLoader receives the same
        // value that onLoadFinished later dispatches on.
        args.putInt("load_type", loaderId);
        args.putInt("chart_type", getLoadChartType());
        // restartLoader drops any earlier loader with this id, so when picks come quickly, only
        // the latest one delivers a result.
        LoaderManager.getInstance(AbstractCoinMenuFragment.this).restartLoader(loaderId, args, coinInitCallback);
    }

    protected void updateCoin() {
        updateCoinData(COIN_INIT_LOADER_ID);
    }

    protected void updateCurrency() {
        updateCoinData(CURRENCY_INIT_LOADER_ID);
    }

    protected void updateExchange() {
        updateCoinData(EXCHANGE_INIT_LOADER_ID);
    }

    @Override
    public void onEntitySelected(CoinListFragment.CoinEntityType type, String key) {
        if (CoinListFragment.CoinEntityType.COIN.equals(type)) {
            if (!key.equals(coinKey)) {
                AnalyticsTracker.trackCoinChanged(key, coinKey);
                coinKey = key;
                coinChanged();
                updateCoin();
            }
        } else if (CoinListFragment.CoinEntityType.CURRENCY.equals(type)) {
            if (!key.equals(currencyKey)) {
                AnalyticsTracker.trackCurrencyChanged(key, currencyKey, coinKey);
                currencyKey = key;
                currencyChanged();
                updateCurrency();
            }
        } else if (CoinListFragment.CoinEntityType.EXCHANGE.equals(type)) {
            if (!key.equals(exchangeKey)) {
                AnalyticsTracker.trackExchangeChanged(key, exchangeKey, coinKey);
                exchangeKey = key;
                exchangeChanged();
                updateExchange();
            }
        }
    }

    abstract protected void coinChanged();

    abstract protected void currencyChanged();

    abstract protected void exchangeChanged();

    public View.OnClickListener getCoinClickListener() {
        return coinClickListener;
    }

    public View.OnClickListener getCurrencyClickListener() {
        return currencyClickListener;
    }

    public View.OnClickListener getExchangeClickListener() {
        return exchangeClickListener;
    }

    protected String getCoinKey() {
        return coinKey;
    }

    protected void setCoinKey(String coinKey) {
        this.coinKey = coinKey;
    }

    protected String getCurrencyKey() {
        return currencyKey;
    }

    protected void setCurrencyKey(String currencyKey) {
        this.currencyKey = currencyKey;
    }

    protected String getExchangeKey() {
        return exchangeKey;
    }

    protected void setExchangeKey(String exchangeKey) {
        this.exchangeKey = exchangeKey;
    }

    /**
     * Clearing a key means the next init loader receives null for that entity in its arguments.
     */
    protected void nullCoinKey() {
        coinKey = null;
    }

    protected void nullCurrencyKey() {
        currencyKey = null;
    }

    protected void nullExchangeKey() {
        exchangeKey = null;
    }

}
