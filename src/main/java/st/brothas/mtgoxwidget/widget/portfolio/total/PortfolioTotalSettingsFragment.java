/*
 * Builds and drives the configuration screen for a portfolio-total widget, where the user chooses
 * how often it refreshes. It first shows a loading placeholder and asks the coin data manager to
 * load data. A local broadcast then swaps in either the refresh-interval list or an error message.
 * The coinLoaded flag is shared by the receiver, onStart and the save handler. Saving stores the
 * interval, updates the widget, returns RESULT_OK with the widget id and finishes the host
 * activity.
 */
package st.brothas.mtgoxwidget.widget.portfolio.total;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.CoinEvent;
import st.brothas.mtgoxwidget.widget.RefreshInterval;
import st.brothas.mtgoxwidget.widget.WidgetStore;

public class PortfolioTotalSettingsFragment extends PreferenceFragmentCompat {

    public static final String DEF_COIN = "btc";
    public static final String DEF_EXCHANGE = "Kraken";

    private static final String WIDGET_ID = "widget_id";
    private static final String WIDGET_TYPE = "widget_type";
    public static final String REFRESH_INTERVAL = "refresh_interval";
    public static final String THEME = "theme";
    public static final String CURRENCY = "currency_pref";


    private int widgetId;
    private WidgetType widgetType;
    private String currencyKey;

    private PreferenceScreen root;
    private ListPreference refreshIntervalPref;
    private ListPreference themePref;
    /**
     * Only the DATA_AVAILABLE broadcast sets this, and nothing resets it. Once true, later onStart
     * calls rebuild the list directly instead of reloading, and the save action is allowed to run.
     */
    private boolean coinLoaded = false;


    /**
     * Registered in onStart only while coinLoaded is false, and unregistered in onStop. On a load
     * error the error screen replaces the loading one while coinLoaded stays false, so saving is
     * ignored and the next onStart shows the loading screen and requests the data again.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CoinEvent.DATA_AVAILABLE.getAction().equals(intent.getAction())) {
                coinLoaded = true;
                createPreferenceSkeleton();
            } else if(CoinEvent.DATA_LOAD_ERROR.getAction().equals(intent.getAction())) {
                setPreferenceScreen(createErrorPreference());
            }
        }
    };

    /**
     * The id and type go into the arguments bundle rather than fields, so onCreate can read them
     * back after the fragment is recreated. The type is stored by its enum name.
     */
    public static PortfolioTotalSettingsFragment newInstance(int widgetId, WidgetType widgetType) {
        PortfolioTotalSettingsFragment f = new PortfolioTotalSettingsFragment();


        Bundle bundle = new Bundle(2);
        bundle.putInt(WIDGET_ID, widgetId);
        bundle.putString(WIDGET_TYPE, widgetType.name());
        f.setArguments(bundle);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getArguments().getInt(WIDGET_ID);
        // valueOf throws if the string is not a constant name; newInstance always writes name(),
        // so the round trip matches.
        widgetType = WidgetType.valueOf(getArguments().getString(WIDGET_TYPE));
        currencyKey = AppStore.getCurrency(getActivity());
        setHasOptionsMenu(true);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered before loadData is called, so a result broadcast right after
        // the request is still caught.
        if(!coinLoaded) {
            setPreferenceScreen(createLoadingPreference());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CoinEvent.DATA_AVAILABLE.getAction());
            intentFilter.addAction(CoinEvent.DATA_LOAD_ERROR.getAction());
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);

            BitcoinTickerApplication.getInstance().getCoinDataManager().loadData();
        } else {
            createPreferenceSkeleton();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Left empty because the screens are built in code from onStart and the broadcast receiver.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Each call creates a new screen and replaces the current one; the interval already picked is
     * carried over.
     */
    private void createPreferenceSkeleton() {

        root = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(root);

        PreferenceCategory generalCat = new PreferenceCategory(getActivity());
        generalCat.setTitle(getString(R.string.setup_category_general));

        root.addPreference(generalCat);




        // A rebuild keeps the interval already picked; the first build starts at thirty minutes.
        String interval = refreshIntervalPref != null ? refreshIntervalPref.getValue() : RefreshInterval.THIRTY_MIN.name();
        refreshIntervalPref = new ListPreference(getActivity());
        generalCat.addPreference(refreshIntervalPref);
        // The key carries the widget id so each widget keeps its own stored value, for example id
        // 42 gives "refresh_interval42".
        refreshIntervalPref.setKey(REFRESH_INTERVAL + widgetId);

        String[] refreshIntervalValuesArray = RefreshInterval.getValues();
        String[] refreshIntervalNamesArray = RefreshInterval.getLabels(getActivity());

        refreshIntervalPref.setEntries(refreshIntervalNamesArray);
        refreshIntervalPref.setEntryValues(refreshIntervalValuesArray);
        refreshIntervalPref.setDialogTitle(R.string.setup_interval);
        refreshIntervalPref.setTitle(R.string.setup_interval);
        refreshIntervalPref.setValue(interval);
        refreshIntervalPref.setSummary(RefreshInterval.valueOf(interval).getDisplayResId());
        refreshIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is one of the entry values, and it goes through valueOf, so those
                // values must be RefreshInterval constant names. The summary is set by hand
                // because it is a fixed resource, not a summary provider.
                refreshIntervalPref.setSummary(RefreshInterval.valueOf((String) newValue).getDisplayResId());
                return true;
            }
        });

    }

    private PreferenceScreen createLoadingPreference() {
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());

        Preference preference = new Preference(getActivity());
        preference.setTitle(R.string.data_loading);

        preferenceScreen.addPreference(preference);
        return preferenceScreen;
    }

    private PreferenceScreen createErrorPreference() {
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());

        Preference preference = new Preference(getActivity());
        preference.setTitle(R.string.setup_error_load);

        preferenceScreen.addPreference(preference);
        return preferenceScreen;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        // The coinLoaded check keeps this from running before createPreferenceSkeleton has created
        // refreshIntervalPref, which would still be null.
        if(itemId == R.id.widget_add && coinLoaded) {

            WidgetStore.setRefreshInterval(getActivity(), widgetId, RefreshInterval.valueOf(refreshIntervalPref.getValue()), widgetType);


            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
            // Updating the widget right away draws its first content, since the host does not send
            // an update for a widget that is being configured.
            PortfolioTotalWidgetProvider.updateWidget(getActivity(), appWidgetManager, widgetId);

            // The result must carry the widget id, or the host treats the configuration as
            // cancelled.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            getActivity().setResult(Activity.RESULT_OK, resultValue);
            getActivity().finish();
        }
        // Control always reaches super, whether or not the save branch ran.
        return super.onOptionsItemSelected(item);
    }
}
