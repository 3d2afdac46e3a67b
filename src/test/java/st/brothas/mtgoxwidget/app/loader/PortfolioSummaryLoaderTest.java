/*
 * Loads coin data from the test server, stores three portfolio entries and runs
 * PortfolioSummaryLoader for EUR. Expected values come from the server's own quote, fetched again
 * by quote(), times the 0.92 factor the assertions use for USD to EUR. The tolerances absorb
 * rounding and small rate differences.
 */
package st.brothas.mtgoxwidget.app.loader;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.CoinDataManager;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.entity.PortfolioSummary;

@RunWith(RobolectricTestRunner.class)
public class PortfolioSummaryLoaderTest {

    /** Sells are taken off buys in quantity and cost; value and profit are at the server's price in the chosen currency. */
    @Test
    public void netsSellsAgainstBuysAndValuesAtTheServersPrice() throws Exception {
        TestHost.server();
        BitcoinTickerApplication app = BitcoinTickerApplication.getInstance();
        CoinDataManager coins = app.getCoinDataManager();
        coins.loadData();
        // Waits until coin data is available before the loader runs.
        TestHost.waitUntil(coins::isDataAvailable);
        PortfolioDataSource db = app.getPortfolioDataSource();
        // Works out to 1.5 btc: 2 bought minus 0.5 sold. The cost works out to 70000: 2 × 50000 =
        // 100000 paid minus 0.5 × 60000 = 30000 received.
        db.createPortfolio("btc", 2, 50000, 0, PortfolioDataSource.BUY);
        db.createPortfolio("btc", 0.5, 60000, 0, PortfolioDataSource.SELL);
        // ltc is only sold: 3 × 100 gives quantity −3 and cost −300.
        db.createPortfolio("ltc", 3, 100, 0, PortfolioDataSource.SELL);
        Bundle args = new Bundle();
        args.putString("currency", "eur");

        Map<String, PortfolioSummary> byCoin = new HashMap<>();
        ArrayList<PortfolioSummary> summaries = new PortfolioSummaryLoader(app, args).loadInBackground();
        for (PortfolioSummary s : summaries) {
            byCoin.put(s.getCoinKey(), s);
        }
        // One summary per coin, since btc's buy and sell are merged.
        assertEquals(2, summaries.size());

        JSONObject btcQuote = quote("btc");
        double btc = btcQuote.getDouble("price_usd") * 0.92;
        PortfolioSummary b = byCoin.get("btc");
        assertEquals("Bitcoin", b.getCaption());
        assertEquals(1.5, b.getBitcoinSum(), 1e-9);
        assertEquals(70000, b.getDollarPaySum(), 1e-6);
        // A tolerance of 0.2% of the price lets the loader's conversion rate differ slightly from
        // 0.92.
        assertEquals(1.5 * btc, b.getDollarAmount(), 0.002 * btc);
        assertEquals(1.5 * btc - 70000, b.getTotalDifference(), 0.002 * btc);
        // Total difference is value minus net cost exactly, tested against the loader's own value.
        assertEquals(b.getDollarAmount() - 70000, b.getTotalDifference(), 1e-6);
        assertEquals(btcQuote.getDouble("percent_change_24h"), b.getDayDifferenceInPercent(), 0.05);
        // Day difference is value × day percent / 100. For example, a value of 100000 at 2% gives
        // 2000.
        assertEquals(b.getDollarAmount() * b.getDayDifferenceInPercent() / 100, b.getDayDifference(), 1e-6);

        // A coin only sold is held short: negative quantity and cost.
        double ltc = quote("ltc").getDouble("price_usd") * 0.92;
        PortfolioSummary l = byCoin.get("ltc");
        assertEquals(-3, l.getBitcoinSum(), 1e-9);
        assertEquals(-300, l.getDollarPaySum(), 1e-6);
        assertEquals(-3 * ltc, l.getDollarAmount(), 0.002 * ltc);
        // For the short position the total is −3 × price + 300, so it is positive while the ltc
        // price in EUR stays below 100.
        assertEquals(l.getDollarAmount() + 300, l.getTotalDifference(), 1e-6);
    }

    private static JSONObject quote(String coin) throws Exception {
        // Reads the same quote list the test server serves, so the expected figures follow
        // whatever prices that server holds.
        JSONArray data = new JSONObject(Utils.getResponse("http://api.coinrates.example/api_v3/coins?new=1")).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (coin.equals(data.getJSONObject(i).getString("code"))) {
                return data.getJSONObject(i);
            }
        }
        // Fails the test when the server's list has no entry for the coin.
        throw new AssertionError("no quote for " + coin);
    }
}
