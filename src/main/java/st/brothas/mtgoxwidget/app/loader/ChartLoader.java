/*
 * Loads chart data for one coin, exchange and currency from TickerNetworkClient, choosing the
 * request by the chart type in the Bundle. All four requests come back through one Object result,
 * so the caller must know which type it asked for.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class ChartLoader extends AbstractLoader<Object> {

    public final static String CHART_PERIOD_KEY = "chart_period";
    public final static String CHART_TYPE_KEY = "chart_type";

    private String coinKey;
    private String exchange;
    private String currency;
    private ChartPeriod chartPeriod;
    private int chartType;

    public ChartLoader(Context context, Bundle data) {
        super(context);
        this.coinKey = data.getString("coin");
        this.exchange = data.getString("exchange");
        this.currency = data.getString("currency");
        // The period arrives as an ordinal and is mapped back through ChartPeriod.getFromOrdinal.
        // A missing period key reads as 0, and so does a missing chart type.
        this.chartPeriod = ChartPeriod.getFromOrdinal(data.getInt(CHART_PERIOD_KEY));
        this.chartType = data.getInt(CHART_TYPE_KEY);
    }

    @Override
    public Object loadInBackground() {
        // The uid is read here for the log and again for the candlestick request.
        logger.info(getClass(), "loadChartData coin = " + coinKey + " exchange=" + exchange + " currency=" + currency + " chartPeriod=" + chartPeriod.getTerm() + " chartType = " + chartType + " user=" + UidCreator.getUid(getContext()));

        TickerNetworkClient networkClient = TickerNetworkClient.getInstance();
        // Order depth ignores coin and period; any other type returns null.
        if(chartType == Constants.CANDLE_STICK_CHART_TYPE){
            // Only candlestick requests carry the style from Utils.getCandleStickParam and the
            // user uid.
            String style = Utils.getCandleStickParam(getContext());
            String user = UidCreator.getUid(getContext());
            return networkClient.getCandleStickChartData(coinKey, exchange, currency, chartPeriod, style, user);
        }else if(chartType == Constants.ORDER_DEPTH_CHART_TYPE){
            return  networkClient.getOrderDepthChartData(exchange, currency);
        }else if(chartType == Constants.LINE_CHART_TYPE){
            return networkClient.getLineChartData(coinKey, exchange, currency, chartPeriod);
        }else if(chartType == Constants.BAR_CHART_TYPE){
            return networkClient.getBarChartData(coinKey, exchange, currency, chartPeriod);
        }

        return null;
    }
}
