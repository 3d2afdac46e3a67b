/*
 * Builds a list of CryptoCurrency objects from the "data" array of a successful response. It reads
 * the id, code, caption, USD and BTC prices, 24-hour volume, market cap and 24-hour percent change
 * of each entry. A broken entry is logged and skipped, so one bad item does not lose the rest.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.app.entity.CryptoCurrency;

public class AllCryptoInfoParser extends AbstractResponseParser<List<CryptoCurrency>> {

    @Override
    List<CryptoCurrency> parseData(JSONObject responseJSON) throws JSONException {
        JSONArray dataArray = responseJSON.getJSONArray("data");
        ArrayList<CryptoCurrency> cryptoCurrencies = new ArrayList<>();

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject dataJSON = dataArray.getJSONObject(i);

            // The try sits inside the loop, so an error in entry 3 of 10 still yields the other 9.
            // A non-object element is read before the try, though, and aborts the whole list.
            try {
                int id = dataJSON.getInt("id");
                String key = dataJSON.getString("code");
                String caption = dataJSON.getString("caption");
                double priceUSD = dataJSON.getDouble("price_usd");
                double priceBtc = dataJSON.getDouble("price_btc");
                double volume = dataJSON.getDouble("24h_volume_usd");
                double marketCap = dataJSON.getDouble("market_cap_usd");
                double percentChange = dataJSON.getDouble("percent_change_24h");
                cryptoCurrencies.add(new CryptoCurrency(id, key, caption, priceUSD, priceBtc, volume, marketCap, percentChange));
            } catch (Exception e) {
                logger.error(getClass(), "Parsing error", e);
            }
        }

        return cryptoCurrencies;
    }
}
