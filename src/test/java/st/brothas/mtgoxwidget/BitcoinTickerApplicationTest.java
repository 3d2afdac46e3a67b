/*
 * Checks that starting the Robolectric application leaves its singleton, the store, its data, icon
 * and backup services in place, and the database file created on disk.
 */
package st.brothas.mtgoxwidget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;

@RunWith(RobolectricTestRunner.class)
public class BitcoinTickerApplicationTest {

    @Test
    public void applicationStartsWhole() {
        // Robolectric creates the application before the test runs, so no setup is needed; the
        // cast fails if the application is not a BitcoinTickerApplication.
        BitcoinTickerApplication app = (BitcoinTickerApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BitcoinTickerApplication.getInstance());
        assertNotNull(AppStore.getInstance());
        assertNotNull(app.getCoinDataManager());
        assertNotNull(app.getWidgetCoinIconProvider());
        assertNotNull(app.getPortfolioBackupProcessor());
        assertTrue(app.getDatabasePath("database.db").exists());
    }
}
