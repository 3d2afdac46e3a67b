/*
 * Builds the configuration screen for one app widget and saves what the user picks. On each start,
 * until coin data has arrived, it shows a loading placeholder, listens for a local broadcast from
 * the coin data manager and asks that manager to load. A data-available broadcast starts a chain
 * of three loaders (coins, then exchanges, then currencies), and each finished load fills its list
 * and starts the next. Only after the currencies load is the full settings screen shown. The
 * coinKey, exchangeKey and currencyKey fields hold the current choices, and changing a higher
 * level clears the levels below it. The save menu item writes everything to WidgetStore, returns
 * RESULT_OK with the widget id, finishes the activity and triggers a widget update.
 */
package st.brothas.mtgoxwidget.widget;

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
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.CoinEvent;

public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * COIN, EXCHANGE and CURRENCY serve twice: as keys in the saved-instance bundle, and with the
	 * others as prefixes of preference keys. For example, COIN with widget id 7 gives
	 * "coin_pref7".
	 */
	public static final String COIN = "coin_pref";
	public static final String EXCHANGE = "exchange_pref";
	public static final String CURRENCY = "currency_pref";
	public static final String REFRESH_INTERVAL = "refresh_interval";
	public static final String THEME = "theme";

	/**
	 * Argument keys written by newInstance and read back in onCreatePreferences.
	 */
	private static final String WIDGET_ID = "widget_id";
	private static final String WIDGET_TYPE = "widget_type";

	private ListPreference coinListPref;
	private ListPreference exchangeListPref;
	private ListPreference currencyListPref;
	private ListPreference refreshIntervalPref;
	private ListPreference themePref;
	private CheckBoxPreference displayExchangePref;
	private CheckBoxPreference displayHighLowPref;
	private CheckBoxPreference displayUpdateTime;

	/**
	 * The current selections. A null key means no choice yet, and onLoadFinished then takes the
	 * first key of the loaded list.
	 */
	private String coinKey;
	private String exchangeKey;
	private String currencyKey;

	private PreferenceScreen root;

	/**
	 * True while the loading placeholder is on screen. It makes onLoadFinished swap in root only
	 * once.
	 */
	private boolean isLoadingShow = true;
	/**
	 * Set when DATA_AVAILABLE arrives. After that, onStart no longer shows the placeholder or
	 * requests data.
	 */
	private boolean coinLoaded = false;

	private int widgetId;
	private WidgetType widgetType;

	/**
	 * The widget type is stored by its enum name so that onCreatePreferences can rebuild it with
	 * valueOf. The fragment needs these arguments, so create it through this method.
	 */
	public static SettingsFragment newInstance(final int widgetId, WidgetType widgetType) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle arg = new Bundle(2);
		arg.putInt(WIDGET_ID, widgetId);
		arg.putString(WIDGET_TYPE, widgetType.name());
		fragment.setArguments(arg);

		return fragment;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		widgetId = getArguments().getInt(WIDGET_ID);
		widgetType = WidgetType.valueOf(getArguments().getString(WIDGET_TYPE));
		// After recreation, all three saved keys come back. On a first start only the coin is
		// preset from WidgetStore, so exchange and currency default to the first loaded entries.
		if (savedInstanceState != null) {
			coinKey = savedInstanceState.getString(COIN);
			exchangeKey = savedInstanceState.getString(EXCHANGE);
			currencyKey = savedInstanceState.getString(CURRENCY);
		} else {
			coinKey = WidgetStore.getCoin(getActivity(), widgetId, widgetType);
		}

		// Builds root now but does not show it; onStart puts the loading screen in its place.
		createPreferenceSkeleton();
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// This runs on every start until data arrives. After an error broadcast, coinLoaded stays
		// false, so the next start tries again.
		if (!coinLoaded) {
			setPreferenceScreen(createLoadingPreference());
			isLoadingShow = true;

			IntentFilter intentFilters = new IntentFilter();
			intentFilters.addAction(CoinEvent.DATA_AVAILABLE.getAction());
			intentFilters.addAction(CoinEvent.DATA_LOAD_ERROR.getAction());
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilters);
			BitcoinTickerApplication.getInstance().getCoinDataManager().loadData();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops broadcast callbacks from touching the screen while the fragment is stopped.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(COIN, coinKey);
		outState.putString(EXCHANGE, exchangeKey);
		outState.putString(CURRENCY, currencyKey);
	}

	// ########## Widget Settings ##########

	private void createPreferenceSkeleton() {
		// The coin, exchange and currency lists get no entries here; updateListPreference fills
		// them as each loader finishes.
		root = getPreferenceManager().createPreferenceScreen(getActivity());

		final PreferenceCategory generalCategory = new PreferenceCategory(getActivity());
		generalCategory.setTitle(getString(R.string.setup_category_general));
		root.addPreference(generalCategory);

		coinListPref = new ListPreference(getActivity());
		// Each key ends with the widget id, so two widgets being set up never share a preference
		// key.
		coinListPref.setKey(COIN + widgetId);
		coinListPref.setDialogTitle(R.string.setup_coin);
		coinListPref.setTitle(R.string.setup_coin);
		coinListPref.setOnPreferenceChangeListener(coinChangeListener);
		generalCategory.addPreference(coinListPref);

		exchangeListPref = new ListPreference(getActivity());
		exchangeListPref.setKey(EXCHANGE + widgetId);
		exchangeListPref.setDialogTitle(R.string.setup_exchange);
		exchangeListPref.setTitle(R.string.setup_exchange);
		exchangeListPref.setOnPreferenceChangeListener(exchangeChangeListener);
		generalCategory.addPreference(exchangeListPref);

		currencyListPref = new ListPreference(getActivity());
		currencyListPref.setKey(CURRENCY + widgetId);
		currencyListPref.setDialogTitle(R.string.setup_currency);
		currencyListPref.setTitle(R.string.setup_currency);
		currencyListPref.setOnPreferenceChangeListener(currencyChangeListener);
		generalCategory.addPreference(currencyListPref);

		refreshIntervalPref = new ListPreference(getActivity());
		generalCategory.addPreference(refreshIntervalPref);

		refreshIntervalPref.setKey(REFRESH_INTERVAL + widgetId);
		String[] entryValues = RefreshInterval.getValues();
		String[] labels = RefreshInterval.getLabels(getActivity());
		refreshIntervalPref.setEntries(labels);
		refreshIntervalPref.setEntryValues(entryValues);
		refreshIntervalPref.setDialogTitle(R.string.setup_interval);
		refreshIntervalPref.setTitle(R.string.setup_interval);
		// The default is chosen by ordinal, so RefreshInterval.getValues() must list values in
		// enum order. The listener and the save code call RefreshInterval.valueOf on the entry
		// values, so they must also be constant names.
		refreshIntervalPref.setValueIndex(RefreshInterval.THIRTY_MIN.ordinal());
		refreshIntervalPref.setSummary(RefreshInterval.THIRTY_MIN.getDisplayResId());
		refreshIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				refreshIntervalPref.setSummary(RefreshInterval.valueOf((String) newValue).getDisplayResId());
				return true;
			}
		});

		final PreferenceCategory viewCategory = new PreferenceCategory(getActivity());
		viewCategory.setTitle(getString(R.string.setup_category_view));
		root.addPreference(viewCategory);
		themePref = new ListPreference(getActivity());
		viewCategory.addPreference(themePref);

		themePref.setKey(THEME + widgetId);
		// Only widgets whose suffix matches TWO_X_ONE get the reduced theme list (the flag passed
		// is false).
		String[] themeValues = Theme.getValues(!widgetType.getSuffix().equals(WidgetType.TWO_X_ONE.getSuffix()));
		String[] themeLabels = Theme.getLabels(getActivity(), !widgetType.getSuffix().equals(WidgetType.TWO_X_ONE.getSuffix()));
		themePref.setEntries(themeLabels);
		themePref.setEntryValues(themeValues);
		themePref.setDialogTitle(R.string.setup_theme);
		themePref.setTitle(R.string.setup_theme);
		// SMALL starts on LIGHT. Other types start on BLACK and get the display checkboxes.
		themePref.setValueIndex(Theme.LIGHT.ordinal());
		if (widgetType.equals(WidgetType.SMALL)) {
			themePref.setSummary(Theme.LIGHT.getDisplayResId());
		} else {
			themePref.setValue(Theme.BLACK.name());
			themePref.setSummary(Theme.BLACK.getDisplayResId());
			setSettingsOptions(viewCategory);
		}
		themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				themePref.setSummary(Theme.valueOf((String) newValue).getDisplayResId());
				// LIGHT is detected by comparing display resource ids. Removing before adding
				// keeps the checkboxes from appearing twice when switching between two non-light
				// themes.
				if (Theme.valueOf((String) newValue).getDisplayResId() == Theme.LIGHT.getDisplayResId()) {
					removeSettingsOptions(viewCategory);
				} else {
					removeSettingsOptions(viewCategory);
					setSettingsOptions(viewCategory);
				}

				return true;
			}
		});
	}

	/**
	 * Each call creates new checkbox objects, so choices made before a theme switch are lost. The
	 * update-time box is checked by default only when the widget type's default show time equals
	 * 1.
	 */
	private void setSettingsOptions(PreferenceCategory viewCategory) {
		displayExchangePref = new CheckBoxPreference(getActivity());
		displayExchangePref.setTitle(R.string.setup_displ_name);
		displayExchangePref.setDefaultValue(true);
		viewCategory.addPreference(displayExchangePref);
		displayHighLowPref = new CheckBoxPreference(getActivity());
		displayHighLowPref.setTitle(R.string.setup_displ_hilo);
		displayHighLowPref.setDefaultValue(true);
		viewCategory.addPreference(displayHighLowPref);
		displayUpdateTime = new CheckBoxPreference(getActivity());
		displayUpdateTime.setTitle(R.string.setup_displ_upd_time);
		displayUpdateTime.setDefaultValue(widgetType.getDefaultShowTime() == 1);
		viewCategory.addPreference(displayUpdateTime);
	}

	/**
	 * The null checks matter for SMALL widgets: the first switch to LIGHT happens before any
	 * checkbox has been created.
	 */
	private void removeSettingsOptions(PreferenceCategory viewCategory) {
		if (displayExchangePref != null) {
			viewCategory.removePreference(displayExchangePref);
		}
		if (displayHighLowPref != null) {
			viewCategory.removePreference(displayHighLowPref);
		}
        if (displayUpdateTime != null) {
            viewCategory.removePreference(displayUpdateTime);
        }
	}

	/**
	 * Placeholder screens replace the whole screen. root stays in its field so it can be restored
	 * later.
	 */
	private PreferenceScreen createLoadingPreference() {
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

		Preference loadingPref = new Preference(getActivity());
		loadingPref.setTitle(R.string.setup_loading);
		screen.addPreference(loadingPref);

		return screen;
	}

	private PreferenceScreen createErrorPreference() {
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

		Preference errorPref = new Preference(getActivity());
		errorPref.setTitle(R.string.setup_error_load);
		screen.addPreference(errorPref);

		return screen;
	}

	/**
	 * Sends the standard APPWIDGET_UPDATE broadcast to this widget type's provider class for this
	 * one id, then draws a wait message right away.
	 */
	private void updateWidget(int widgetId, final Theme theme) {
		Context context = getActivity();

		Intent intent = new Intent(context, widgetType.getAClass());
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
		context.sendBroadcast(intent);

		updateWidgetWithWaitMessage(widgetId, theme);
	}

	private void updateWidgetWithWaitMessage(int widgetId, final Theme theme) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
		UpdateWidgetRatesTask.updateWidgetWithWaitMessage(getActivity(), appWidgetManager, widgetId, theme, widgetType);
	}

	// ########## Actions ##########

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.widget_add) {
			// Saving is allowed only once the currency list has a value and the exchange and
			// currency keys are set, which means the whole coin, exchange and currency chain has
			// loaded.
			if (currencyListPref.getValue() != null && exchangeKey != null && currencyKey != null) {
				WidgetStore.setCoin(getActivity(), widgetId, coinKey, widgetType);
				WidgetStore.setExchange(getActivity(), widgetId, exchangeKey, widgetType);
				WidgetStore.setCurrency(getActivity(), widgetId, currencyKey, widgetType);
				WidgetStore.setRefreshInterval(getActivity(), widgetId, RefreshInterval.valueOf(refreshIntervalPref.getValue()), widgetType);
				Theme theme = Theme.valueOf(themePref.getValue());
				WidgetStore.setTheme(getActivity(), widgetId, theme, widgetType);
				// For LIGHT the checkboxes are not on screen, and for SMALL they may never have
				// existed. So fixed flags are stored: exchange name on, high/low off, update time
				// on.
				if (themePref.getValue().equals(Theme.LIGHT.name())) {
					WidgetStore.setShowExchangeName(getActivity(), widgetId, true, widgetType);
					WidgetStore.setShowHighLow(getActivity(), widgetId, false, widgetType);
					WidgetStore.setShowUpdateTime(getActivity(), widgetId, true, widgetType);
				} else {
					WidgetStore.setShowExchangeName(getActivity(), widgetId, displayExchangePref.isChecked(), widgetType);
					WidgetStore.setShowHighLow(getActivity(), widgetId, displayHighLowPref.isChecked(), widgetType);
                    WidgetStore.setShowUpdateTime(getActivity(), widgetId, displayUpdateTime.isChecked(), widgetType);
				}

				Intent intent = new Intent();
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// Returning RESULT_OK with EXTRA_APPWIDGET_ID is how a widget configuration
				// activity tells the host that setup succeeded.
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();

				// This runs after every setting is stored, so the update broadcast reads the new
				// values.
				updateWidget(widgetId, theme);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	// ########## Loader Management ##########

	private void updateCoin() {
		// Without an isAdded guard, LoaderManager would be used on a fragment that is no longer
		// attached. restartLoader drops any loader with the same id, so a new request replaces a
		// stale one.
		if (isAdded()) {
			provideLoaderManager().restartLoader(WidgetCoinLoader.LOAD_COINS, new Bundle(), coinLoaderCallback);
		}
	}

	private void updateExchange() {
		final Bundle args = new Bundle();
		// These "coin" and "exchange" entries are the arguments passed to WidgetCoinLoader through
		// onCreateLoader.
		args.putString("coin", coinKey);

		if (isAdded()) {
			provideLoaderManager().restartLoader(WidgetCoinLoader.LOAD_EXCHANGES, args, coinLoaderCallback);
		}
	}

	private void updateCurrency() {
		final Bundle args = new Bundle();
		args.putString("coin", coinKey);
		args.putString("exchange", exchangeKey);

		if (isAdded()) {
			provideLoaderManager().restartLoader(WidgetCoinLoader.LOAD_CURRENCIES, args, coinLoaderCallback);
		}
	}

	/**
	 * Replaces a list's entries and selects a value, falling back to the first entry when value is
	 * null. The summary changes only if the selected value is among the new entry values. For
	 * example, a restored key missing from the new list leaves findIndex at -1 and the old summary
	 * in place.
	 */
	private void updateListPreference(ListPreference listPreference, String[] titles, String[] values, String value, Preference.OnPreferenceChangeListener listener) {
		listPreference.setOnPreferenceChangeListener(null);
		listPreference.setEntries(titles);
		listPreference.setEntryValues(values);
		listPreference.setOnPreferenceChangeListener(listener);
		if (value != null) {
			listPreference.setValue(value);
		} else {
			listPreference.setValueIndex(0);
		}
		int index = findIndex(listPreference.getEntryValues(), listPreference.getValue());
		if (index >= 0) {
			listPreference.setSummary(listPreference.getEntries()[index]);
		}
	}

	/**
	 * Compares by string content, because entry values are CharSequences and the keys are Strings.
	 * Returns -1 when nothing matches.
	 */
	private int findIndex(CharSequence[] array, CharSequence value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].toString().equals(value.toString())) {
				return i;
			}
		}
		return -1;
	}

	private LoaderManager provideLoaderManager() {
		return LoaderManager.getInstance(this);
	}

	// ########## Callbacks ##########

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// DATA_AVAILABLE starts the loader chain with the coin list. DATA_LOAD_ERROR replaces
			// the screen with the error message.
			if (CoinEvent.DATA_AVAILABLE.getAction().equals(intent.getAction())) {
				coinLoaded = true;
				updateCoin();
			} else if (CoinEvent.DATA_LOAD_ERROR.getAction().equals(intent.getAction())) {
				setPreferenceScreen(createErrorPreference());
			}
		}
	};

	private LoaderManager.LoaderCallbacks<CoinEntity> coinLoaderCallback = new LoaderManager.LoaderCallbacks<CoinEntity>() {

		@Override
		public Loader<CoinEntity> onCreateLoader(int id, Bundle args) {
			return new WidgetCoinLoader(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<CoinEntity> loader, CoinEntity coinEntity) {
			// A null result at any step shows the error screen instead of the settings.
			if (coinEntity != null) {
				// loader ids: 1 = coins, 2 = exchanges, 3 = currencies
				if (loader.getId() == WidgetCoinLoader.LOAD_COINS) {
					if (coinKey == null) {
						// Keeps a restored or stored coin key, and takes the first coin only when
						// none is set.
						coinKey = coinEntity.getKeys()[0];
					}
					updateListPreference(coinListPref, coinEntity.getCaptions(), coinEntity.getKeys(), coinKey, coinChangeListener);
					// Each level starts the next, so the currency list is always loaded for the
					// current coin and exchange.
					updateExchange();
				} else if (loader.getId() == WidgetCoinLoader.LOAD_EXCHANGES) {
					if (exchangeKey == null) {
						exchangeKey = coinEntity.getKeys()[0];
					}
					updateListPreference(exchangeListPref, coinEntity.getCaptions(), coinEntity.getKeys(), exchangeKey, exchangeChangeListener);
					updateCurrency();
				} else if (loader.getId() == WidgetCoinLoader.LOAD_CURRENCIES) {
					if (currencyKey == null) {
						currencyKey = coinEntity.getKeys()[0];
					}

					updateListPreference(currencyListPref, coinEntity.getCaptions(), coinEntity.getKeys(), currencyKey, currencyChangeListener);

					// Later reloads, such as after a coin change, update the lists in place
					// without switching screens again.
					if (isLoadingShow) {
						isLoadingShow = false;
						setPreferenceScreen(root);
					}
				}
			} else {
				setPreferenceScreen(createErrorPreference());
			}
		}

		@Override
		public void onLoaderReset(Loader<CoinEntity> loader) {
		}
	};

	/**
	 * Picking the coin that is already set does nothing. A different coin clears the exchange and
	 * currency keys, so the reloads select the first entries, and updateExchange in turn reloads
	 * the currencies. Returning true lets the preference keep the new value.
	 */
	Preference.OnPreferenceChangeListener coinChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (newValue != null) {
				if (!newValue.equals(coinKey)) {
					int index = findIndex(coinListPref.getEntryValues(), (CharSequence) newValue);
					if (index >= 0) {
						coinListPref.setSummary(coinListPref.getEntries()[index]);
					}
					coinKey = (String) newValue;
					exchangeKey = null;
					currencyKey = null;
					updateExchange();
				}
			}
			return true;
		}
	};

	/**
	 * Same pattern one level down: a new exchange clears only the currency key and reloads the
	 * currency list.
	 */
	Preference.OnPreferenceChangeListener exchangeChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (newValue != null) {
				if (!newValue.equals(exchangeKey)) {
					int index = findIndex(exchangeListPref.getEntryValues(), (CharSequence) newValue);
					if (index >= 0) {
						exchangeListPref.setSummary(exchangeListPref.getEntries()[index]);
					}
					exchangeKey = (String) newValue;
					currencyKey = null;
					updateCurrency();
				}
			}
			return true;
		}
	};

	/**
	 * The currency is the last level, so a change only updates the summary and currencyKey, with
	 * no reload.
	 */
	Preference.OnPreferenceChangeListener currencyChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (newValue != null) {
				if (!newValue.equals(currencyKey)) {
					int index = findIndex(currencyListPref.getEntryValues(), (CharSequence) newValue);
					if (index >= 0) {
						currencyListPref.setSummary(currencyListPref.getEntries()[index]);
					}
					currencyKey = (String) newValue;
				}
			}
			return true;
		}
	};
}
