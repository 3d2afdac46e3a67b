/*
 * Chart parser that plots each entry's price, not its market value, against the timestamp.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import org.achartengine.model.TimeSeries;

import st.brothas.mtgoxwidget.app.entity.ChartPeriod;

public class LineChartResponseParser extends AbstractChartResponseParser {

    public LineChartResponseParser(ChartPeriod chartPeriod) {
        super(chartPeriod);
    }

    @Override
    void addValueToTimeSeries(TimeSeries series, int timestamp, double market, double price) {
        // Uses the "price" field as the Y value.
        series.add(timestamp, price);
    }
}
