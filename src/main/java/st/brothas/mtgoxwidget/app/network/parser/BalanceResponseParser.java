/*
 * Fills in balances on the address list given at construction, using the "data" array of a JSON
 * response. Each entry's "address" and "balance" go into a map, every held address looks up its
 * own balance, and the same list instance is returned, changed in place.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.app.entity.Address;

public class BalanceResponseParser extends AbstractResponseParser<List<Address>> {

    private List<Address> addressList;

    public BalanceResponseParser(List<Address> addressList) {
        this.addressList = addressList;
    }

    @Override
    List<Address> parseData(JSONObject jsonObject) throws JSONException {
        JSONArray all = jsonObject.getJSONArray("data");
        Map<String,Double> addressBalanceMap = getAddressBalanceMap(all);
        for(Address address : addressList){
            // An address absent from the response gets null from the map, and that null is passed
            // straight to setBalance.
            address.setBalance(addressBalanceMap.get(address.getAddress()));
        }
        return addressList;
    }

    private Map<String,Double> getAddressBalanceMap(JSONArray jsonArray) throws JSONException {
        Map<String,Double> res = new HashMap<String,Double>();
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // If the array holds the same address twice, the later balance replaces the earlier
            // one.
            res.put(jsonObject.getString("address"), jsonObject.getDouble("balance"));
        }
        return res;
    }

}
