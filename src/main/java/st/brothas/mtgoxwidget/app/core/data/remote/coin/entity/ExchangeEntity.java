/*
 * Read-only fields of one remote exchange, with flags for three kinds of market data it offers.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.entity;

public interface ExchangeEntity {
    String getKey();

    String getName();

    boolean isOrderDepthAvailable();

    boolean isCandleStickAvailable();

    boolean isLiveTradesAvailable();
}
