/*
 * Fetches the transaction list of one address through the network client on a background thread.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import st.brothas.mtgoxwidget.app.entity.Transaction;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class TransactionLoader extends AbstractLoader<List<Transaction>> {

  /**
   * Argument key for the address. TransactionsActivity builds the bundle with this key, and the
   * bundle passed to the constructor must be non-null.
   */
  public static final String ADDRESS_KEY = "address_key";
  private String address;

  public TransactionLoader(Context context, Bundle bundle) {
    super(context);
    address = bundle.getString(ADDRESS_KEY);
  }

  @Override
  public List<Transaction> loadInBackground() {
    return TickerNetworkClient.getInstance().getTransactionList(address);
  }
}
