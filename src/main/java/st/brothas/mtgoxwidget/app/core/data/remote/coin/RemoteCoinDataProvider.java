/*
 * Loads remote coin data into a callback and returns a hash string for that data.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin;

public interface RemoteCoinDataProvider {
    String loadCoinDataObjects(CoinDataCallback dataCallback, String md5) throws LoadDataException;
}
