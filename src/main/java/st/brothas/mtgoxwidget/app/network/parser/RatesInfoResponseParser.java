/*
 * Parses a rates response: the "info" object fills the summary figures, and the "chart" array
 * fills two time series, price and market. The loop also tracks the first price, the price range,
 * whether any market value is non-zero, and the first and last timestamps. From these come the
 * change percent, the X-axis label count, a single Y value for flat data, and whether the chart
 * spans enough time for the chosen period.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.util.HashSet;
import java.util.Set;

import org.achartengine.model.TimeSeries;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.entity.RatesInfo;

public class RatesInfoResponseParser extends AbstractResponseParser<RatesInfo> {
    private ChartPeriod chartPeriod;

    public RatesInfoResponseParser(ChartPeriod chartPeriod) {
        this.chartPeriod = chartPeriod;
    }

    @Override
    RatesInfo parseData(JSONObject responseJSON) throws JSONException {

        JSONObject dataJSON = responseJSON.getJSONObject("data");
        RatesInfo ratesInfo = new RatesInfo();
        ratesInfo.setChartPeriod(chartPeriod);

        JSONObject infoJSON = dataJSON.getJSONObject("info");
        ratesInfo.setBuy(infoJSON.getDouble("buy"));
        ratesInfo.setSell(infoJSON.getDouble("sell"));
        ratesInfo.setHigh(infoJSON.getDouble("high"));
        ratesInfo.setLow(infoJSON.getDouble("low"));
        ratesInfo.setVolume(infoJSON.getDouble("volume"));
        ratesInfo.setLast(infoJSON.getDouble("last"));
        ratesInfo.setChange(infoJSON.getDouble("change"));
        // "change" is read twice: once as a number for calculations and once as the server's own
        // text for display.
        ratesInfo.setFormattedChange(infoJSON.getString("change"));
        ratesInfo.setSecondsUpdate(infoJSON.getInt("timestamp"));

        JSONArray chartJSON = dataJSON.getJSONArray("chart");

        TimeSeries lastTimeSeries = new TimeSeries("");
        TimeSeries marketTimeSeries = new TimeSeries("");


        Set<Integer> timeSet = new HashSet<>();
        Set<Double> valueSet = new HashSet<>();

        JSONObject entryJSON;

        // Stays 0.0 when the chart is empty.
        double firstLastPrice = 0.0;

        double maxPrice = 0.0D;
        double minPrice = 0.0D;

        boolean isVolumeEmpty = true;

        // Timestamps are in seconds; lastTimestamp stays 0 unless the chart has at least two
        // entries.
        long firstTimestamp = 0;
        long lastTimestamp = 0;
        for(int i = 0; i < chartJSON.length(); i++) {
            entryJSON = chartJSON.getJSONObject(i);
            double price = entryJSON.getDouble("price");
            double market = entryJSON.getDouble("market");
            int timestamp = entryJSON.getInt("timestamp");

            long timestampLong = timestamp;

            Utils.processTime(timestampLong, timeSet, chartPeriod);

            valueSet.add(price);

            // The first entry seeds max, min, the base price and the start time; later entries
            // only update them.
            if (i == 0) {
                maxPrice = price;
                minPrice = maxPrice;
                firstLastPrice = minPrice;
                firstTimestamp = timestampLong;
            } else {
                // Max and min are tracked here but never stored in ratesInfo.
                if (price > maxPrice) {
                    maxPrice = price;
                } else if (price < minPrice) {
                    minPrice = price;
                }
                lastTimestamp = timestampLong;
            }

            lastTimeSeries.add(timestamp, price);
            marketTimeSeries.add(timestamp, market);

            // Volume counts as empty only when every market value is exactly 0.0.
            if (market != 0.0) {
                isVolumeEmpty = false;
            }
        }

        // Change relative to the first chart price: a change of 5 on a first price of 250 gives
        // 2.0. With no entries or a first price of 0 the double division yields Infinity or NaN.
        ratesInfo.setChangePercent(ratesInfo.getChange() / firstLastPrice * 100);

        ratesInfo.setChartLastEntities(lastTimeSeries);
        ratesInfo.setChartMarketEntities(marketTimeSeries);
        ratesInfo.setFirstLastPrice(firstLastPrice);
        ratesInfo.setVolumeEmpty(isVolumeEmpty);

        // Same label rule as the chart parsers: at most 3 for three months, at most 7 otherwise,
        // with an empty set only handled for three months.
        if (chartPeriod.equals(ChartPeriod.THREE_MONTH)) {
            ratesInfo.setAxisXNum(timeSet.size() <= 3 ? timeSet.size() : 3);
        } else {
            if (timeSet.size() > 0) {
                ratesInfo.setAxisXNum(timeSet.size() <= 7 ? timeSet.size() : 7);
            }
        }

        if (valueSet.size() == 1) {
            ratesInfo.setAxisYSingleValue(valueSet.iterator().next());
        }

        // The seconds span is scaled to milliseconds: first 1000 and last 4600 give 3600000 ms,
        // compared with the period's minimum. With a single entry lastTimestamp is 0, so the span
        // is negative.
        boolean dataEnough = (lastTimestamp - firstTimestamp) * 1000 >= chartPeriod.getMinMillisPeriod();
        ratesInfo.setDataEnough(dataEnough);
        return ratesInfo;
    }
}
