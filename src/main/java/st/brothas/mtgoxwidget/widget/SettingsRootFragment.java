/*
 * Shared base for widget setup screens. It waits until coin data is available, then fills three
 * dependent lists in turn: coins, exchanges for the chosen coin, and currencies for the chosen
 * coin and exchange. onStart shows a loading screen, listens for coin data events and asks the
 * coin data manager to load. On DATA_AVAILABLE it starts loader 1, whose result starts loader 2,
 * whose result starts loader 3; only then does the subclass's root screen replace the loading
 * screen. Changing a list clears the keys below it and reloads those lists. Subclasses must build
 * root and the three list preferences before onStart.
 */
package st.brothas.mtgoxwidget.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.CoinEvent;

public abstract class SettingsRootFragment extends PreferenceFragmentCompat {

    /**
     * Keys for fragment arguments and saved state. COIN, EXCHANGE, CURRENCY and REFRESH_INTERVAL
     * also serve as prefixes for per-widget preference keys in subclasses.
     */
    public static final String WIDGET_ID = "widget_id";
    public static final String WIDGET_TYPE = "widget_type";
    public static final String WIDGET_THEME = "widget_theme";
    public static final String WIDGET_EXCHANGE_NAME = "widget_exchange_name";
    public static final String WIDGET_HIGH_LOW = "widget_high_low";
    public static final String WIDGET_UPDATE_TIME = "widget_update_time";
    public static final String THEME = "theme";
    public static final String COIN = "coin_pref";
    public static final String EXCHANGE = "exchange_pref";
    public static final String CURRENCY = "currency_pref";
    public static final String REFRESH_INTERVAL = "refresh_interval";

    /**
     * Stays true until the currency list first finishes loading, so root replaces the loading or
     * error screen only once.
     */
    protected boolean isLoadingShow = true;

    protected ListPreference coinListPref;
    protected ListPreference currencyListPref;
    protected ListPreference exchangeListPref;

    protected PreferenceScreen root;
    protected WidgetType widgetType;

    /**
     * Current selections. Null means none chosen yet, and the loader callback then takes the first
     * key of the loaded list. They are saved in onSaveInstanceState so recreation keeps them.
     */
    protected String coinKey;
    protected String exchangeKey;
    protected String currencyKey;

    /**
     * Set once coin data has arrived, so later onStart calls neither show the loading screen nor
     * ask for the data again.
     */
    protected boolean coinLoaded = false;

    /**
     * Nothing to inflate: subclasses build root in onCreate, and onStart shows it once loaded.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered before loadData is called, so events raised by that call can
        // reach it.
        if (!coinLoaded) {
            setPreferenceScreen(createLoadingPreference());
            isLoadingShow = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CoinEvent.DATA_AVAILABLE.getAction());
            intentFilter.addAction(CoinEvent.DATA_LOAD_ERROR.getAction());
            LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(broadcastReceiver, intentFilter);
            BitcoinTickerApplication.getInstance().getCoinDataManager().loadData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including stops after an onStart that registered nothing because
        // coin data had already loaded.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(COIN, coinKey);
        outState.putString(EXCHANGE, exchangeKey);
        outState.putString(CURRENCY, currencyKey);
    }

    /**
     * DATA_AVAILABLE marks coin data as loaded and starts the chain at the coin list.
     * DATA_LOAD_ERROR shows the error screen and leaves coinLoaded false, so the next onStart
     * shows the loading screen and requests the data again.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CoinEvent.DATA_AVAILABLE.getAction().equals(intent.getAction())) {
                coinLoaded = true;
                updateCoin();
            } else if (CoinEvent.DATA_LOAD_ERROR.getAction().equals(intent.getAction())) {
                setPreferenceScreen(createErrorPreference());
            }
        }
    };

    /**
     * One-item screens shown in place of root while data loads or after a failure.
     */
    private PreferenceScreen createLoadingPreference() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        Preference pref = new Preference(getActivity());
        pref.setTitle(R.string.setup_loading);
        root.addPreference(pref);
        return root;
    }

    private PreferenceScreen createErrorPreference() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        Preference pref = new Preference(getActivity());
        pref.setTitle(R.string.setup_error_load);
        root.addPreference(pref);
        return root;
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE, addressed only to this widget id, to the provider class of
     * widgetType. It then draws a wait message straight away in the given theme through
     * RatesAsyncTask.
     */
    protected void updateWidget(int widgetId, Theme theme) {
        Context context = getActivity();

        // trigger a first update of the widget
        final Intent firstUpdate = new Intent(context, widgetType.getAClass());
        firstUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        firstUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        context.sendBroadcast(firstUpdate);

        // update a widget to put a wait message until the rates is accessed from Internet
        updateWidgetWithWaitMessage(widgetId, theme);
    }

    private void updateWidgetWithWaitMessage (int appWidgetId, Theme theme) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
        RatesAsyncTask.updateWidgetWithWaitMessage(getActivity(), appWidgetManager, appWidgetId, theme, widgetType);
    }

    /**
     * Inflates the save menu, whose widget_add item the subclass handles; it appears only if the
     * subclass enabled its options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    /**
     * One callback serves all three loaders, and the loader id says which list the data is for: 1
     * coin, 2 exchange, 3 currency. Each finished load picks a default key if none is set, fills
     * its list and starts the next loader, so the lists always load in that order.
     */
    private LoaderManager.LoaderCallbacks<CoinEntity> coinLoaderCallback =
        new LoaderManager.LoaderCallbacks<CoinEntity>() {
        @Override
        public Loader<CoinEntity> onCreateLoader(int id, Bundle args) {
            return  new WidgetCoinLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<CoinEntity> loader, CoinEntity data) {
            // A null result at any step replaces the screen with the error message and stops the
            // chain there.
            if (data == null) {
                setPreferenceScreen(createErrorPreference());
            } else if (loader.getId() == WidgetCoinLoader.LOAD_COINS) {
                if (coinKey == null) {
                    // With no coin chosen yet, the first key becomes the default; this needs the
                    // loaded data to hold at least one key.
                    coinKey = data.getKeys()[0];
                }

                updateListPreference(coinListPref, data.getCaptions(), data.getKeys(),
                        coinKey, coinChangeListener);

                updateExchange();
            } else if (loader.getId() == WidgetCoinLoader.LOAD_EXCHANGES) {
                if (exchangeKey == null) {
                    exchangeKey = data.getKeys()[0];
                }

                updateListPreference(exchangeListPref, data.getCaptions(), data.getKeys(),
                        exchangeKey, exchangeChangeListener);

                updateCurrency();
            } else if (loader.getId() == WidgetCoinLoader.LOAD_CURRENCIES) {
                if (currencyKey == null) {
                    currencyKey = data.getKeys()[0];
                }

                updateListPreference(currencyListPref, data.getCaptions(), data.getKeys(),
                        currencyKey, currencyChangeListener);

                // Only the first completed chain swaps root in; reloads after a user change update
                // the lists in place.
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

    /**
     * Picking the current coin again does nothing. A new coin makes the exchange and currency
     * choices invalid, so both are cleared and loader 2 reloads, which then defaults them to the
     * first entries. It always returns true so the list keeps the picked value.
     */
    Preference.OnPreferenceChangeListener coinChangeListener = new Preference
        .OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue != null && !newValue.equals(coinKey)) {
                // The summary shows the caption at the same position as the chosen key in the
                // entry values.
                int index = findIndex(coinListPref.getEntryValues(), (CharSequence) newValue);

                if (index >= 0) {
                    coinListPref.setSummary(coinListPref.getEntries()[index]);
                }
                coinKey = (String) newValue;
                exchangeKey = null;
                currencyKey = null;
                updateExchange();
            }
            return true;
        }
    };

    /**
     * A new exchange clears only the currency choice and reloads loader 3 with the current coin
     * and the new exchange.
     */
    Preference.OnPreferenceChangeListener exchangeChangeListener = new Preference
        .OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue != null && !newValue.equals(exchangeKey)) {
                int index = findIndex(exchangeListPref.getEntryValues(), (CharSequence) newValue);
                if (index >= 0) {
                    exchangeListPref.setSummary(exchangeListPref.getEntries()[index]);
                }
                exchangeKey = (String) newValue;
                currencyKey = null;
                updateCurrency();
            }
            return true;
        }
    };

    /**
     * Currency is the last list in the chain, so a change only updates the key and the summary.
     */
    Preference.OnPreferenceChangeListener currencyChangeListener = new Preference
        .OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue != null && !newValue.equals(currencyKey)) {
                int index = findIndex(currencyListPref.getEntryValues(), (CharSequence) newValue);
                if (index >= 0) {
                    currencyListPref.setSummary(currencyListPref.getEntries()[index]);
                }
                currencyKey = (String) newValue;
            }
            return true;
        }
    };

    /**
     * restartLoader, unlike initLoader, drops any earlier loader with this id, so every request
     * runs again with the current args instead of reusing an old result.
     */
    private void updateCoin() {
        getLoaderManager().restartLoader(WidgetCoinLoader.LOAD_COINS, new Bundle(), coinLoaderCallback);
    }

    private void updateExchange() {
        Bundle args = new Bundle();
        // The parent selections travel to WidgetCoinLoader in args under "coin", and for loader 3
        // also under "exchange".
        args.putString("coin", coinKey);
        getLoaderManager().restartLoader(WidgetCoinLoader.LOAD_EXCHANGES, args, coinLoaderCallback);
    }

    private void updateCurrency() {
        Bundle args = new Bundle();
        args.putString("coin", coinKey);
        args.putString("exchange", exchangeKey);
        getLoaderManager().restartLoader(WidgetCoinLoader.LOAD_CURRENCIES, args, coinLoaderCallback);
    }

    /**
     * Replaces captions and keys with the change listener detached, selects value or the first
     * entry when value is null, then sets the summary to the caption of whatever is selected. If
     * value is not among the keys, setValue still stores it, no index matches, and the summary is
     * left as it was.
     */
    private void updateListPreference(ListPreference preference, String[] captions,
            String[] keys, String value, Preference.OnPreferenceChangeListener listener) {
        preference.setOnPreferenceChangeListener(null);
        preference.setEntries(captions);
        preference.setEntryValues(keys);
        preference.setOnPreferenceChangeListener(listener);

        if (value != null) {
            preference.setValue(value);
        } else {
            preference.setValueIndex(0);
        }
        int index = findIndex(preference.getEntryValues(), preference.getValue());
        if (index >= 0) {
            preference.setSummary(preference.getEntries()[index]);
        }
    }

    /**
     * Linear search that compares string forms, so a String value matches CharSequence entries; it
     * returns -1 when nothing matches. value must be non-null whenever the array has entries.
     */
    private int findIndex(CharSequence[] array, CharSequence value) {
        for (int i = 0; i < array.length; i++) {
            CharSequence entry = array[i];
            if (entry.toString().equals(value.toString())) {
                return i;
            }
        }
        return -1;
    }
}
