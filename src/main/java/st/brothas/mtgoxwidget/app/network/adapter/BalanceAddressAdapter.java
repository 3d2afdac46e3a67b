/*
 * Joins the address strings of a list into one request parameter, separated by "|", so addresses a
 * and b become "a|b".
 */
package st.brothas.mtgoxwidget.app.network.adapter;

import java.util.List;

import st.brothas.mtgoxwidget.app.entity.Address;

public class BalanceAddressAdapter implements AbstractParamAdapter<List<Address>> {
    @Override
    public String getParameterAsString(List<Address> addresses) {
        // Stays null until the first element is reached, so an empty list returns null rather than
        // an empty string.
        StringBuilder stringBuilder = null;
        for (int i = 0; i < addresses.size(); i++) {
            if(0 == i){
                stringBuilder = new StringBuilder();
            } else {
                stringBuilder.append("|");
            }
            stringBuilder.append(addresses.get(i).getAddress());
        }
        return null != stringBuilder ? stringBuilder.toString() : null;
    }
}
