/*
 * Shows the user's stored bitcoin addresses with their balances. Tapping a row opens that
 * address's transactions, and a row's delete control removes the address. The menu opens
 * AddAddressFragment to add an address. The address list stored in AppStore is the shared state:
 * deletes and the add dialog change it, then restartLoader makes a new BalanceLoader read it
 * again. onLoadFinished either replaces the adapter rows or shows the error layout.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.Address;
import st.brothas.mtgoxwidget.app.loader.BalanceLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.BalanceAdapter;
import st.brothas.mtgoxwidget.app.ui.fragment.AddAddressFragment;

public class BalanceActivity extends MenuActivity implements LoaderManager.LoaderCallbacks<List<Address>>,
        AddAddressFragment.AddAddressCallback {

  /**
   * Keys the balance loader in this activity's LoaderManager; restartLoader looks it up by this id
   * to choose between init and restart.
   */
  private static final int BALANCE_LOADER_ID = 89;
  private LinearLayout loadingLayout;
  private LinearLayout errorLoadLayout;
  private BalanceAdapter balanceAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.balance);

    initMenu(savedInstanceState);

    loadingLayout = (LinearLayout) findViewById(R.id.balance_loading_layout);
    errorLoadLayout = (LinearLayout) findViewById(R.id.balance_error_load_layout);

    // Each delete control must carry its address string as the view tag, set by BalanceAdapter.
    // The list reloads even when removal fails, so the screen shows whatever AppStore now holds.
    View.OnClickListener deleteAddressListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String address = (String) v.getTag();
        try {
          AppStore.getInstance().removeAddress(address);
        } catch (JSONException e) {
          logger.error(getClass(), "could not remove address", e);
        }
        restartLoader();
      }
    };
    ListView listView = (ListView) findViewById(R.id.address_list);
    balanceAdapter = new BalanceAdapter(this, new ArrayList<Address>(), deleteAddressListener);
    listView.setAdapter(balanceAdapter);
    listView.setEmptyView(findViewById(R.id.empty_address_list_view));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position with no Address opens nothing. The address string goes under
        // TransactionsActivity.ADDRESS_KEY, which that activity reads in onCreate.
        Address address = balanceAdapter.getItem(position);
        if (address != null) {
          Intent intent = new Intent(BalanceActivity.this, TransactionsActivity.class);
          intent.putExtra(TransactionsActivity.ADDRESS_KEY, address.getAddress());
          startActivity(intent);
        }
      }
    });

    setTitle(R.string.balance_title);

    showLoadingLayout();
    restartLoader();
  }

  @Override
  protected int getActiveMenuItemId() {
    return R.id.btn_menu_balance;
  }

  @Override
  public Loader<List<Address>> onCreateLoader(int id, Bundle args) {
    return new BalanceLoader(this);
  }

  @Override
  public void onLoadFinished(Loader<List<Address>> loader, List<Address> data) {
    hideAllLayouts();
    // null is the loader's failure signal: the error layout shows and the previous rows stay in
    // the adapter. A non-null empty list clears the rows, so the ListView's empty view appears.
    if (data == null) {
      showErrorLoadLayout();
    } else {
      balanceAdapter.clear();
      balanceAdapter.addAll(data);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<Address>> loader) {

  }

  /**
   * initLoader on an id that already has a loader reuses it and redelivers its last result. After
   * the first load, restartLoader is used instead to force a fresh read of addresses and balances.
   */
  private void restartLoader() {
    Loader loader = provideLoaderManager().getLoader(BALANCE_LOADER_ID);
    if (loader == null) {
      provideLoaderManager().initLoader(BALANCE_LOADER_ID, null, this);
    } else {
      provideLoaderManager().restartLoader(BALANCE_LOADER_ID, null, this);
    }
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.balance, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.address_add) {
      // Skips the dialog once the activity is finishing, so it is not shown into a screen being
      // torn down.
      if (!isFinishing()) {
        AddAddressFragment dialog = new AddAddressFragment();
        dialog.show(getSupportFragmentManager(), "add_address_dlg");
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Callback from the add-address dialog; it reloads so the newly stored address appears with its
   * balance.
   */
  @Override
  public void refreshAddressList() {
    restartLoader();
  }
}
