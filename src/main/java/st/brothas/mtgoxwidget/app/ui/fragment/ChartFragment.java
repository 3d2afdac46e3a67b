/*
 * Loads chart data for a coin, exchange, currency, period and chart type through a loader, and
 * draws the result in a WebView. The WebView holds a bundled HTML page. Each result is turned into
 * a JSON array of points or candles and passed to the page's JavaScript createChart function. A
 * result that arrives before the page has finished loading is stored in pendingChartUpdate and run
 * from onPageFinished; only the latest such result is kept. Start, success and failure of each
 * load are reported to the host activity through ChartCallbackInterface.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import cn.limc.androidcharts.entity.OHLCEntity;

import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYSeries;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.ChartData;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.loader.ChartLoader;

public class ChartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object> {
	
	private WebView chartWebView;
	private ChartCallbackInterface callbackInterface;
	// 1 = line, 2 = bar, 3 = candlestick, 4 = order depth
	private int chartType = 1;
	private ChartPeriod chartPeriod;
	private boolean webViewReady = false;
	/**
	 * Holds at most one render waiting for the page; a newer result replaces it before it runs.
	 */
	private Runnable pendingChartUpdate;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.chart_fragment, container, false);

		chartWebView = (WebView) view.findViewById(R.id.chart_webview);
		setupWebView();

		return view;
	}

	private void setupWebView() {
		WebSettings settings = chartWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		chartWebView.setBackgroundColor(android.graphics.Color.BLACK);

		chartWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				// Once the page is ready, later results render at once, and a waiting one is run
				// here a single time.
				webViewReady = true;
				if (pendingChartUpdate != null) {
					pendingChartUpdate.run();
					pendingChartUpdate = null;
				}
			}
		});

		// A new view loads the page again, so results wait for it.
		webViewReady = false;
		chartWebView.loadUrl("file:///android_asset/tradingview_chart.html");
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ChartCallbackInterface, or this cast throws
		// ClassCastException.
		callbackInterface = (ChartCallbackInterface) activity;
	}

	/**
	 * The period and type are stored before the load starts, because the render step reads
	 * chartType to decide how to cast the result.
	 */
	public void showChart(final String coinKey, final String exchangeKey, final String currencyKey, final ChartPeriod chartPeriod, final int chartType) {
		this.chartPeriod = chartPeriod;
		this.chartType = chartType;
		final Bundle bundle = createLoaderBundle(coinKey, exchangeKey, currencyKey, chartPeriod, chartType);
		restartLoader(0, bundle);
	}

	private Bundle createLoaderBundle(final String coinKey, final String exchangeKey, final String currencyKey, final ChartPeriod chartPeriod, final int chartType) {
		final Bundle bundle = new Bundle();
		bundle.putString("coin", coinKey);
		bundle.putString("exchange", exchangeKey);
		bundle.putString("currency", currencyKey);
		// The period travels as its enum ordinal, so the loader has to map it back by the same
		// ChartPeriod order.
		bundle.putInt("chart_period", chartPeriod.ordinal());
		bundle.putInt("chart_type", chartType);
		return bundle;
	}

	@Override
	public Loader<Object> onCreateLoader(final int id, final Bundle bundle) {
		return new ChartLoader(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(final Loader<Object> loader, final Object returnData) {
		// Only null or an empty List counts as failure here; a ChartData or XYSeries result is
		// passed on without a size check.
		if (returnData == null || (returnData instanceof List && ((List<?>) returnData).isEmpty())) {
			callbackInterface.errorLoad();
			return;
		}
		callbackInterface.loadSuccess();

		Runnable renderTask = new Runnable() {
			@Override
			public void run() {
				try {
					// The result's type follows the chart type: a List of OHLCEntity for 3,
					// XYSeries for 4, ChartData for 1 and 2. Any other type value draws nothing.
					if (chartType == 3) {
						final List<OHLCEntity> list = (List<OHLCEntity>) returnData;
						renderCandlestick(list);
					} else if (chartType == 4) {
						final XYSeries series = (XYSeries) returnData;
						renderOrderDepth(series);
					} else if (chartType == 1) {
						final ChartData chartData = (ChartData) returnData;
						renderLineChart(chartData);
					} else if (chartType == 2) {
						final ChartData chartData = (ChartData) returnData;
						renderBarChart(chartData);
					}
				} catch (final JSONException e) {
					callbackInterface.errorLoad();
				}
			}
		};

		if (webViewReady) {
			renderTask.run();
		} else {
			pendingChartUpdate = renderTask;
		}
	}

	private void restartLoader(final int id, final Bundle bundle) {
		// Loading is reported before the loader starts, so the host sees start before success or
		// error.
		callbackInterface.startLoading();
		final LoaderManager loaderManager = LoaderManager.getInstance(this);
		// initLoader creates the first loader; after that, restartLoader is needed so the new
		// bundle replaces the old one instead of reusing the old result.
		if (loaderManager.getLoader(id) == null) {
			loaderManager.initLoader(id, bundle, this);
		} else {
			loaderManager.restartLoader(id, bundle, this);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Object> loader) {
	}

	private void renderLineChart(final ChartData chartData) throws JSONException {
		final TimeSeries timeSeries = chartData.getTimeSeries();
		final JSONArray dataArray = new JSONArray();

		for (int i = 0; i < timeSeries.getItemCount(); i++) {
			final JSONObject point = new JSONObject();
			// The x value is cast to long, which drops any fraction from the time value.
			point.put("time", (long) timeSeries.getX(i));
			point.put("value", timeSeries.getY(i));
			dataArray.put(point);
		}

		executeChart("line", dataArray.toString());
	}

	private void renderBarChart(final ChartData chartData) throws JSONException {
		final TimeSeries timeSeries = chartData.getTimeSeries();
		final JSONArray dataArray = new JSONArray();

		for (int i = 0; i < timeSeries.getItemCount(); i++) {
			final JSONObject point = new JSONObject();
			point.put("time", (long) timeSeries.getX(i));
			point.put("value", timeSeries.getY(i));
			dataArray.put(point);
		}

		executeChart("bar", dataArray.toString());
	}

	private void renderCandlestick(final List<OHLCEntity> list) throws JSONException {
		final JSONArray dataArray = new JSONArray();

		for (final OHLCEntity entity : list) {
			final JSONObject candle = new JSONObject();
			candle.put("time", (long) entity.getDate());
			candle.put("open", entity.getOpen());
			candle.put("high", entity.getHigh());
			candle.put("low", entity.getLow());
			candle.put("close", entity.getClose());
			dataArray.put(candle);
		}

		executeChart("candlestick", dataArray.toString());
	}

	private void renderOrderDepth(final XYSeries series) throws JSONException {
		final JSONArray dataArray = new JSONArray();

		for (int i = 0; i < series.getItemCount(); i++) {
			final JSONObject point = new JSONObject();
			// The x value is a price, so it keeps its fraction.
			point.put("time", series.getX(i));
			point.put("value", series.getY(i));
			dataArray.put(point);
		}

		executeChart("orderDepth", dataArray.toString());
	}

	private void executeChart(final String chartType, final String data) {
		// Backslashes are doubled first, then single quotes are escaped, so the JSON fits inside a
		// single-quoted JavaScript string. Reversing the order would double the backslashes just
		// added: a'b must become a\'b, not a\\'b.
		final String escapedData = data.replace("\\", "\\\\").replace("'", "\\'");
		chartWebView.evaluateJavascript("createChart('" + chartType + "', '" + escapedData + "')", null);
	}
}
