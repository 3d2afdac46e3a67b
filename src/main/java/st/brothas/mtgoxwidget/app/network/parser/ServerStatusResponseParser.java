/*
 * Yields true for any successful response without reading its body; a failure gives null from the
 * base class.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerStatusResponseParser extends AbstractResponseParser<Boolean> {

    @Override
    Boolean parseData(JSONObject responseJSON) throws JSONException {
        return true;
    }
}
