/*
 * Read-only fields of one remote currency record: key, name and sign.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.entity;

public interface CurrencyEntity {
    String getKey();

    String getName();

    String getSign();
}
