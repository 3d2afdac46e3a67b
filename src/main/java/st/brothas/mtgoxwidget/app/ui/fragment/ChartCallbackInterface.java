/*
 * Callbacks a chart fragment makes to its host to report loading start, success and failure, read
 * the chart type, and pass on new chart choices.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import st.brothas.mtgoxwidget.app.entity.ChartPeriod;

public interface ChartCallbackInterface {

	public int getChartType();
	public void errorLoad();
	public void startLoading();
	public void loadSuccess();
	public void onChartValueChanged(String coin, String exchange, String currency, ChartPeriod chartPeriod);
}
