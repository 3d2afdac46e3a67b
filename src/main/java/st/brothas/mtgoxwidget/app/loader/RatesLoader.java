/*
 * Fetches rate and chart information for one coin, exchange, currency and chart period through the
 * shared TickerNetworkClient, with all parameters taken from the Bundle.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.entity.RatesInfo;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class RatesLoader extends AbstractLoader<RatesInfo> {

    public static final String CHART_PERIOD_KEY = "chart_period";
    private ChartPeriod chartPeriod;
    private String coinKey;
    private String currency;
    private String exchange;

    public RatesLoader(Context context, Bundle params) {
        super(context);
        coinKey = params.getString("coin");
        exchange = params.getString("exchange");
        currency = params.getString("currency");
        // getInt returns 0 when CHART_PERIOD_KEY is absent, so ordinal 0 is then passed to
        // getFromOrdinal.
        chartPeriod = ChartPeriod.getFromOrdinal(params.getInt(CHART_PERIOD_KEY));
    }

    @Override
    public RatesInfo loadInBackground() {
        return TickerNetworkClient.getInstance().getRates(coinKey, exchange, currency, chartPeriod);
    }
}
