/*
 * Read-only view of one exchange and the list of currency strings given for it.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.entity;

import java.util.List;

public interface CoinExchange {
    String exchange();

    List<String> currencies();
}
