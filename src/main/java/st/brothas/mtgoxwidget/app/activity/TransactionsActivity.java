/*
 * Lists the transactions of one bitcoin address. The address comes from saved instance state when
 * the activity is recreated, otherwise from the launching intent, and onSaveInstanceState keeps
 * it. onCreate starts a TransactionLoader with the address in its argument bundle. onLoadFinished
 * fills the adapter, or shows the error layout when the result is null.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.entity.Transaction;
import st.brothas.mtgoxwidget.app.loader.TransactionLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.TransactionAdapter;

public class TransactionsActivity extends AppCompatActivity implements
    LoaderManager.LoaderCallbacks<List<Transaction>> {

  private static final int TRANSACTION_LOADER_ID = 12;
  /**
   * Key for both the intent extra and the saved state. BalanceActivity uses it when it opens this
   * screen. It is distinct from TransactionLoader.ADDRESS_KEY, which keys the loader arguments.
   */
  public static final String ADDRESS_KEY = "address";
  private LinearLayout loadingLayout;
  private LinearLayout errorLoadLayout;
  private TransactionAdapter transactionAdapter;
  private String address;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // Saved state takes priority over the intent, so a recreated activity keeps the address it
    // already had.
    if (bundle != null) {
      address = bundle.getString(ADDRESS_KEY);
    } else {
      address = getIntent().getStringExtra(ADDRESS_KEY);
    }

    setContentView(R.layout.transaction);

    loadingLayout = (LinearLayout) findViewById(R.id.transaction_loading_layout);
    errorLoadLayout = (LinearLayout) findViewById(R.id.transaction_error_load_layout);

    ListView listView = (ListView) findViewById(R.id.transaction_list);
    transactionAdapter = new TransactionAdapter(this, new ArrayList<Transaction>());
    listView.setAdapter(transactionAdapter);
    listView.setEmptyView(findViewById(R.id.empty_address_list_view));

    setTitle(R.string.transaction_title);

    showLoadingLayout();
    restartLoader();
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putString(ADDRESS_KEY, address);
  }

  @Override
  public Loader<List<Transaction>> onCreateLoader(int id, Bundle args) {
    return new TransactionLoader(this, args);
  }

  @Override
  public void onLoadFinished(Loader<List<Transaction>> loader, List<Transaction> data) {
    hideAllLayouts();
    // null means the load failed: the error layout replaces the loading one and old rows stay. An
    // empty list leaves the empty view showing.
    if (data == null) {
      showErrorLoadLayout();
    } else {
      transactionAdapter.clear();
      transactionAdapter.addAll(data);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<Transaction>> loader) {

  }

  /**
   * After a configuration change the retained loader is found here and restarted with a fresh
   * bundle, so the transactions are fetched again.
   */
  private void restartLoader() {
    Loader loader = provideLoaderManager().getLoader(TRANSACTION_LOADER_ID);
    if (loader == null) {
      provideLoaderManager().initLoader(TRANSACTION_LOADER_ID, getLoaderBundle(), this);
    } else {
      provideLoaderManager().restartLoader(TRANSACTION_LOADER_ID, getLoaderBundle(), this);
    }
  }

  /**
   * Re-wraps the address under the loader's own key, because TransactionLoader reads its own
   * ADDRESS_KEY, not this activity's key.
   */
  private Bundle getLoaderBundle() {
    Bundle bundle = new Bundle();
    bundle.putString(TransactionLoader.ADDRESS_KEY, address);
    return bundle;
  }

  private LoaderManager provideLoaderManager() {
    return LoaderManager.getInstance(this);
  }

  private void showLoadingLayout() {
    loadingLayout.setVisibility(View.GONE);
    loadingLayout.setVisibility(View.VISIBLE);
  }

  private void showErrorLoadLayout() {
    loadingLayout.setVisibility(View.GONE);
    errorLoadLayout.setVisibility(View.VISIBLE);
  }

  private void hideAllLayouts() {
    loadingLayout.setVisibility(View.GONE);
    errorLoadLayout.setVisibility(View.GONE);
  }

  /**
   * Reports this screen's class name to analytics each time onStart runs.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // update screen name info for analytics
    BitcoinTickerApplication.getInstance().getAnalytics()
        .setCurrentScreen(this, getClass().getName(), null);
  }
}
