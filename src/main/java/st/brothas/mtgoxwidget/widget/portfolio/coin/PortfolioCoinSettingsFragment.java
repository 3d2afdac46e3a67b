/*
 * Provides the configuration screen for a portfolio coin widget, built in code rather than from
 * XML. On first start it shows a loading placeholder, listens for coin-data local broadcasts and
 * asks the shared coin data manager to load. When data arrives it restarts a loader whose
 * CoinEntity fills the coin list and swaps in the real settings. The save menu item stores the
 * coin and refresh interval in WidgetStore, redraws the widget and returns RESULT_OK to the host.
 * The fields coinLoaded, coinKey and isLoadingShow carry this progress across callbacks and
 * restarts.
 */
package st.brothas.mtgoxwidget.widget.portfolio.coin;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.CoinEvent;
import st.brothas.mtgoxwidget.widget.CoinEntity;
import st.brothas.mtgoxwidget.widget.RefreshInterval;
import st.brothas.mtgoxwidget.widget.WidgetStore;

public class PortfolioCoinSettingsFragment extends PreferenceFragmentCompat {

    /**
     * The same strings are used as extras in PortfolioWidgetConfigure.getOpenPortfolioIntent.
     */
    private static final String WIDGET_ID = "widget_id";
    private static final String WIDGET_TYPE = "widget_type";

    /**
     * COIN and REFRESH_INTERVAL are prefixes that get the widget id appended, so each widget has
     * its own preference keys; for widget 7 the coin key is "coin_pref7".
     */
    public static final String COIN = "coin_pref";
    public static final String REFRESH_INTERVAL = "refresh_interval";
    public static final String CURRENCY = "currency_pref";
    public static final String EXCHANGE = "exchange_pref";
    public static final String THEME = "theme";

    private PreferenceScreen root;
    private ListPreference coinListPref;
    private ListPreference refreshIntervalPref;

    private int widgetId;
    private WidgetType widgetType;

    /**
     * True while the loading placeholder is on screen; the first successful load clears it.
     */
    private boolean isLoadingShow = true;
    /**
     * Set only when a CoinEntity arrives. It gates saving and lets a later onStart rebuild the
     * screen without loading again.
     */
    private boolean coinLoaded = false;
    /**
     * Selected coin key. It stays null until the first load, which defaults it to the first key,
     * and it is kept across reloads.
     */
    private String coinKey;

    /**
    * Create a new instance for the given widget id and widget type.
    */
    public static PortfolioCoinSettingsFragment newInstance(int widgetId, WidgetType widgetType) {
        PortfolioCoinSettingsFragment f = new PortfolioCoinSettingsFragment();

        Bundle args = new Bundle(2);
        args.putInt(WIDGET_ID, widgetId);
        args.putString(WIDGET_TYPE, widgetType.name());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        widgetId = getArguments().getInt(WIDGET_ID);
        // Requires the arguments set by newInstance; valueOf throws if the stored name is not a
        // WidgetType constant.
        widgetType = WidgetType.valueOf(getArguments().getString(WIDGET_TYPE));
        setHasOptionsMenu(true);
    }

    /**
     * Left empty because the screens are built at runtime in onStart and the loader callback.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered only on this branch, before loadData, so the result broadcast
        // cannot be missed.
        if (!coinLoaded) {
            setPreferenceScreen(createLoadingPreference());
            isLoadingShow = true;

            //register receive data
            IntentFilter localBroadcast = new IntentFilter();
            localBroadcast.addAction(CoinEvent.DATA_AVAILABLE.getAction());
            localBroadcast.addAction(CoinEvent.DATA_LOAD_ERROR.getAction());
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, localBroadcast);

            BitcoinTickerApplication.getInstance().getCoinDataManager().loadData();
        } else {
            // Data is already loaded, so the settings are rebuilt without another load.
            createPreferenceSkeleton();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private void createPreferenceSkeleton() {
        // The new screen is shown at once and also kept in root for onLoadFinished.
        setPreferenceScreen(root = getPreferenceManager().createPreferenceScreen(getActivity()));

        final PreferenceCategory generalPrefs = new PreferenceCategory(getActivity());
        generalPrefs.setTitle(getString(R.string.setup_category_general));
        root.addPreference(generalPrefs);

        coinListPref = new ListPreference(getActivity());
        coinListPref.setKey(COIN + widgetId);
        coinListPref.setDialogTitle(R.string.setup_coin);
        coinListPref.setTitle(R.string.setup_coin);
        coinListPref.setOnPreferenceChangeListener(coinChangeListener);
        generalPrefs.addPreference(coinListPref);

        //REFRESH_INTERVAL
        // A rebuild keeps the interval already picked; the first build starts at 30 minutes.
        String interval = refreshIntervalPref != null ? refreshIntervalPref.getValue() : RefreshInterval.THIRTY_MIN.name();
        refreshIntervalPref = new ListPreference(getActivity());
        generalPrefs.addPreference(refreshIntervalPref);
        refreshIntervalPref.setKey(REFRESH_INTERVAL + widgetId);
        String[] refreshValues = RefreshInterval.getValues();
        String[] refreshNames = RefreshInterval.getLabels(getActivity());
        refreshIntervalPref.setEntries(refreshNames);
        refreshIntervalPref.setEntryValues(refreshValues);
        refreshIntervalPref.setDialogTitle(R.string.setup_interval);
        refreshIntervalPref.setTitle(R.string.setup_interval);
        refreshIntervalPref.setValue(interval);
        refreshIntervalPref.setSummary(RefreshInterval.valueOf(interval).getDisplayResId());
        refreshIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                refreshIntervalPref.setSummary(RefreshInterval.valueOf((String) newValue).getDisplayResId());
                return true;
            }
        });
    }

    private PreferenceScreen createLoadingPreference() {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        Preference progressPref = new Preference(getActivity());
        progressPref.setTitle(R.string.data_loading);
        screen.addPreference(progressPref);
        return screen;
    }

    private PreferenceScreen createErrorPreference() {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        Preference errorPref = new Preference(getActivity());
        errorPref.setTitle(R.string.setup_error_load);
        screen.addPreference(errorPref);
        return screen;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Before the coin data has loaded, tapping save does nothing.
            case R.id.widget_add:
                if (coinLoaded) {
                    WidgetStore.setCoin(getActivity(), widgetId, coinKey, widgetType);
                    // refreshIntervalPref is non-null here because coinLoaded is set only after
                    // createPreferenceSkeleton runs.
                    WidgetStore.setRefreshInterval(getActivity(), widgetId, RefreshInterval.valueOf(refreshIntervalPref.getValue()), widgetType);

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
                    // Redraws the widget now rather than waiting for its refresh interval.
                    PortfolioCoinWidgetProvider.updateWidget(getActivity(), appWidgetManager, widgetId);

                    // notify parent
                    final Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    // The widget host keeps a newly placed widget only when its configuration
                    // activity returns RESULT_OK with the widget id.
                    getActivity().setResult(Activity.RESULT_OK, resultValue);

                    // close yourself
                    getActivity().finish();
                }
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void updateCoin()
    {
        // A broadcast can arrive after the fragment is detached, when LoaderManager cannot be
        // used.
        if (isAdded()) {
            // restartLoader discards any earlier loader, so each DATA_AVAILABLE event produces a
            // fresh CoinEntity.
            LoaderManager.getInstance(this).restartLoader(PortfolioWidgetCoinLoader.LOAD_PORTFOLIO_COINS, new Bundle(), coinLoaderCallback);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CoinEvent.DATA_AVAILABLE.getAction().equals(intent.getAction())) {
                updateCoin();
            } else if (CoinEvent.DATA_LOAD_ERROR.getAction().equals(intent.getAction())) {
                // A load failure replaces whichever screen is showing with the error message.
                setPreferenceScreen(createErrorPreference());
            }
        }
    };

    private LoaderManager.LoaderCallbacks<CoinEntity> coinLoaderCallback = new LoaderManager.LoaderCallbacks<CoinEntity>() {
        @Override
        public Loader<CoinEntity> onCreateLoader(int id, Bundle bundle) {
            return new PortfolioWidgetCoinLoader(getActivity(), bundle);
        }

        @Override
        public void onLoadFinished(Loader<CoinEntity> loader, CoinEntity coinEntity) {
            if (coinEntity == null) {
                setPreferenceScreen(createErrorPreference());
                return;
            }

            if (loader.getId() == PortfolioWidgetCoinLoader.LOAD_PORTFOLIO_COINS) {
                coinLoaded = true;
                // Each finished load rebuilds the whole screen with new preference objects,
                // keeping the chosen interval.
                createPreferenceSkeleton();

                if (coinKey == null) {
                    // Throws if the entity has no keys; otherwise the first coin becomes the
                    // default choice.
                    coinKey = coinEntity.getKeys()[0];
                }
                updateListPreference(coinListPref, coinEntity.getCaptions(), coinEntity.getKeys(), coinKey, coinChangeListener);

                // Only the first successful load clears the loading flag.
                if (isLoadingShow) {
                    isLoadingShow = false;
                    setPreferenceScreen(root);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<CoinEntity> loader) {
        }
    };

    Preference.OnPreferenceChangeListener coinChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Reselecting the current coin changes nothing. The summary is updated only when the
            // new key is found among the entries.
            if (newValue != null && !newValue.equals(coinKey)) {
                int index = findIndex(coinListPref.getEntryValues(), (CharSequence) newValue);
                if (index >= 0) {
                    coinListPref.setSummary(coinListPref.getEntries()[index]);
                }
                coinKey = (String) newValue;
            }
            // Returning true lets the ListPreference accept and store the new value.
            return true;
        }
    };

    private void updateListPreference(ListPreference listPreference, String[] names, String[] values, String selectedValue, Preference.OnPreferenceChangeListener changeListener) {
        // The change listener is detached while the entries are replaced, then attached again.
        listPreference.setOnPreferenceChangeListener(null);
        listPreference.setEntries(names);
        listPreference.setEntryValues(values);
        listPreference.setOnPreferenceChangeListener(changeListener);

        // Without a selected value the first entry is chosen.
        if (selectedValue != null) {
            listPreference.setValue(selectedValue);
        } else {
            listPreference.setValueIndex(0);
        }

        // A value not found among the entries returns -1 and leaves the summary unchanged.
        int index = findIndex(listPreference.getEntryValues(), listPreference.getValue());
        if (index >= 0) {
            listPreference.setSummary(listPreference.getEntries()[index]);
        }
    }

    /**
     * Linear search comparing by toString, so String and other CharSequence values match by text.
     * It returns the first matching index or -1, and it throws if toFind is null.
     */
    private int findIndex(CharSequence[] list, CharSequence toFind) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].toString().equals(toFind.toString())) {
                return i;
            }
        }
        return -1;
    }
}
