/*
 * Sorts a copy of three coins with each CryptoCurrency comparator and compares the resulting
 * string of coin codes.
 */
package st.brothas.mtgoxwidget.app.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The all-coins sort orders: name A to Z, the figures largest first. */
public class CryptoCurrencySortTest {

    /**
     * Each numeric column orders the coins differently, so each comparator gives a distinct
     * string. For example, the last column read largest first (4.0, 0.5, -2.5) gives "acb".
     */
    private static final List<CryptoCurrency> COINS = List.of(
            new CryptoCurrency(1, "b", "Beta", 1, 0, 100, 30, -2.5),
            new CryptoCurrency(2, "a", "Alpha", 1, 0, 200, 10, 4.0),
            new CryptoCurrency(3, "c", "Gamma", 1, 0, 300, 20, 0.5));

    private static String order(Comparator<CryptoCurrency> comparator) {
        // Copies the list because List.of is immutable, and sorting it in place would throw
        // UnsupportedOperationException.
        List<CryptoCurrency> sorted = new ArrayList<>(COINS);
        sorted.sort(comparator);
        StringBuilder codes = new StringBuilder();
        sorted.forEach(coin -> codes.append(coin.getCode()));
        return codes.toString();
    }

    @Test
    public void sortsByNameAscendingAndFiguresDescending() {
        assertEquals("abc", order(CryptoCurrency.NAME));
        assertEquals("acb", order(CryptoCurrency.PERCENT_CHANGE));
        assertEquals("bca", order(CryptoCurrency.MARKET_CAP));
        assertEquals("cab", order(CryptoCurrency.VOLUME_USD));
    }
}
