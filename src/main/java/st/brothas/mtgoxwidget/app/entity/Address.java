package st.brothas.mtgoxwidget.app.entity;

import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.util.Base58;

/**
 * A saved bitcoin address with an optional label; the balance is filled in later and never stored
 * in JSON.
 */
public class Address {

  private String name;

  private String address;

  private Double balance;

  public Address(String name, String address) {
    this.name = name;
    this.address = address;
  }

  public String getName() {
    // Falls back to the address itself, then to "", so the result is never null.
    return name != null ? name : address != null ? address : "";
  }

  public String getAddress() {
    return address;
  }

  public Double getBalance() {
    return balance;
  }

  public void setBalance(Double balance) {
    this.balance = balance;
  }

  private static final String NAME_KEY = "name_key";
  private static final String ADDRESS_KEY = "address_key";

  public static Address fromJSON(JSONObject jsonObject) throws JSONException {
    // A missing name (an address saved without a label) reads as null; getString throws if the
    // address is missing, so one bad entry fails the whole parse.
    return new Address(jsonObject.optString(NAME_KEY, null), jsonObject.getString(ADDRESS_KEY));
  }

  public JSONObject toJSON() throws JSONException {
    return new JSONObject().put(NAME_KEY, name).put(ADDRESS_KEY, address);
  }

  /**
   * Checks the Base58 format and the checksum of a bitcoin address.
   */
  public static boolean isValidAddress(String btcAddress) {
    if (Utils.isEmpty(btcAddress)) {
      return false;
    }
    // Requires a leading 1 or 3 and 26 to 34 more Base58 characters, so total length is 27 to 35.
    if (!btcAddress.matches(String.format("^[13][%s]{26,34}$",
        "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"))) {
      return false;
    }
    return Base58.isValidChecksum(btcAddress);
  }
}
