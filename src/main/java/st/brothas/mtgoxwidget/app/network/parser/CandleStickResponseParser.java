/*
 * Turns the "data.chart" array into candlestick entities, one per element and in array order.
 * Every element must carry "start", "max", "min", "end" and "timestamp", or the whole parse fails
 * and the base class returns null.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import cn.limc.androidcharts.entity.OHLCEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CandleStickResponseParser extends AbstractResponseParser<List<OHLCEntity>> {
    @Override
    List<OHLCEntity> parseData(JSONObject responseJSON) throws JSONException {
        JSONArray chartJSON = responseJSON.getJSONObject("data").getJSONArray("chart");

        List<OHLCEntity> ohlcEntities = new ArrayList<>();
        JSONObject entryJSON;
        for(int entryNum = 0; entryNum < chartJSON.length(); entryNum++) {
            entryJSON = chartJSON.getJSONObject(entryNum);
            // Arguments follow the OHLCEntity order: open from "start", high from "max", low from
            // "min", close from "end".
            ohlcEntities.add(
                new OHLCEntity(
                    entryJSON.getDouble("start"),
                    entryJSON.getDouble("max"),
                    entryJSON.getDouble("min"),
                    entryJSON.getDouble("end"),
                    entryJSON.getInt("timestamp")
                )
            );
        }

        return ohlcEntities;
    }
}
