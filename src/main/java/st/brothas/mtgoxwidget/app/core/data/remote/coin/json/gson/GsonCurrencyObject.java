/*
 * Maps one currency entry: a currency string and its "exchanges" string list, both returned as
 * parsed, so the list is null when the JSON omits it.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinCurrency;

public class GsonCurrencyObject implements CoinCurrency {
    @SerializedName("currency")
    private String currency;
    @SerializedName("exchanges")
    private List<String> exchanges;

    @Override
    public String currency() {
        return currency;
    }

    @Override
    public List<String> exchanges() {
        return exchanges;
    }
}
