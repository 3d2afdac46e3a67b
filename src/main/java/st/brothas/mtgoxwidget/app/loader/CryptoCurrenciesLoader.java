/*
 * Fetches the list of crypto currencies on the loader's background thread and returns whatever the
 * ticker network client's getAllCryptoCurrenciesInfo call gives back.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;

import java.util.List;

import st.brothas.mtgoxwidget.app.entity.CryptoCurrency;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class CryptoCurrenciesLoader  extends AbstractLoader<List<CryptoCurrency>> {

    public CryptoCurrenciesLoader(Context context) {
        super(context);
    }

    @Override
    public List<CryptoCurrency> loadInBackground() {
        return TickerNetworkClient.getInstance().getAllCryptoCurrenciesInfo();
    }

}
