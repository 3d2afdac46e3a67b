/*
 * Drives the settings screen through Robolectric: each of the first four preference rows is
 * tapped, one entry is picked from the list dialog it opens, and the add-widget menu item then
 * ends the screen. It checks that the activity is finishing with RESULT_OK and that AppStore
 * reports each picked value.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.LivePriceUpdate;
import st.brothas.mtgoxwidget.app.entity.ShowVolumeChart;
import st.brothas.mtgoxwidget.app.entity.UpdateRates;
import st.brothas.mtgoxwidget.app.entity.VolumeChartSize;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the row-th preference and picks the choice-th entry of its list dialog. */
    private static void choose(SettingsActivity activity, int row, int choice) {
        // Looks up the preference fragment's RecyclerView; findViewHolderForAdapterPosition gives
        // null for a row that has no bound view, so the row must already be laid out.
        RecyclerView list = activity.findViewById(androidx.preference.R.id.recycler_view);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Settling lets the click add its dialog fragment before the fragment is looked up by its
        // tag.
        TestHost.settle(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        // Passes choice as both position and id. Callers pass an enum ordinal here, so each
        // dialog's entries must follow the enum's declaration order.
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
        TestHost.settle(100);
    }

    @Test
    public void savesTheFourDisplaySettings() {
        TestHost.server();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestHost.settle(100);
        // Rows 0 to 3 must be chart visibility, chart size, update rate and live price, in the
        // same order as the store getters asserted below.
        choose(activity, 0, ShowVolumeChart.ALWAYS_HIDE.ordinal());
        choose(activity, 1, VolumeChartSize.HALF.ordinal());
        choose(activity, 2, UpdateRates.FIVE_MIN.ordinal());
        choose(activity, 3, LivePriceUpdate.DISABLED.ordinal());
        shadowOf(activity).clickMenuItem(R.id.widget_add);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AppStore store = AppStore.getInstance();
        assertEquals(ShowVolumeChart.ALWAYS_HIDE, store.getShowVolumeChart());
        assertEquals(VolumeChartSize.HALF, store.getVolumeChartSize());
        assertEquals(UpdateRates.FIVE_MIN, store.getUpdateRates());
        assertEquals(LivePriceUpdate.DISABLED, store.getLivePriceUpdate());
    }
}
