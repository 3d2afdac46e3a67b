/*
 * Read-only fields of one remote coin record, including a pairs count.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.entity;

public interface CoinEntity {
    String getKey();

    String getName();

    String getShortcut();

    String getCalcShortcut();

    Integer getPairs();
}
