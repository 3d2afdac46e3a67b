// Own replacement for the AChartEngine time series, which is not served here: an XYSeries whose x
// values are times.
package org.achartengine.model;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }
}
