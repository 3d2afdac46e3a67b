/*
 * Hosts a preference fragment with four list preferences, each bound to an enum kept in AppStore.
 * Each list starts at its enum's current value, and picking a new entry only changes the summary
 * shown. Nothing is written to AppStore until the save menu item is chosen, which stores all four
 * values, returns RESULT_OK and closes the activity. Leaving any other way keeps the
 * RESULT_CANCELED set when the preferences are created.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.LivePriceUpdate;
import st.brothas.mtgoxwidget.app.entity.ShowVolumeChart;
import st.brothas.mtgoxwidget.app.entity.UpdateRates;
import st.brothas.mtgoxwidget.app.entity.VolumeChartSize;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class SettingsActivity extends MenuActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        initMenu(savedInstanceState);

        // The fragment manager restores the fragment after recreation, so it is added only on a
        // fresh start; this avoids stacking a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, new SettingsFragment()).commit();
        }
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_settings;
    }

    /**
     * Holds the four preferences as fields so the save handler can read their selected values
     * later.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        private ListPreference updateRatesPref;
        private ListPreference allowLivePriceUpdate;
        private ListPreference showVolumeChartPref;
        private ListPreference volumeChartSizePref;

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            // Required so the fragment's own onCreateOptionsMenu and onOptionsItemSelected take
            // part in the activity's menu.
            setHasOptionsMenu(true);

            // The screen is built in code, with the current values from AppStore as starting
            // points.
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

            // show volume chart
            final ShowVolumeChart showVolumeChart = AppStore.getInstance().getShowVolumeChart();
            showVolumeChartPref = new ListPreference(getActivity());
            String[] labels = ShowVolumeChart.getLabels(getActivity());
            String[] values = ShowVolumeChart.getValues();
            showVolumeChartPref.setEntries(labels);
            showVolumeChartPref.setEntryValues(values);
            showVolumeChartPref.setKey("show_volume_chart");
            showVolumeChartPref.setDialogTitle(R.string.setup_show_volume_chart);
            showVolumeChartPref.setTitle(R.string.setup_show_volume_chart);
            // The current enum's ordinal picks the entry, so getValues() must list values in the
            // enum's declaration order. For example, the second constant, ordinal 1, selects the
            // second value. The summary then shows the matching label from getLabels.
            showVolumeChartPref.setValueIndex(showVolumeChart.ordinal());
            showVolumeChartPref.setSummary(showVolumeChartPref.getEntry());

            showVolumeChartPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Entry values are turned back into enums with valueOf, so each must be the
                    // exact name of a ShowVolumeChart constant, or this throws
                    // IllegalArgumentException. Returning true lets the list accept the new value;
                    // only the summary changes here.
                    ShowVolumeChart newShowVolumeChart = ShowVolumeChart.valueOf(String.valueOf(newValue));
                    showVolumeChartPref.setSummary(newShowVolumeChart.getLabel());
                    return true;
                }
            });

            final UpdateRates updateRates = AppStore.getInstance().getUpdateRates();
            updateRatesPref = new ListPreference(getActivity());
            labels = UpdateRates.getLabels(getActivity());
            values = UpdateRates.getValues();
            updateRatesPref.setKey("update_rates");
            updateRatesPref.setEntries(labels);
            updateRatesPref.setEntryValues(values);
            updateRatesPref.setDialogTitle(R.string.setup_update_rates);
            updateRatesPref.setTitle(R.string.setup_update_rates);
            // Same ordinal-to-index rule as above: UpdateRates.getValues() must list its values in
            // enum order.
            updateRatesPref.setValueIndex(updateRates.ordinal());
            updateRatesPref.setSummary(updateRatesPref.getEntry());

            updateRatesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    UpdateRates newUpdateRates = UpdateRates.valueOf(String.valueOf(newValue));
                    // The summary comes from the enum's display resource id rather than from the
                    // list entry label.
                    updateRatesPref.setSummary(newUpdateRates.getDisplayResId());
                    return true;
                }
            });

            final LivePriceUpdate livePrice = AppStore.getInstance().getLivePriceUpdate();
            allowLivePriceUpdate = new ListPreference(getActivity());
            allowLivePriceUpdate.setEntries(LivePriceUpdate.getLabels(getActivity()));
            allowLivePriceUpdate.setEntryValues(LivePriceUpdate.getValues());
            allowLivePriceUpdate.setKey("live_price_update_mode");
            allowLivePriceUpdate.setDialogTitle(R.string.setup_live_price_update);
            allowLivePriceUpdate.setTitle(R.string.setup_live_price_update);
            // The same ordinal rule applies to LivePriceUpdate.
            allowLivePriceUpdate.setValueIndex(livePrice.ordinal());
            allowLivePriceUpdate.setSummary(allowLivePriceUpdate.getEntry());

            allowLivePriceUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    LivePriceUpdate newLivePriceUpdate = LivePriceUpdate.valueOf(String.valueOf(newValue));
                    allowLivePriceUpdate.setSummary(newLivePriceUpdate.getLabelResId());
                    return true;
                }
            });

            // set Volume chart size
            final VolumeChartSize chartSize = AppStore.getInstance().getVolumeChartSize();
            volumeChartSizePref = new ListPreference(getActivity());
            volumeChartSizePref.setEntries(VolumeChartSize.getLabels(getActivity()));
            volumeChartSizePref.setEntryValues(VolumeChartSize.getValues());
            volumeChartSizePref.setKey("volume_chart_size");
            volumeChartSizePref.setDialogTitle(R.string.setup_volume_chart_size);
            volumeChartSizePref.setTitle(R.string.setup_volume_chart_size);
            volumeChartSizePref.setValueIndex(chartSize.ordinal());
            volumeChartSizePref.setSummary(volumeChartSizePref.getEntry());

            volumeChartSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    VolumeChartSize newVolumeChartSize = VolumeChartSize.valueOf(String.valueOf(newValue));
                    volumeChartSizePref.setSummary(newVolumeChartSize.getLabel());
                    return true;
                }
            });

            // Preferences appear on screen in this order, which differs from the order they are
            // built in above.
            root.addPreference(showVolumeChartPref);
            root.addPreference(volumeChartSizePref);
            root.addPreference(updateRatesPref);
            root.addPreference(allowLivePriceUpdate);
            setPreferenceScreen(root);

            // Defaults the result to cancelled, so backing out without saving reports
            // RESULT_CANCELED to the caller.
            getActivity().setResult(Activity.RESULT_CANCELED);
        }

        @Override
        public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
            inflater.inflate(R.menu.save, menu);
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            // The save item turns every preference's current selection back into its enum with
            // valueOf. It writes all four to AppStore, even unchanged ones, then reports RESULT_OK
            // and finishes the activity.
            if (item.getItemId() == R.id.widget_add) {
                ShowVolumeChart showVolumeChart = ShowVolumeChart.valueOf(showVolumeChartPref.getValue());
                Logger.getInstance().info(SettingsActivity.class, "ShowVolumeChart = " + showVolumeChart.name());
                AppStore.getInstance().setShowVolumeChart(showVolumeChart);

                UpdateRates updateRates = UpdateRates.valueOf(updateRatesPref.getValue());
                Logger.getInstance().info(SettingsActivity.class, "UpdateRates = " + updateRates.name());
                AppStore.getInstance().setUpdateRates(updateRates);

                VolumeChartSize volumeChartSize = VolumeChartSize.valueOf(volumeChartSizePref.getValue());
                Logger.getInstance().info(SettingsActivity.class, "VolumeChartSize = " + volumeChartSize.name());
                AppStore.getInstance().setVolumeChartSize(volumeChartSize);

                LivePriceUpdate livePriceUpdate = LivePriceUpdate.valueOf(allowLivePriceUpdate.getValue());
                Logger.getInstance().info(SettingsActivity.class, "LivePriceUpdate = " + livePriceUpdate.name());
                AppStore.getInstance().setLivePriceUpdate(livePriceUpdate);

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            // The save item also falls through to the default handling here, after the activity
            // has been asked to finish.
            return super.onOptionsItemSelected(item);
        }
    }
}
