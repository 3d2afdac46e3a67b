/*
 * Shows a live stream of trades for the coin, currency and exchange picked in the menu fragment.
 * The fragment reports a selection through coinDataAvailable, which shows the data layout and
 * calls checkLiveWebSocket. That method runs ExchangeLiveLoader, and a live result for the current
 * exchange starts a CoinRatesAsyncTask. Its setCoinRates callback feeds trades to the list and the
 * adapter. The task is closed on pause and restarted on resume once all three keys are set, and
 * the keys and the collected trades survive rotation through the saved instance state.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.ExchangeLive;
import st.brothas.mtgoxwidget.app.entity.LiveTransaction;
import st.brothas.mtgoxwidget.app.entity.LiveTransactions;
import st.brothas.mtgoxwidget.app.loader.ExchangeLiveLoader;
import st.brothas.mtgoxwidget.app.network.websocket.CoinRatesAsyncTask;
import st.brothas.mtgoxwidget.app.state.LoadingState;
import st.brothas.mtgoxwidget.app.ui.adapter.LiveTradesAdapter;
import st.brothas.mtgoxwidget.app.ui.fragment.LiveTradesMenuFragment;

public class LiveTradesActivity extends BillingActivity implements LiveTradesMenuFragment.LiveTradesDataListener, CoinRatesAsyncTask.CoinRatesUpdate {

    private static final int EXCHANGE_LIVE_LOADER_ID = 1;
    /**
     * Request code that loadPaidData reacts to; any other code is ignored.
     */
    private static int LOAD_LIVE_TRADES = 90;
    private static String LIVE_TRANSACTION_LIST="LIVE_TRANSACTION_LIST";

    private LiveTradesAdapter liveTradesAdapter;
    /**
     * Collects every trade received so far, so onSaveInstanceState can parcel the whole history
     * while the adapter gets one batch at a time.
     */
    private ArrayList<LiveTransaction> liveTransactionList;
    private RecyclerView recyclerView;
    private boolean coinDataAvailable = false;
    private LoadingState loadingState;
    private String coinKey, currencyKey, exchangeKey;
    private FrameLayout operationsDataLayout;
    private LinearLayout loadingLayout, ratesErrorLoadLayout;
    /**
     * Set true when a batch arrives, false whenever the task is closed, and otherwise by the
     * task's reachability callback.
     */
    private boolean webSocketReachability;

    /**
     * Holds at most one running stream task; null when none runs, which is what lets
     * webSocketStart create a new one.
     */
    private CoinRatesAsyncTask coinRatesAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_trades_activity);
        initMenu(savedInstanceState);
        operationsDataLayout = (FrameLayout) findViewById(R.id.content_layout);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        ratesErrorLoadLayout = (LinearLayout) findViewById(R.id.ratesErrorLoadLayout);
        // recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.operationsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        liveTradesAdapter = new LiveTradesAdapter();
        recyclerView.setAdapter(liveTradesAdapter);
        // init recycler list
        liveTransactionList = new ArrayList<LiveTransaction>();
        // Runs after the adapter and the empty list exist, because restored trades replace that
        // list and are pushed into the adapter.
        initValues(savedInstanceState);
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_live_trades;
    }

    @Override
    protected boolean needsBillingOnCreate() {
        return false;
    }

    @Override
    protected void showLoading() {
        // Posts to the UI thread so the view changes happen there whatever thread called this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutLoading();
            }
        });
    }

    @Override
    protected void onErrorResult(final int messageID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutRatesErrorLoad();
                AlertDialog.Builder builder = new AlertDialog.Builder(LiveTradesActivity.this);
                builder.setMessage(getString(messageID));
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing the error also closes the screen.
                        finish();
                    }
                });
                // Skips the dialog when the activity is already finishing, because its window may
                // no longer be usable.
                if (!LiveTradesActivity.this.isFinishing()) {
                    builder.create().show();
                }
            }
        });
    }

    @Override
    protected void onCanceled() {
        finish();
    }

    @Override
    protected void loadPaidData(int requestCode) {
        if (requestCode == LOAD_LIVE_TRADES) {
            layoutLoadSuccess();
            checkLiveWebSocket();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a fresh start the keys are null, so nothing streams until the fragment reports a
        // selection or restored keys exist.
        if (isDataNotNull()) {
            checkLiveWebSocket();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the socket task whenever the screen leaves the foreground; onResume starts a new
        // one.
        webSocketClose();
    }

    private void initValues(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // All three keys must be present; a partial set is ignored and leaves the keys null.
            if (savedInstanceState.containsKey("coin") && savedInstanceState.containsKey("exchange") && savedInstanceState.containsKey
                    ("currency")) {
                this.coinKey = savedInstanceState.getString("coin");
                this.exchangeKey = savedInstanceState.getString("exchange");
                this.currencyKey = savedInstanceState.getString("currency");
            }
            if (savedInstanceState.containsKey(LIVE_TRANSACTION_LIST)) {
                // Replaces the empty list from onCreate so later batches append to the restored
                // history.
                liveTransactionList = savedInstanceState.getParcelableArrayList(LIVE_TRANSACTION_LIST);
                liveTradesAdapter.setItems(liveTransactionList);
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys are saved only as a complete triple, which matches the check in initValues.
        if (isDataNotNull()) {
            outState.putString("coin", this.coinKey);
            outState.putString("exchange", this.exchangeKey);
            outState.putString("currency", this.currencyKey);
        }
        // An empty list is not saved; on restore the list then stays the fresh empty one.
        if (liveTransactionList != null && !liveTransactionList.isEmpty()) {
            outState.putParcelableArrayList(LIVE_TRANSACTION_LIST, liveTransactionList);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void coinDataStartLoading() {
        layoutLoading();
    }

    @Override
    public void coinDataAvailable(String coinKey, String currencyKey, String exchangeKey) {
        // if data was previously loaded
        if (isDataNotNull()) {
            // Clears old trades only when the selection changed. Switching the exchange while
            // keeping coin and currency clears both adapter and list, while reporting the same
            // triple again keeps them.
            if (!(this.coinKey.equals(coinKey) && this.currencyKey.equals(currencyKey) && this.exchangeKey.equals(exchangeKey))) {
                if (liveTradesAdapter != null) {
                    liveTradesAdapter.clearItems();
                    liveTransactionList.clear();
                }
            }
        }
        this.coinKey = coinKey;
        this.currencyKey = currencyKey;
        this.exchangeKey = exchangeKey;
        // This flag is the only gate in checkStatusesAndLoadData; once set here it stays set.
        this.coinDataAvailable = true;
        checkStatusesAndLoadData();
    }

    private void checkStatusesAndLoadData() {
        if (coinDataAvailable) {
            layoutLoadSuccess();
            checkLiveWebSocket();
        }
    }

    @Override
    public void coinDataErrorLoad() {
        layoutRatesErrorLoad();
    }

    // handling layouts
    private void layoutRatesErrorLoad() {
        operationsDataLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        ratesErrorLoadLayout.setVisibility(View.VISIBLE);
    }

    private void layoutLoading() {
        operationsDataLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        ratesErrorLoadLayout.setVisibility(View.GONE);
    }

    private void layoutLoadSuccess() {
        operationsDataLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        ratesErrorLoadLayout.setVisibility(View.GONE);
    }

    @Override
    public void setCoinRates(LiveTransactions liveTransactions) {
        // A null batch is treated as a failed stream and shows the error layout.
        if (liveTransactions != null) {
            webSocketReachability = true;
            // add items to list
            liveTransactionList.addAll(liveTransactions.getLiveTransactionList());
            liveTradesAdapter.setItems(liveTransactions.getLiveTransactionList());
            recyclerView.scrollToPosition(0);
        } else {
            layoutRatesErrorLoad();
        }
    }

    @Override
    public void reachability(boolean value) {
        this.webSocketReachability = value;
    }

    // web sockets
    private void checkLiveWebSocket() {
        // Closes any running task first, so a reselection or resume never leaves two streams open.
        webSocketClose();
        Bundle bundle = createWebSocketBundle();
        // A null bundle means some key is missing, and then nothing is loaded.
        if (bundle != null) {
            Loader<ExchangeLive> exchangeLoader = provideLoaderManager().getLoader(EXCHANGE_LIVE_LOADER_ID);
            // initLoader is used only the first time. Later calls use restartLoader, because
            // initLoader with an existing id would keep the old loader and its old arguments.
            if (exchangeLoader == null) {
                provideLoaderManager().initLoader(EXCHANGE_LIVE_LOADER_ID, bundle, exchangeLiveCallbacks);
            } else {
                provideLoaderManager().restartLoader(EXCHANGE_LIVE_LOADER_ID, bundle, exchangeLiveCallbacks);
            }
        }
    }

    private LoaderManager.LoaderCallbacks<ExchangeLive> exchangeLiveCallbacks = new LoaderManager.LoaderCallbacks<ExchangeLive>() {

        @Override
        public Loader<ExchangeLive> onCreateLoader(int id, Bundle args) {
            return new ExchangeLiveLoader(LiveTradesActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<ExchangeLive> loader, ExchangeLive exchangeLive) {
            // A missing result or one whose live flag is false starts no stream; the data layout
            // stays as it is.
            if (exchangeLive != null && exchangeLive.getLive()) {
                webSocketStart(exchangeLive);
            }
        }

        @Override
        public void onLoaderReset(Loader<ExchangeLive> loader) {
        }
    };

    public void webSocketStart(final ExchangeLive exchangeLive) {
        // Drops results for any exchange other than the current one, such as a result that arrives
        // after the user switched exchanges.
        if (exchangeLive.getExchangeKey().equals(this.exchangeKey)) {
            // If a task already exists, this call closes it instead of starting another.
            // checkLiveWebSocket closes the task beforehand, so its normal path finds null here.
            if (coinRatesAsyncTask == null) {
                coinRatesAsyncTask = new CoinRatesAsyncTask(createWebSocketBundle(), LiveTradesActivity.this);
                coinRatesAsyncTask.execute();
            } else {
                webSocketClose();
            }
        }
    }

    private void webSocketClose() {
        webSocketReachability = false;
        if (coinRatesAsyncTask != null) {
            // Cancels with interruption and clears the reference so webSocketStart can create a
            // fresh task.
            coinRatesAsyncTask.cancel(true);
            coinRatesAsyncTask = null;
        }
    }

    private Bundle createWebSocketBundle() {
        // Returns a bundle only when all three keys are set; checkLiveWebSocket treats null as
        // nothing to load.
        if (isDataNotNull()) {
            Bundle bundle = new Bundle();
            bundle.putString("coin", this.coinKey);
            bundle.putString("exchange", this.exchangeKey);
            bundle.putString("currency", this.currencyKey);
            return bundle;
        }
        return null;
    }

    // util
    private boolean isDataNotNull() {
        // True only when coin, currency and exchange are all non-null; a half-filled selection
        // counts as absent.
        return this.coinKey != null && this.currencyKey != null && this.exchangeKey != null;
    }
}
