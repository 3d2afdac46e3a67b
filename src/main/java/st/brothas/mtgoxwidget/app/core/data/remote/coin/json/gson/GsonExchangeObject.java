/*
 * Maps one exchange entry: an exchange string and its "currencies" string list, both returned as
 * parsed without copying.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinExchange;

public class GsonExchangeObject implements CoinExchange {

    @SerializedName("exchange")
    private String exchange;

    @SerializedName("currencies")
    private List<String> currencies;

    @Override
    public String exchange() {
        return exchange;
    }

    @Override
    public List<String> currencies() {
        return currencies;
    }
}
