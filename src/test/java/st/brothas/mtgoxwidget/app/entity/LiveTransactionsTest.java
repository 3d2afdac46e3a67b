/*
 * Parses single trade messages with LiveTransactions and checks the type code, time, price and
 * quantity of the resulting trade. It also checks that a message missing its quantity, or one that
 * is not JSON, gives an empty list.
 */
package st.brothas.mtgoxwidget.app.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTransactionsTest {

    @Test
    public void readsOneTradePerMessageAndNothingFromOtherMessages() {
        LiveTransaction sell = new LiveTransactions("{\"type\":\"sell\",\"time\":1700000000,\"price\":65000.5,\"quantity\":0.25}")
                .getLiveTransactionList().get(0);
        // "sell" gives type 2, "Buy" gives 1, and another type such as "Swap" gives 0.
        assertEquals(2, sell.getType());
        assertEquals(1700000000L, sell.getTime());
        assertEquals(65000.5, sell.getPrice(), 0);
        // The message's quantity field is what getAmount returns.
        assertEquals(0.25, sell.getAmount(), 0);
        assertEquals(1, new LiveTransactions("{\"type\":\"Buy\",\"time\":1,\"price\":1,\"quantity\":1}").getLiveTransactionList().get(0).getType());
        assertEquals(0, new LiveTransactions("{\"type\":\"Swap\",\"time\":1,\"price\":1,\"quantity\":1}").getLiveTransactionList().get(0).getType());
        // With no quantity, the whole trade is left out rather than given a default amount.
        assertTrue(new LiveTransactions("{\"type\":\"Buy\",\"time\":1,\"price\":1}").getLiveTransactionList().isEmpty());
        assertTrue(new LiveTransactions("not json").getLiveTransactionList().isEmpty());
    }
}
