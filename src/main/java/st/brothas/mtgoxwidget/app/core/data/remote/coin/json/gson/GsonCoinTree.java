/*
 * Gson target for one coin's data: the coin string plus lists of currency entries and exchange
 * entries. The two list getters copy the Gson element types into new lists of the CoinDataEntity
 * interface types.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinCurrency;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinDataEntity;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinExchange;

public class GsonCoinTree implements CoinDataEntity {
    @SerializedName("coin")
    private String coin;
  
    @SerializedName("currencies")
    private List<GsonCurrencyObject> currencies;
  
     @SerializedName("exchanges")
     private List<GsonExchangeObject> exchanges;

    @Override
    public String coin() {
        return coin;
    }

    @Override
    public List<CoinCurrency> getCurrencies() {
        // The copy is needed because a List<GsonCurrencyObject> is not a List<CoinCurrency>; if
        // the JSON has no "currencies", the field stays null and the loop throws a
        // NullPointerException.
        List<CoinCurrency> coinCurrencies = new ArrayList<>();
        for (GsonCurrencyObject currency : currencies) {
            coinCurrencies.add(currency);
        }
         return coinCurrencies;
    }

    @Override
     public List<CoinExchange> getExchanges() {
         // Works the same way as getCurrencies, so changes to the returned list do not reach this
         // object's field.
         List<CoinExchange> coinExchanges = new ArrayList<>();
         for (GsonExchangeObject exchange : exchanges) {
             coinExchanges.add(exchange);
         }
         return coinExchanges;
     }
}
