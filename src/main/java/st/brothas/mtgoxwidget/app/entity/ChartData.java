/*
 * Holds the settings for a chart: a time series and two axis values, each of which can be changed
 * through its setter.
 */
package st.brothas.mtgoxwidget.app.entity;

import org.achartengine.model.TimeSeries;

public class ChartData {

	private TimeSeries timeSeries;
	/**
	 * Starts as NaN, so a reader can use Double.isNaN to see that no value was ever set.
	 */
	private Double axisYSingleValue = Double.NaN;
	/**
	 * Stays 5 unless setAxisXNum is called.
	 */
	private int axisXNum = 5;

	public TimeSeries getTimeSeries() {
		return timeSeries;
	}

	public void setTimeSeries(TimeSeries timeSeries) {
		this.timeSeries = timeSeries;
	}

	public Double getAxisYSingleValue() {
		return axisYSingleValue;
	}

	public void setAxisYSingleValue(Double axisYSingleValue) {
		this.axisYSingleValue = axisYSingleValue;
	}

	public int getAxisXNum() {
		return axisXNum;
	}

	public void setAxisXNum(int axisXNum) {
		this.axisXNum = axisXNum;
	}
}
