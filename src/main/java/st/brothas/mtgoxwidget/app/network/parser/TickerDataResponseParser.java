/*
 * Fills an MtGoxTickerData from the "data" object of a successful ticker response, reading buy,
 * high, low, sell, last, change and change24. All seven fields are required.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.widget.MtGoxTickerData;

public class TickerDataResponseParser extends AbstractResponseParser<MtGoxTickerData> {

    @Override
    MtGoxTickerData parseData(JSONObject responseJSON) throws JSONException {
        JSONObject dataJSON = responseJSON.getJSONObject("data");

        MtGoxTickerData tickerData = new MtGoxTickerData();
        tickerData.setBuy(dataJSON.getDouble("buy"));
        tickerData.setHigh(dataJSON.getDouble("high"));
        tickerData.setLow(dataJSON.getDouble("low"));
        tickerData.setSell(dataJSON.getDouble("sell"));
        tickerData.setLast(dataJSON.getDouble("last"));
        tickerData.setChange(dataJSON.getDouble("change"));
        tickerData.setChange24(dataJSON.getDouble("change24"));
        // The timestamp is the device time at parse time, not a value from the response.
        tickerData.setTimestamp(new Date());
        return tickerData;
    }
}
