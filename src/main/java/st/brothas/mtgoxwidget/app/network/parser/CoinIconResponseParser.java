/*
 * Returns the "link" string of a successful coin icon response.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinIconResponseParser extends AbstractResponseParser<String> {
    @Override
    String parseData(JSONObject responseJSON) throws JSONException {
        return responseJSON.getString("link");
    }
}
