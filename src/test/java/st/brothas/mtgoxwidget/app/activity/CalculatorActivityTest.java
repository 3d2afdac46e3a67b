/*
 * Drives the calculator screen through its keypad once the served data has loaded. The first test
 * swaps the pair so the coin comes first, enters 2.5 and checks the dollar side against the
 * ticker's last price. It then swaps back and types the rounded dollar amount to get 2.5 coin
 * again. The second test types into the coin chooser's search and closes the chooser at once, then
 * checks that the screen still shows its coin. text reads a field by id, and press clicks key
 * views in order.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    private static String text(CalculatorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(CalculatorActivity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    @Test
    public void convertsCoinToCurrencyAndBack() {
        TestHost.server();
        CalculatorActivity activity = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // The loading layout turns GONE once the data has arrived; without that data there is no
        // price for conversions.
        TestHost.waitUntil(() -> activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        assertEquals("US Dollar", text(activity, R.id.calc_first_currency_view));
        assertEquals("Bitcoin", text(activity, R.id.calc_second_currency_view));

        // Coin first: 2.5 BTC in dollars; a second dot is refused.
        activity.findViewById(R.id.calc_change_btn).performClick();
        assertEquals("Bitcoin", text(activity, R.id.calc_first_currency_view));
        // The keys are 2, dot, 5, dot. The second dot must be ignored, which leaves "2.5".
        press(activity, R.id.calc_two_id, R.id.calc_dot_id, R.id.calc_five_id, R.id.calc_dot_id);
        assertEquals("2.5", text(activity, R.id.calc_first_val_view));
        double dollars = Double.parseDouble(text(activity, R.id.calc_second_val_view));
        double price = TickerNetworkClient.getInstance().getTickerData("btc", "Kraken", "usd").getLast();
        // The tolerance is 0.5% of the expected value; for example, at a price of 40000 the
        // expected 100000 may be off by up to 500.
        assertEquals(2.5 * price, dollars, 2.5 * price * 0.005);

        // And back: those dollars (whole) are 2.5 BTC.
        activity.findViewById(R.id.calc_change_btn).performClick();
        assertEquals("US Dollar", text(activity, R.id.calc_first_currency_view));
        // Each digit char minus '0' indexes the key ids, which are listed 0 to 9; for example,
        // "100000" presses one followed by five zeros. Rounding drops the cents, yet the expected
        // result is exactly "2.5", so the shown coin value must round those cents away.
        for (char digit : String.valueOf(Math.round(dollars)).toCharArray()) {
            press(activity, new int[]{R.id.calc_zero_id, R.id.calc_one_id, R.id.calc_two_id, R.id.calc_three_id,
                    R.id.calc_four_id, R.id.calc_five_id, R.id.calc_six_id, R.id.calc_seven_id,
                    R.id.calc_eight_id, R.id.calc_nine_id}[digit - '0']);
        }
        assertEquals("2.5", text(activity, R.id.calc_second_val_view));
    }

    @Test
    public void coinListClosedRightAfterTypingLeavesTheScreenWorking() {
        TestHost.server();
        CalculatorActivity activity = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        TestHost.waitUntil(() -> activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        activity.findViewById(R.id.calc_second_currency_view).performClick();
        // The short settle lets the chooser fragment be shown before it is looked up by its tag.
        TestHost.settle(100);
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_select_coin");
        ((EditText) list.getDialog().findViewById(R.id.coin_list_search)).setText("lite");
        list.dismiss();
        // The 1.5 s settle lets any work queued by the typed search run after the dialog is gone;
        // the screen must keep its original coin.
        TestHost.settle(1500);
        assertEquals("Bitcoin", text(activity, R.id.calc_second_currency_view));
    }
}
