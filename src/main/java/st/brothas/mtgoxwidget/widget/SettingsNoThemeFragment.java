/*
 * Widget setup screen for widgets whose theme and display flags are fixed by the caller, so the
 * user picks only coin, exchange, currency and refresh interval. newInstance packs the widget id,
 * type, theme and flags into the fragment arguments, and onCreate reads them back, restores or
 * looks up the chosen coin and builds the preference tree. The base class shows that tree once the
 * coin, exchange and currency lists have loaded. Choosing the add menu item writes every setting
 * to WidgetStore, returns RESULT_OK with the widget id to the host and triggers a first widget
 * update.
 */
package st.brothas.mtgoxwidget.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import android.view.MenuItem;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;

public class SettingsNoThemeFragment extends SettingsRootFragment {

    private ListPreference refreshIntervalPref;

    private boolean showExchangeName;
    private boolean showHighLow;
    private boolean showUpdateTime;
    /**
     * Theme and the three show flags are never edited on this screen; they are carried from the
     * arguments to the save step unchanged.
     */
    private Theme theme;

    private int widgetId;

    /**
     * Every key must be set here, because onCreate reads each one back. themeNameId is unboxed
     * into the bundle, so a null theme id throws. WidgetType.valueOf in onCreate also needs the
     * type name stored here.
     */
    public static SettingsNoThemeFragment newInstance (int widgetId, WidgetType widgetType,
                                                       Integer themeNameId, boolean showExchangeName,
                                                       boolean showHighLow, boolean showUpdateTime) {
        SettingsNoThemeFragment fragment = new SettingsNoThemeFragment();
        Bundle bdl = new Bundle();
        bdl.putInt(WIDGET_ID, widgetId);
        bdl.putString(WIDGET_TYPE, widgetType.name());
        bdl.putInt(WIDGET_THEME, themeNameId);
        bdl.putBoolean(WIDGET_EXCHANGE_NAME, showExchangeName);
        bdl.putBoolean(WIDGET_HIGH_LOW, showHighLow);
        bdl.putBoolean(WIDGET_UPDATE_TIME, showUpdateTime);
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getArguments().getInt(WIDGET_ID);
        widgetType = WidgetType.valueOf(getArguments().getString(WIDGET_TYPE));
        theme = Theme.valueFor(getArguments().getInt(WIDGET_THEME));
        showExchangeName = getArguments().getBoolean(WIDGET_EXCHANGE_NAME);
        showHighLow = getArguments().getBoolean(WIDGET_HIGH_LOW);
        showUpdateTime = getArguments().getBoolean(WIDGET_UPDATE_TIME);
        // After recreation, the keys the user had already picked are restored, so the lists reopen
        // on the same choices. On a fresh start, only the coin is preset from the widget's stored
        // settings; exchange and currency stay null, so the base class later defaults them to the
        // first entry of each loaded list.
        if (savedInstanceState != null) {
            coinKey = savedInstanceState.getString(COIN);
            exchangeKey = savedInstanceState.getString(EXCHANGE);
            currencyKey = savedInstanceState.getString(CURRENCY);
        } else {
            coinKey = WidgetStore.getCoin(getActivity(), widgetId, widgetType);
        }
        // The tree is built into root but not shown yet; the base class's onStart shows a loading
        // screen and swaps root in after the currency list loads. The options menu must be enabled
        // here for the save item to appear.
        createPreferenceSkeleton();
        setHasOptionsMenu(true);
    }

    /**
     * Builds the preference tree into root. Preference keys are suffixed with widgetId, so values
     * kept for different widgets do not collide. The coin, exchange and currency lists start with
     * no entries; the base class's loader callback fills them later.
     */
    protected void createPreferenceSkeleton () {
        root = getPreferenceManager().createPreferenceScreen(getActivity());

        PreferenceCategory generalCategory = new PreferenceCategory(getActivity());
        generalCategory.setTitle(getString(R.string.setup_category_general));
        root.addPreference(generalCategory);

        coinListPref = new ListPreference(getActivity());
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
        // The refresh interval list is filled from RefreshInterval values and labels right away,
        // unlike the three loaded lists.
        generalCategory.addPreference(refreshIntervalPref);
        refreshIntervalPref.setKey(REFRESH_INTERVAL + widgetId);
        String[] intervalValues = RefreshInterval.getValues();
        String[] intervalLabels = RefreshInterval.getLabels(getActivity());
        refreshIntervalPref.setEntries(intervalLabels);
        refreshIntervalPref.setEntryValues(intervalValues);
        refreshIntervalPref.setDialogTitle(R.string.setup_interval);
                refreshIntervalPref.setTitle(R.string.setup_interval);
        // setValueIndex takes a position in intervalValues, so THIRTY_MIN's ordinal must match its
        // position in RefreshInterval.getValues().
        refreshIntervalPref.setValueIndex(RefreshInterval.THIRTY_MIN.ordinal());
        refreshIntervalPref.setSummary(RefreshInterval.THIRTY_MIN.getDisplayResId());
        refreshIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Entry values are RefreshInterval constant names, so valueOf recovers the chosen
                // interval and its label becomes the summary. Returning true lets the preference
                // keep the new value.
                refreshIntervalPref.setSummary(
                        RefreshInterval.valueOf((String) newValue).getDisplayResId());
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.widget_add:
                // Saving goes ahead only when the currency list holds a value and the exchange and
                // currency keys are set; otherwise the tap is ignored and the host gets no result.
                String currency = currencyListPref.getValue();
                if (currency != null && exchangeKey != null && currencyKey != null) {
                    // The coin, exchange and currency saved here come from the tracked key fields,
                    // which the change listeners keep current, not from the list preferences
                    // themselves.
                    WidgetStore.setCoin(getActivity(), widgetId, coinKey, widgetType);
                    WidgetStore.setExchange(getActivity(), widgetId, exchangeKey, widgetType);
                    WidgetStore.setCurrency(getActivity(), widgetId, currencyKey, widgetType);
                    WidgetStore.setRefreshInterval(getActivity(), widgetId,
                        RefreshInterval.valueOf(refreshIntervalPref.getValue()), widgetType);
                    WidgetStore.setTheme(getActivity(), widgetId, theme, widgetType);
                    WidgetStore
                        .setShowExchangeName(getActivity(), widgetId, showExchangeName, widgetType);
                    WidgetStore.setShowHighLow(getActivity(), widgetId, showHighLow, widgetType);
                    WidgetStore
                        .setShowUpdateTime(getActivity(), widgetId, showUpdateTime, widgetType);

                    // The widget host expects RESULT_OK with EXTRA_APPWIDGET_ID to confirm that
                    // the configured widget should be added.
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    getActivity().setResult(Activity.RESULT_OK, resultValue);
                    getActivity().finish();
                    // Every setting is written to WidgetStore before this update broadcast, so the
                    // widget provider reads the new values when it redraws.
                    updateWidget(widgetId, theme);
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

}
