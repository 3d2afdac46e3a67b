/*
 * Base for all API response parsers: parserResponse reads the text as JSON and passes it to the
 * subclass's parseData only when the "code" field is 200. Any other code is logged and gives null.
 * Any exception while reading or parsing is also logged and gives null, so callers only need to
 * check for null.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.app.logger.Logger;

abstract class AbstractResponseParser<T> {

    Logger logger = Logger.getInstance();

    public T parserResponse(String responseStr) {
        try {
            JSONObject responseJSON = new JSONObject(responseStr);

            // A missing or non-integer "code" throws and ends up in the catch below.
            if (responseJSON.getInt("code") == 200) {
                return parseData(responseJSON);
            } else {
                logger.info(getClass(), "error response = " + responseStr);
            }
        } catch (Exception e) {
            Logger.getInstance().error(getClass(), "Could not parse response = " + responseStr, e);
        }
        return null;
    }

    abstract T parseData(JSONObject responseJSON) throws JSONException;

    /**
     * Accepts exactly "1" or "true"; any other text, "0" and "false" included, is false, and a
     * null string throws.
     */
    boolean getBoolean(String stringValue) {
        return stringValue.equals("1") || stringValue.equals("true");
    }

}
