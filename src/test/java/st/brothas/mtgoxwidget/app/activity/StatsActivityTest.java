/*
 * Starts the statistics screen against the test server, waits for its list to fill, then checks
 * that the loading layout is gone, the row count, and the caption, value and measure text of two
 * rows.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    private static String row(ListView list, int position) {
        // Builds a fresh row with no recycled view, so rows 6 and 7 can be read whether or not the
        // ListView has laid them out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.stat_caption)).getText() + " "
                + ((TextView) row.findViewById(R.id.stat_value)).getText() + " "
                + ((TextView) row.findViewById(R.id.stat_measure)).getText();
    }

    @Test
    public void showsServerStatistics() {
        TestHost.server();
        StatsActivity activity = Robolectric.buildActivity(StatsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.stats_list_view);
        // The adapter fills asynchronously; without this wait the count and rows would be read
        // from an empty list.
        TestHost.waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(10, list.getAdapter().getCount());
        // row() joins caption, value and measure with single spaces.
        assertEquals("Block reward 3.125 BTC", row(list, 6));
        assertEquals("Difficulty 109.00 T", row(list, 7));
    }
}
