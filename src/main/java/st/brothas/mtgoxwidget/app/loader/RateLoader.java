/*
 * Fetches ticker data for one coin, exchange and currency, read from the Bundle, through the
 * shared TickerNetworkClient.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;

/**
 * The loader is typed as Object, but loadInBackground narrows its return type to MtGoxTickerData.
 */
public class RateLoader extends AbstractLoader<Object> {

    private String coinKey;
    private String currency;
    private String exchange;

    public RateLoader(Context context, Bundle params) {
        super(context);
        // Missing Bundle keys leave these fields null, and they are passed on unchanged.
        coinKey = params.getString("coin");
        exchange = params.getString("exchange");
        currency = params.getString("currency");
    }

    @Override
    public MtGoxTickerData loadInBackground() {
        logger.info(getClass(), "load rates for coin="+coinKey+" exchange = "+exchange+" currency = "+currency);
        return TickerNetworkClient.getInstance().getTickerData(coinKey, exchange, currency);
    }
}
