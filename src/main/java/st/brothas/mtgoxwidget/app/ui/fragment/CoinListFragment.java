/*
 * A dialog that lists coins, currencies or exchanges, chosen by the entity type in its arguments,
 * with a search box and favorite toggles. onCreate reads the arguments built by newInstance.
 * onActivityCreated, each debounced search and each favorite toggle then rebuild a Bundle and
 * restart loader 0. onCreateLoader picks CoinLoader, CurrencyLoader or ExchangeLoader by entity
 * type, and onLoadFinished fills or swaps the CoinMenuAdapter cursor, checks the selected row and
 * scrolls. Picking a row hands the key to the target fragment, if it implements
 * CoinEntitySelectListener, and dismisses the dialog.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.analytics.AnalyticsTracker;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.entity.CoinDataResult;
import st.brothas.mtgoxwidget.app.loader.CoinLoader;
import st.brothas.mtgoxwidget.app.loader.CurrencyLoader;
import st.brothas.mtgoxwidget.app.loader.ExchangeLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.CoinMenuAdapter;

public class CoinListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<CoinDataResult>,
        CoinMenuAdapter.CoinMenuListener {

    /**
     * Stored by ordinal in the arguments and rebuilt with values()[ordinal], so the constant order
     * must not change.
     */
    public enum CoinEntityType {
        COIN,
        CURRENCY,
        EXCHANGE
    }

    protected static final String ENTITY_TYPE = "entity_type";
    protected static final String LOADER_TYPE = "loader_type";
    protected static final String CHART_TYPE = "chart_type";

    private static final String VERTICAL_SCROLL_POSITION = "vertical_scroll_position"; 

    private ListView valuesListView;

    private CoinEntityType coinEntityType;
    private int loaderType;
    private CoinMenuAdapter adapter;
    private LocalCoinDataProvider coinDataProvider;

    private String coinKey;
    private String currencyKey;
    private String exchangeKey;

    private int chartType;

    private EditText searchEditText;

    /**
     * Integer.MIN_VALUE means no scroll position is pending. Any other value is a first visible
     * row to restore once on the next load.
     */
    private int scrollPosition = Integer.MIN_VALUE;

    /**
     * Created with the fragment, so search runnables are posted to the looper of the thread that
     * constructed it.
     */
    private Handler searchHandler = new Handler();

    public static CoinListFragment newInstance(CoinEntityType entityType, int loaderType, String coinKey, String currencyKey, String exchangeKey, int chartType) {
        CoinListFragment frag = new CoinListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ENTITY_TYPE, entityType.ordinal());
        bundle.putInt(LOADER_TYPE, loaderType);
        // These literal keys are read back in onCreate and are repeated in the loader bundle by
        // loadData.
        bundle.putString("coin", coinKey);
        bundle.putString("currency", currencyKey);
        bundle.putString("exchange", exchangeKey);
        bundle.putInt(CHART_TYPE, chartType);
        frag.setArguments(bundle);
        return frag;
    }

    public CoinListFragment() {
        // Fetched in the constructor, so the application singleton and its coin data manager must
        // exist whenever the framework recreates this fragment.
        coinDataProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches the view to container when container is not null.
        View view = inflater.inflate(R.layout.coin_list_fragment, container);
        valuesListView = (ListView) view.findViewById(R.id.coin_entity_list);
        searchEditText = (EditText) view.findViewById(R.id.coin_list_search);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                // Debounces typing by dropping any pending search and scheduling a new one 500 ms
                // out. Typing "btc" quickly triggers one load, for "btc", half a second after the
                // last key.
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the load if the dialog was dismissed during the delay, because
                        // restartLoader needs an attached fragment.
                        if(isAdded()) {
                            String searchQuery = charSequence.toString();
                            loadData(searchQuery);

                            if (searchQuery.length() > 0) {
                                // Only non-empty queries are tracked, and only their length is
                                // sent.
                                AnalyticsTracker.trackSelectorSearchUsed(coinEntityType.name().toLowerCase(), searchQuery.length());
                            }
                        }
                    }
                }, 500);

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load uses whatever text the search box holds, which may be restored text after
        // recreation.
        loadData(searchEditText.getText().toString());
    }

    private void loadData(String searchQuery) {
        Bundle bundle = new Bundle();
        bundle.putInt(LOADER_TYPE, loaderType);
        bundle.putString("coin", coinKey);
        bundle.putString("currency", currencyKey);
        bundle.putString("exchange", exchangeKey);
        bundle.putInt(CHART_TYPE, chartType);
        bundle.putString("search", searchQuery);

        // Uses the same id 0 each time, so a new loader built by onCreateLoader replaces the
        // previous one and its pending results.
        LoaderManager.getInstance(this).restartLoader(0, bundle, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        coinEntityType = CoinEntityType.values()[getArguments().getInt(ENTITY_TYPE)];
        loaderType = getArguments().getInt(LOADER_TYPE);
        coinKey = getArguments().getString("coin");
        currencyKey = getArguments().getString("currency");
        exchangeKey = getArguments().getString("exchange");
        chartType = getArguments().getInt(CHART_TYPE);

        // Restores a scroll position saved while a favorite-triggered reload was still pending.
        if (savedInstanceState != null && savedInstanceState.containsKey(VERTICAL_SCROLL_POSITION))
            scrollPosition = savedInstanceState.getInt(VERTICAL_SCROLL_POSITION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved only while a position is waiting to be applied; onLoadFinished clears it once
        // used.
        if (scrollPosition != Integer.MIN_VALUE)
            outState.putInt(VERTICAL_SCROLL_POSITION, scrollPosition);
    }

    @Override
    public Loader<CoinDataResult> onCreateLoader(int loaderId, Bundle bundle) {
        // Each of the three entity types maps to its own loader; all of them receive the same
        // bundle built by loadData.
        if (CoinEntityType.COIN.equals(coinEntityType)) {
            return new CoinLoader(getActivity(), bundle);
        }
        if (CoinEntityType.CURRENCY.equals(coinEntityType)) {
            return new CurrencyLoader(getActivity(), bundle);
        }
        if (CoinEntityType.EXCHANGE.equals(coinEntityType)) {
             return new ExchangeLoader(getActivity(), bundle);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<CoinDataResult> loader, CoinDataResult result) {
        // A null result leaves the current list and adapter untouched.
        if (result == null) return;

        // The adapter is created on the first result only. Later results swap the cursor so the
        // list keeps its adapter.
        if (adapter != null) {
            adapter.swapCursor(result.getCursor());
        } else {
            adapter = new CoinMenuAdapter(getActivity(), 
                    result.getCursor(), 
                    result.getCaptionColumnName(), 
                    result.getFavoriteColumnName(),
                    result.getKeyColumnName(),
                    this);
            valuesListView.setAdapter(adapter);
        }

        // Marks the loader's selected row as checked, which getSelectedPosition later reports to
        // the adapter.
        valuesListView.setItemChecked(result.getSelectedPosition(), true);

        if (scrollPosition != Integer.MIN_VALUE) {            
            // Applies the saved first row once, then resets the marker so the next load scrolls to
            // the selection instead.
            valuesListView.setSelection(scrollPosition);
            scrollPosition = Integer.MIN_VALUE;
        } else {
            // Scroll to current selection but offset by 3 to show a few entries above it
            valuesListView.setSelection(result.getSelectedPosition()-3); 
        }
    }

    @Override
    public void onLoaderReset(Loader<CoinDataResult> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onDataSelected(String key) {
        // The result only goes back if the target fragment implements the listener. The dialog is
        // dismissed either way.
        if (getTargetFragment() instanceof CoinEntitySelectListener) {
            CoinEntitySelectListener listener = (CoinEntitySelectListener) getTargetFragment();
            listener.onEntitySelected(coinEntityType, key);
        }
        // Allows the dismiss even after the host has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void addToFavorite(String key) {
        if (CoinEntityType.COIN.equals(coinEntityType)) {
            // Favorites are added through the favorites store here, while removeFromFavorite goes
            // through the coin data inserter.
            coinDataProvider.getLocalFavoritesStore().addCoinToFavorites(key);
        } else if (CoinEntityType.EXCHANGE.equals(coinEntityType)) {
            coinDataProvider.getLocalFavoritesStore().addExchangeToFavorites(key);
        } else if (CoinEntityType.CURRENCY.equals(coinEntityType)) {
            coinDataProvider.getLocalFavoritesStore().addCurrencyToFavorites(key);
        }
        AnalyticsTracker.trackFavoriteToggled(coinEntityType.name().toLowerCase(), key, "add");

        // Remembers the first visible row so the reloaded list opens at the same place instead of
        // jumping to the selection.
        scrollPosition = valuesListView.getFirstVisiblePosition();
        loadData(searchEditText.getText().toString());
    }

    @Override
    public void removeFromFavorite(String key) {
        if (CoinEntityType.COIN.equals(coinEntityType)) {
            coinDataProvider.getCoinDataInserter().removeCoinFromFavorites(key);
        } else if (CoinEntityType.EXCHANGE.equals(coinEntityType)) {
            coinDataProvider.getCoinDataInserter().removeExchangeFromFavorites(key);
        } else if (CoinEntityType.CURRENCY.equals(coinEntityType)) {
            coinDataProvider.getCoinDataInserter().removeCurrencyFromFavorites(key);
        }
        AnalyticsTracker.trackFavoriteToggled(coinEntityType.name().toLowerCase(), key, "remove");

        scrollPosition = valuesListView.getFirstVisiblePosition();
        loadData(searchEditText.getText().toString());
    }

    @Override
    public int getSelectedPosition() {
        // Reads the row checked by onLoadFinished; the adapter asks for it through the
        // CoinMenuListener interface.
        return valuesListView.getCheckedItemPosition();
    }

    public interface CoinEntitySelectListener {
        void onEntitySelected(CoinEntityType entityType, String key);
    }
}
