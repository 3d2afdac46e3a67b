/*
 * Turns the "data" array into Statistic objects, each holding a caption, a value and an optional
 * measure.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.app.entity.Statistic;

public class StatisticsResponseParser extends AbstractResponseParser<List<Statistic>> {

    @Override
    List<Statistic> parseData(JSONObject responseJSON) throws JSONException {
        JSONArray dataJSON = responseJSON.getJSONArray("data");
        List<Statistic> statistics = new ArrayList<>();

        for (int i = 0; i < dataJSON.length(); i++) {
            JSONObject jsonObject = dataJSON.getJSONObject(i);
            // Entries are read in array order, and one malformed entry throws and fails the whole
            // list.
            statistics.add(getStatistic(jsonObject));
        }

        return statistics;
    }

    private Statistic getStatistic(JSONObject statisticObject) throws JSONException {
        String caption = statisticObject.getString("caption");
        String value = statisticObject.getString("value");
        String measure = getMeasure(statisticObject);

        return new Statistic(caption, value, measure);
    }

    private String getMeasure(JSONObject jsonObject) throws JSONException {
        // JSON null comes back as the text "null", so both it and a real null become a Java null
        // measure. A missing "measure" key throws instead.
        if (jsonObject.getString("measure") != null && !"null".equals(jsonObject.getString("measure"))) {
            return jsonObject.getString("measure");
        } else {
            return null;
        }
    }

}
