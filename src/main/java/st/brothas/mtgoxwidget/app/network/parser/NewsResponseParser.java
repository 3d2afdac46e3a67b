/*
 * Converts the "data" array into News items, keeping array order. Each item takes its title, link,
 * publish time, rating and a source label taken from the link's host. Any missing field aborts the
 * whole list.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.app.entity.News;

public class NewsResponseParser extends AbstractResponseParser<List<News>> {

    @Override
    List<News> parseData(JSONObject responseJSON) throws JSONException {
        JSONArray dataArray = responseJSON.getJSONArray("data");
        List<News> newsList = new ArrayList<>();
        for(int i = 0; i < dataArray.length(); i++) {
            JSONObject newsJSON = dataArray.getJSONObject(i);
            String link = newsJSON.getString("link");
            String src = getSrcFromLink(link);
            // "publicated" is in seconds and is multiplied by 1000 into milliseconds: 1500000000
            // becomes 1500000000000.
            newsList.add(
                new News(
                    newsJSON.getString("title"),
                    link,
                    newsJSON.getLong("publicated") * 1000,
                    src,
                    newsJSON.getDouble("rating")
                )
            );
        }

        return newsList;
    }

    /**
     * Returns the host part of the link. A link that is not a valid URI gives the empty string,
     * and a valid URI without a host gives null.
     */
    private String getSrcFromLink(String link) {
        String src = "";
        try {
            src = new URI(link).getHost();
        } catch (URISyntaxException ignored) {

        }
        return src;
    }
}
