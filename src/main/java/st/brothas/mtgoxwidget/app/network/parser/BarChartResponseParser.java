/*
 * Chart parser that plots each entry's market value, not its price, against the timestamp.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import org.achartengine.model.TimeSeries;

import st.brothas.mtgoxwidget.app.entity.ChartPeriod;

public class BarChartResponseParser extends AbstractChartResponseParser {

    public BarChartResponseParser(ChartPeriod chartPeriod) {
        super(chartPeriod);
    }

    @Override
    void addValueToTimeSeries(TimeSeries series, int timestamp, double market, double price) {
        // Uses the "market" field as the Y value.
        series.add(timestamp, market);
    }
}
