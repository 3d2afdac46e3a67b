/*
 * Checks what small widgets draw when an update cannot reach any server. Three btc/Kraken/eur
 * widgets are stored with a recent ticker, an old ticker, and none. The HTTP proxy properties are
 * then pointed at a stopped server and onUpdate runs for all three. Each widget must then draw
 * from what it has: the recent one in the start colour with its low and time, the old one in the
 * decrease colour, and the one without data "N/A" in the warning colour.
 */
package st.brothas.mtgoxwidget.widget.small;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;

import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.CoinDataManager;
import st.brothas.mtgoxwidget.widget.HomeScreen;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;
import st.brothas.mtgoxwidget.widget.TextCanvas;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.UpdateWidgetRatesTask.WidgetColor;
import st.brothas.mtgoxwidget.widget.WidgetStore;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = TextCanvas.class)
public class UpdateSmallWidgetRatesTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restartServer() {
        // This test points the http proxy system properties at a closed port; TestHost.server()
        // runs again after it before later tests.
        TestHost.server();
    }

    @Test
    public void serverStoppedShowsSavedValuesStaleOnesInTheDecreaseColour() throws Exception {
        TestHost.server();
        TestHost.createProviders();
        CoinDataManager coins = BitcoinTickerApplication.getInstance().getCoinDataManager();
        // Coin data must be available before widgets are configured and updated.
        coins.loadData();
        TestHost.waitUntil(coins::isDataAvailable);
        // Five minutes old; the other saved ticker is 120 minutes old.
        Date recent = new Date(System.currentTimeMillis() - 5 * 60000);
        int fresh = configured(41000.5, recent);
        int stale = configured(39000.5, new Date(System.currentTimeMillis() - 120 * 60000));
        int unsaved = configured(null, null);
        // Port 0 takes any free port. Shutting the server leaves a port where connections fail,
        // and the proxy properties send HTTP requests there.
        ReplacementServer stopped = ReplacementServer.start(0);
        stopped.shutdown();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stopped.port()));

        TextCanvas.drawn.clear();
        new MtGoxWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{fresh, stale, unsaved});
        // Waits on the two texts that depend on the failed fetch: "N/A" for the widget with no
        // data and the old widget's last price.
        TestHost.waitUntil(() -> TextCanvas.drawn.containsKey("N/A") && TextCanvas.drawn.containsKey("€39000.5"));

        // The recent ticker's last is drawn with the euro sign in the black theme's START_VALUE
        // colour.
        assertEquals(Theme.getColor(Theme.BLACK, WidgetColor.START_VALUE), (int) TextCanvas.drawn.get("€41000.5"));
        // Its low is 41000.5 - 1000, drawn without a sign.
        assertTrue(TextCanvas.drawn.containsKey("40000.5"));
        // The recent time is drawn as "@" followed by the weekday and hours:minutes.
        assertTrue(TextCanvas.drawn.containsKey("@" + new SimpleDateFormat("E HH:mm").format(recent)));
        // The 120-minute-old value is drawn in the theme's decrease colour.
        assertEquals(Theme.BLACK.getDecreaseColor(), (int) TextCanvas.drawn.get("€39000.5"));
        assertEquals(Theme.getColor(Theme.BLACK, WidgetColor.WARNING), (int) TextCanvas.drawn.get("N/A"));
    }

    /** A small widget set up for btc on Kraken in euros, with the ticker it last got, if any. */
    private int configured(Double last, Date time) {
        int id = HomeScreen.place(MtGoxWidgetProvider.class);
        WidgetStore.setCoin(app, id, "btc", WidgetType.SMALL);
        WidgetStore.setExchange(app, id, "Kraken", WidgetType.SMALL);
        WidgetStore.setCurrency(app, id, "eur", WidgetType.SMALL);
        WidgetStore.setTheme(app, id, Theme.BLACK, WidgetType.SMALL);
        // With no last price nothing is stored, so the widget has no previous ticker to fall back
        // on.
        if (last != null) {
            MtGoxTickerData saved = new MtGoxTickerData();
            saved.setLast(last);
            // High and low are set 1000 above and below the last price, for example 41000.5 gives
            // 42000.5 and 40000.5.
            saved.setHigh(last + 1000);
            saved.setLow(last - 1000);
            saved.setTimestamp(time);
            WidgetStore.savePrevData(app, id, saved, WidgetType.SMALL);
        }
        return id;
    }
}
