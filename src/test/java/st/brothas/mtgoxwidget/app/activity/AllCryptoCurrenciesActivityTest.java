/*
 * Checks the full coin list screen against the replacement server. The test covers the order under
 * the stored market-cap sort and under the name sort, and filtering by text such as "e", "bt" or
 * "LTC" while that sort is kept. A tapped coin must open GraphActivity with its coin, currency and
 * exchange. A second test checks that the screen's reload Timer thread ends once the screen is
 * destroyed.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.entity.CryptoCurrency;

@RunWith(RobolectricTestRunner.class)
public class AllCryptoCurrenciesActivityTest {

    /**
     * Reads each adapter item's caption, so checks see the adapter's filtered and sorted order
     * rather than the views on screen.
     */
    private static List<String> captions(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            captions.add(((CryptoCurrency) adapter.getItem(i)).getCaption());
        }
        return captions;
    }

    @Test
    public void filtersSortsAndOpensMainScreenOnCoin() {
        // Points the app at the replacement server before the screen loads; the coins and their
        // order come from it.
        TestHost.server();
        ActivityController<AllCryptoCurrenciesActivity> screen = Robolectric.buildActivity(AllCryptoCurrenciesActivity.class).setup();
        AllCryptoCurrenciesActivity activity = screen.get();
        TestHost.waitUntil(() -> ((ListView) activity.findViewById(R.id.currencies_list)).getAdapter().getCount() > 0);
        // The stored sort starts at market cap.
        assertEquals(List.of("Bitcoin", "Ethereum", "Dogecoin", "Litecoin"), captions(activity.findViewById(R.id.currencies_list)));

        shadowOf(activity).clickMenuItem(R.id.news_sort);
        // Picks the name sort by its index, CryptoCurrency.SORT_NAME, which must match that
        // option's position in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(CryptoCurrency.SORT_NAME);
        assertEquals(List.of("Bitcoin", "Dogecoin", "Ethereum", "Litecoin"), captions(activity.findViewById(R.id.currencies_list)));

        EditText filter = activity.findViewById(R.id.filterEditText);
        // Matches keep the chosen sort.
        filter.setText("e");
        // "e" matches Dogecoin, Ethereum and Litecoin but not Bitcoin, and the three stay in name
        // order.
        assertEquals(List.of("Dogecoin", "Ethereum", "Litecoin"), captions(activity.findViewById(R.id.currencies_list)));
        filter.setText("bt");
        assertEquals(List.of("Bitcoin"), captions(activity.findViewById(R.id.currencies_list)));
        // "LTC" finds Litecoin although its caption does not contain these letters in a row, so
        // the filter must match on something besides the caption.
        filter.setText("LTC");
        ListView list = activity.findViewById(R.id.currencies_list);
        assertEquals(List.of("Litecoin"), captions(list));

        // The click is performed on item_layout of a newly built row, which stands in for a user's
        // tap on that coin.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_layout).performClick();
        Intent graph = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertEquals("ltc", graph.getStringExtra("coin"));
        assertEquals("usd", graph.getStringExtra("currency"));
        assertEquals("Kraken", graph.getStringExtra("exchange"));
        assertEquals("all_coin_key", graph.getStringExtra("all_coin_key"));
        screen.pause(); // its reload timer then idles
    }

    @Test
    public void closedScreenEndsItsReloadTimer() {
        TestHost.server();
        // Threads already alive are recorded so that the new timer thread can be told apart from
        // those left by earlier tests in the same process.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<AllCryptoCurrenciesActivity> screen = Robolectric.buildActivity(AllCryptoCurrenciesActivity.class).setup();
        // java.util.Timer names its thread "Timer-" followed by a number; the first such thread
        // not seen before is taken as the screen's reload timer.
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
        // Full teardown through destroy; waitUntil then polls until the thread exits and fails
        // after 20 s if it never does.
        screen.pause().stop().destroy();
        TestHost.waitUntil(() -> !timer.isAlive());
    }
}
