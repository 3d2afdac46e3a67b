/*
 * Fetches forecast posts for this install from a remote API on a background thread and turns them
 * into a list of Forecast objects. The request is keyed by the install's uid from UidCreator. The
 * JSON reply must carry code 200 and a posts array. A missing response, any other code, or any
 * parse failure gives null rather than an empty list, so callers must treat null as failure.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.entity.Forecast;

public class ForecastLoader extends AbstractLoader<Object> {

    public ForecastLoader(Context context) {
        super (context);
    }

    @Override
    public ArrayList<Forecast> loadInBackground() {
        String url = String.format("analytics?client_type=android&user=%s", UidCreator.getUid(getContext()));
        String response = Utils.getResponse("http://forecast-api.example/api_v3/" + url);
        logger.info(getClass(), "try to load forecast for user " + UidCreator.getUid(getContext()));
        try {
            if (response != null) {
                JSONObject fullRespObj = new JSONObject(response);
                logger.info(getClass(), "forecast load result = " + fullRespObj.getInt("code"));
                // Only code 200 is accepted; any other code falls through to the final return
                // null.
                if (fullRespObj.getInt("code") == 200) {
                    JSONArray array = fullRespObj.getJSONArray("posts");
                    ArrayList<Forecast> list = new ArrayList<Forecast>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject forecastObj = array.getJSONObject(i);
                        // Each post needs title, content and created; created is parsed with
                        // FORECAST_SDF into epoch milliseconds. A single malformed post throws,
                        // and the whole list is discarded by the catch below.
                        Forecast forecast = new Forecast(forecastObj.getString("title"),
                                forecastObj.getString("content"), Constants.FORECAST_SDF
                                .parse(forecastObj.getString("created")).getTime());
                        list.add(forecast);
                    }
                    return list;
                }
            }
        } catch (Exception e) {
            logger.error(getClass(), "Load forecast error", e);
        }
        return null;
    }

}
