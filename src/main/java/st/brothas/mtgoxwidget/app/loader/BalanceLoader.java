/*
 * Reads the addresses stored in AppStore on a background thread and asks the network client for
 * their balances. When nothing is stored or parsed, it returns an empty list and makes no network
 * call.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.Address;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class BalanceLoader extends AbstractLoader<List<Address>> {

    public BalanceLoader(Context context) {
        super(context);
    }

    @Override
    public List<Address> loadInBackground() {
        String addresses = AppStore.getInstance().getAddressArray();
        if (addresses == null) {
            return new ArrayList<Address>();
        } else {
            List<Address> addressList = getAddressesFromJSONArray(addresses);
            if (addressList.isEmpty()) {
                return new ArrayList<Address>();
            } else {
                // The network client's result goes straight to onLoadFinished, where null is shown
                // as a load error.
                return TickerNetworkClient.getInstance().getBalance(addressList);
            }
        }
    }

    /**
     * Parse errors are logged, not thrown. Entries read before a bad one are kept, so a failure at
     * index 2 of 5 returns the first two, and an unparsable array yields an empty list.
     */
    private List<Address> getAddressesFromJSONArray(String json) {
        List<Address> list = new ArrayList<Address>();
        try {
            JSONArray addressArray = new JSONArray(json);
            for (int i = 0; i < addressArray.length(); i++) {
                list.add(Address.fromJSON(addressArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            logger.error(getClass(), "Could not convert address json array to list", e);
        }
        return list;
    }
}
