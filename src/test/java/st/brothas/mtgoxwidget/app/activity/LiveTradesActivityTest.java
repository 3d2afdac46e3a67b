/*
 * Drives the live-trades screen end to end on Robolectric, against the local server that
 * TestHost.server() starts. The one test opens the screen and waits until the newest two rows are
 * buy or sell trades priced within one percent of the ticker's last price. It then checks that the
 * row count does not drop across a recreate and switches the currency to euro through the coin
 * menu. Next it pauses the screen and waits until the socket held by the activity's rates task
 * refuses sends. Last, it asks for an exchange without live trades and checks that the list stays
 * empty while the content, not the loading view, is shown.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.network.websocket.CoinRatesAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LiveTradesActivityTest {

    @Test
    public void showsTradesOfEachChosenPairKeepsThemOnRotationAndClosesTheFeedWhenLeft() throws Exception {
        TestHost.server();
        ActivityController<LiveTradesActivity> controller = Robolectric.buildActivity(LiveTradesActivity.class).setup();
        RecyclerView list = waitForTrades(controller.get(), "usd");

        // Recorded before the recreate so the recreated list can be held to at least this many
        // rows; trades may keep arriving meanwhile, which is why the check is >= rather than
        // equality.
        int shown = list.getAdapter().getItemCount();
        LiveTradesActivity activity = controller.recreate().get();
        assertTrue(((RecyclerView) activity.findViewById(R.id.operationsRecyclerView)).getAdapter().getItemCount() >= shown);

        CoinMenus.pick(activity.getSupportFragmentManager(), activity.findViewById(R.id.currency_btn), "Euro");
        waitForTrades(activity, "eur");

        // Read before pausing because the check below needs this same socket object after the
        // activity has let go of it.
        WebSocket feed = feed(activity);
        controller.pause();
        // An OkHttp WebSocket that has been closed or cancelled returns false from send, so
        // polling send until it fails is how the test sees that pausing shut the feed.
        TestHost.waitUntil(() -> !feed.send("{}"));

        // An exchange without live trades opens no feed and leaves the list empty.
        controller.resume();
        // The callback is called directly with coin, currency and exchange, so no menu pick is
        // needed for this case.
        activity.coinDataAvailable("btc", "usd", "Gemini");
        TestHost.settle(1000);
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingLayout).getVisibility());
    }

    private static RecyclerView list(LiveTradesActivity activity) {
        return activity.findViewById(R.id.operationsRecyclerView);
    }

    /** Waits for the newest two rows to be trades at the pair's price on Kraken (btc by default). */
    private static RecyclerView waitForTrades(LiveTradesActivity activity, String currency) throws Exception {
        // The expected price comes from the same server's ticker for btc on that exchange and
        // currency, so prices are never hard-coded in the test.
        JSONObject ticker = new JSONObject(Utils.getResponse(
                "http://api.pricewatch.example/api_v3/ticker/?coin=btc&exchange=Kraken&currency=" + currency));
        double last = ticker.getJSONObject("data").getDouble("last");
        RecyclerView list = list(activity);
        TestHost.waitUntil(() -> {
            // Each poll measures and lays the list out in a fixed 480 by 800 box so that child row
            // views exist for getChildAt to read.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            if (list.getAdapter().getItemCount() < 2 || list.getChildCount() < 2) {
                return false;
            }
            for (int i = 0; i < 2; i++) {
                View row = list.getChildAt(i);
                String type = ((TextView) row.findViewById(R.id.typeTextView)).getText().toString();
                double price = Double.parseDouble(((TextView) row.findViewById(R.id.priceTextView)).getText().toString());
                // A row only counts when its type is Buy or Sell and its price is within 1% of
                // last; with last 50000, prices from 49500 to 50500 pass. Returning false keeps
                // polling instead of failing, since the visible rows may still belong to the
                // previous currency.
                if (!(type.equals("Buy") || type.equals("Sell")) || Math.abs(price / last - 1) > 0.01) {
                    return false;
                }
                // Once a row matches on type and price, an empty time or a non-positive amount
                // fails the test at once rather than waiting longer.
                assertFalse(((TextView) row.findViewById(R.id.timeTextView)).getText().toString().isEmpty());
                assertTrue(Double.parseDouble(((TextView) row.findViewById(R.id.amountTextView)).getText().toString()) > 0);
            }
            return true;
        });
        return list;
    }

    private static WebSocket feed(LiveTradesActivity activity) throws Exception {
        // Reflection reads the activity's private coinRatesAsyncTask field and then that task's ws
        // field, so renaming either field breaks this helper.
        Field task = LiveTradesActivity.class.getDeclaredField("coinRatesAsyncTask");
        task.setAccessible(true);
        Field ws = CoinRatesAsyncTask.class.getDeclaredField("ws");
        ws.setAccessible(true);
        return (WebSocket) ws.get(task.get(activity));
    }
}
