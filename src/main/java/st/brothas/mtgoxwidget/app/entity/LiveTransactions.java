/*
 * Parses one JSON object into a LiveTransaction and keeps it in a list.
 */
package st.brothas.mtgoxwidget.app.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveTransactions {

	/**
	 * The same codes are stored in LiveTransaction's type field.
	 */
	private static int BUY = 1;
	private static int SELL = 2;
	private List<LiveTransaction> liveTransactionList = new ArrayList<LiveTransaction>();

	public LiveTransactions(String json) {
		parseJson(json);
	}

	/**
	 * One JSON object gives at most one transaction. Because the add comes last, a missing key or
	 * bad JSON prints the stack trace and leaves the list empty, with no half-filled entry.
	 */
	private void parseJson(String json) {
		try {
			JSONObject resultObj = new JSONObject(json);
			LiveTransaction transaction = new LiveTransaction();
			transaction.setType(getType(resultObj.getString("type")));
			transaction.setTime(resultObj.getLong("time"));
			transaction.setPrice(resultObj.getDouble("price"));
			// The JSON key "quantity" is stored as the amount.
			transaction.setAmount(resultObj.getDouble("quantity"));
			liveTransactionList.add(transaction);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<LiveTransaction> getLiveTransactionList() {
		return liveTransactionList;
	}

	/**
	 * The check ignores case, so "BUY" and "buy" both give 1. A null or any other string gives 0.
	 */
	public int getType(String type) {
		if (type != null) {
			if (type.equalsIgnoreCase("Buy")) {
				return BUY;
			} else if (type.equalsIgnoreCase("Sell")) {
				return SELL;
			}
		}
		return 0;
	}
}
