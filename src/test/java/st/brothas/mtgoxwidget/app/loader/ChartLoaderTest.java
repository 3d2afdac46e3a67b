/*
 * Runs ChartLoader directly against the test server for btc/usd over a day. Chart type 0 gives
 * null, and type 3 on Gemini gives an empty list.
 */
package st.brothas.mtgoxwidget.app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;

@RunWith(RobolectricTestRunner.class)
public class ChartLoaderTest {

    @Test
    public void unknownTypeLoadsNothingAndAnExchangeWithoutTradesHasNoCandles() {
        TestHost.server();
        assertNull(load(0, "Kraken"));
        assertEquals(List.of(), load(3, "Gemini"));
    }

    private static Object load(int chartType, String exchange) {
        Bundle args = new Bundle();
        args.putString("coin", "btc");
        args.putString("exchange", exchange);
        args.putString("currency", "usd");
        // Period and type travel as ints, the period as the ChartPeriod ordinal.
        args.putInt(ChartLoader.CHART_PERIOD_KEY, ChartPeriod.DAY.ordinal());
        args.putInt(ChartLoader.CHART_TYPE_KEY, chartType);
        // Calling loadInBackground directly runs the load on the test thread and returns its
        // result without a loader manager.
        return new ChartLoader(RuntimeEnvironment.getApplication(), args).loadInBackground();
    }
}
