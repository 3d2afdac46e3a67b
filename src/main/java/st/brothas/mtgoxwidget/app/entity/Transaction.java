/*
 * Holds one transaction's amount, timestamp and direction, built from JSON by fromJson.
 */
package st.brothas.mtgoxwidget.app.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

  private Double amount;
  private Long date;
  private boolean in;

  public Transaction(Double amount, Long date, boolean in) {
    this.amount = amount;
    this.date = date;
    this.in = in;
  }

  public Double getAmount() {
    return amount;
  }

  public Long getDate() {
    return date;
  }

  public boolean isIn() {
    return in;
  }

  /**
   * date is multiplied by 1000 (1400000000 becomes 1400000000000). in is true only when type is
   * exactly "in". A missing field throws JSONException.
   */
  public static Transaction fromJson(JSONObject tx) throws JSONException {
    return new Transaction(tx.getDouble("value"), tx.getLong("date") * 1000,
        tx.getString("type").equals("in"));
  }
}
