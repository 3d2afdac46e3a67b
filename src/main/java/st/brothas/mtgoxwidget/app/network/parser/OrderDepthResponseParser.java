/*
 * Turns the "data.chart" array of an order depth response into one XY series, with price on X and
 * count on Y.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import org.achartengine.model.XYSeries;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDepthResponseParser extends AbstractResponseParser<XYSeries> {

    @Override
    XYSeries parseData(JSONObject responseJSON) throws JSONException {
        // Logged before parsing, so it runs even when the chart data below turns out to be
        // malformed.
        logger.info(getClass(), "od chart data load success");
        JSONArray chartJSON = responseJSON.getJSONObject("data").getJSONArray("chart");

        XYSeries volumeSeries = new XYSeries("");

        JSONObject entryJSON;

        for (int i = 0; i < chartJSON.length(); i++) {
            entryJSON = chartJSON.getJSONObject(i);
            volumeSeries.add(
                    entryJSON.getDouble("price"),
                    entryJSON.getDouble("count")
            );
        }

        return volumeSeries;
    }
}
