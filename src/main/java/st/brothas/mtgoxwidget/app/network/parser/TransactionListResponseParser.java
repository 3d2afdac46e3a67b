/*
 * Turns a response's data array into Transaction objects, one per element and in order, through
 * Transaction.fromJson. A missing array or a non-object element throws JSONException, so the whole
 * list fails rather than skipping entries.
 */
package st.brothas.mtgoxwidget.app.network.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.app.entity.Transaction;

public class TransactionListResponseParser extends AbstractResponseParser<List<Transaction>> {

    @Override
    List<Transaction> parseData(JSONObject jsonObject) throws JSONException {
        JSONArray all = jsonObject.getJSONArray("data");
        List<Transaction> list = new ArrayList<Transaction>();
        for (int i = 0; i < all.length(); i++) {
            list.add(Transaction.fromJson(all.getJSONObject(i)));
        }
        return list;
    }
}
