/*
 * Shared parsing for price charts: turns the "data.chart" array of a successful response into a
 * ChartData holding one TimeSeries plus axis hints. Each entry's timestamp goes through
 * Utils.processTime into a set, and each price goes into a set of distinct values. Subclasses pick
 * which number, market or price, is plotted against the timestamp through addValueToTimeSeries.
 * The period passed to the constructor decides how many X-axis labels are allowed.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.util.HashSet;
import java.util.Set;

import org.achartengine.model.TimeSeries;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.entity.ChartData;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;

public abstract class AbstractChartResponseParser extends AbstractResponseParser<ChartData> {

    private ChartPeriod chartPeriod;

    public AbstractChartResponseParser(ChartPeriod chartPeriod) {
        this.chartPeriod = chartPeriod;
    }

    @Override
    ChartData parseData(JSONObject responseJSON) throws JSONException {
        JSONObject dataJSON = responseJSON.getJSONObject("data");

        ChartData chartData = new ChartData();

        // The series is unnamed; only its points are used.
        TimeSeries timeSeries = new TimeSeries("");

        JSONArray chartJSON = dataJSON.getJSONArray("chart");

        // Both sets exist only to count distinct items: timeSet for X-axis labels, valueSet to
        // detect a flat price line.
        Set<Integer> timeSet = new HashSet<>();
        Set<Double> valueSet = new HashSet<>();

        JSONObject entryJSON;

        for(int entryNum = 0; entryNum < chartJSON.length(); entryNum++) {
            entryJSON = chartJSON.getJSONObject(entryNum);
            double price = entryJSON.getDouble("price");
            double market = entryJSON.getDouble("market");
            int timestamp = entryJSON.getInt("timestamp");

            // Whatever processTime adds to timeSet for this period is what the label count below
            // is based on.
            Utils.processTime(timestamp, timeSet, chartPeriod);

            valueSet.add(price);
            // Called once per entry in array order, so points are added in the order the server
            // sends them.
            addValueToTimeSeries(timeSeries, timestamp, market, price);
        }

        // The label count is capped at 3 for three months and 7 otherwise: 5 distinct times give 5
        // and 12 give 7. An empty set gives 0 here, while other periods leave the axis count
        // unset.
        if (chartPeriod.equals(ChartPeriod.THREE_MONTH)) {
            chartData.setAxisXNum(timeSet.size() <= 3 ? timeSet.size() : 3);
        } else {
            if (timeSet.size() > 0) {
                chartData.setAxisXNum(timeSet.size() <= 7 ? timeSet.size() : 7);
            }
        }

        // When every price is identical, that single value is handed over so the Y axis can be
        // built around it.
        if (valueSet.size() == 1) {
            chartData.setAxisYSingleValue(valueSet.iterator().next());
        }

        chartData.setTimeSeries(timeSeries);
        return chartData;
    }

    /**
     * Hook that receives both numbers of an entry and adds whichever one the subclass plots.
     */
    abstract void addValueToTimeSeries(TimeSeries series, int timestamp, double market, double price);
}
