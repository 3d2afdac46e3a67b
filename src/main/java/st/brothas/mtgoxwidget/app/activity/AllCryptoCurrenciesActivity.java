/*
 * Lists crypto currencies loaded by CryptoCurrenciesLoader, with text filtering, a stored sort
 * order and a tap that opens the graph screen. A Timer started in onCreate fires every minute and,
 * only while the activity is resumed, clears the adapter and (re)starts loader 0. onLoadFinished
 * passes non-empty results to setFullList, which refills the full list, calls updateSort and
 * re-runs the current filter. The filter always reads currenciesList and shows its matches through
 * a new adapter, so clearing the filter text brings every item back. onDestroy cancels the Timer.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.CryptoCurrency;
import st.brothas.mtgoxwidget.app.loader.CryptoCurrenciesLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.AllCryptoCurrenciesAdapter;

/**
 * Listing of different crypto currencies
 */
public class AllCryptoCurrenciesActivity extends MenuActivity
        implements LoaderManager.LoaderCallbacks<List<CryptoCurrency>>
        , AllCryptoCurrenciesAdapter.OnItemClickListener {

    /**
     * Refresh period in seconds; setTimer multiplies it by 1000, so a reload is scheduled every
     * 60000 ms.
     */
    public static final int TIMER_INTERVAL = 60;

    /**
     * Written in onPause and onResume and read by the timer's UI-thread runnable. Ticks while
     * paused do nothing, so the next load comes at the first tick after resuming, up to a minute
     * later.
     */
    private boolean isActive = false; // whether the activity is in the foreground
    private TextView noDataText;
    private EditText filterEditText;
    private ListView currenciesListView;
    private AllCryptoCurrenciesAdapter listAdapter;
    /**
     * Stays the same object for the activity's lifetime: setFullList clears and refills it rather
     * than replacing it.
     */
    private List<CryptoCurrency> currenciesList; // full list of all crypto currencies
    private Timer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_curr);

        initMenu(savedInstanceState);

        currenciesListView = findViewById(R.id.currencies_list);
        noDataText = findViewById(R.id.no_data_text);
        filterEditText = findViewById(R.id.filterEditText);
        currenciesList = new ArrayList<>();

        initList(currenciesList);
        setTimer(this);
        initFilter();
    }

    /**
     * Filtering of the crypto currencies by caption or code
     */
    private void initFilter() {
        // Keeps the keyboard hidden when the screen opens, even though the filter field is on it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        filterEditText.addTextChangedListener(new TextWatcher() {
            // runs the filter method on every change of the input
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every keystroke, rebuilding the shown list from the full list.
                filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
        });
    }

    /**
     * Creates a new adapter for the given list and sets it on the list view
     *
     * @param currencies list of crypto currencies to show
     */
    private void initList(final List<CryptoCurrency> currencies) {
        // A new adapter replaces the previous one on every call, so the list view shows exactly
        // the list passed in.
        listAdapter = new AllCryptoCurrenciesAdapter(this, 0, currencies);
        currenciesListView.setAdapter(listAdapter);
    }


    /**
     * Periodically re-loads the crypto currencies while the activity is active
     *
     * @param callbacks Implementation of the callback methods of the data
     */
    private void setTimer(final LoaderManager.LoaderCallbacks<?> callbacks) {
        // A TimerTask runs on the Timer's own background thread, so the work is posted back with
        // runOnUiThread, where loader and adapter calls belong.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isActive) {
                            if (listAdapter != null) {
                                listAdapter.clear();
                            }
                            // restartLoader drops an existing loader's data and loads again,
                            // whereas initLoader would reuse it. initLoader is therefore used only
                            // to create loader 0 on the first active tick.
                            Loader<?> loader = provideLoaderManager().getLoader(0);
                            if (loader != null) {
                                provideLoaderManager().restartLoader(0, null, callbacks);
                            } else {
                                provideLoaderManager().initLoader(0, null, callbacks);
                            }
                        }
                    }
                });
            }
        };
        // A delay of 0 makes the first tick fire immediately, then every TIMER_INTERVAL seconds.
        timer.schedule(timerTask, 0, 1000 * TIMER_INTERVAL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_crypto_curr, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.news_sort) {
            // The dialog preselects the stored sort index. Choosing an entry dismisses the dialog,
            // stores the checked position in AppStore and re-sorts at once, and the stored value
            // also applies to later loads.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.sort_by_lbl)
                    .setSingleChoiceItems(
                            CryptoCurrency.getSortChoices(this),
                            AppStore.getInstance().getCryptoCurrenciesSort(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                    AppStore.getInstance().setCryptoCurrenciesSort(((AlertDialog) dialogInterface).getListView().getCheckedItemPosition());
                                    updateSort();
                                }
                            })
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts the list by the stored sorting mode
     */
    private void updateSort() {
        // check the value of the pressed element
        switch (AppStore.getInstance().getCryptoCurrenciesSort()) {
            // Positions 0 to 3 select the name, percent-change, market-cap and USD-volume
            // comparators; any other stored value leaves the order as it is.
            case 0:
                listAdapter.sort(CryptoCurrency.NAME);
                break;
            case 1:
                listAdapter.sort(CryptoCurrency.PERCENT_CHANGE);
                break;
            case 2:
                listAdapter.sort(CryptoCurrency.MARKET_CAP);
                break;
            case 3:
                listAdapter.sort(CryptoCurrency.VOLUME_USD);
                break;
        }
    }

    /**
     * The actual function which makes the filter perform
     * @param text String input which we input into the filter row
     */
    private void filter(String text) {
        // creating new list
        ArrayList<CryptoCurrency> filterlist = new ArrayList<>();

        // keep items whose caption or code contains the input text
        if (currenciesList != null) {
            // Matching is a case-insensitive substring search on the caption, then on the code.
            // The else-if keeps an item that matches both from being added twice; e.g. typing
            // "btc" keeps an item whose code is "BTC".
            for (int i = 0; i < currenciesList.size(); i++) {
                if (currenciesList.get(i).getCaption().toLowerCase().contains(text.toLowerCase())) {
                    // adding the coin into filterlist
                    filterlist.add(currenciesList.get(i));
                } else if (currenciesList.get(i).getCode().toLowerCase().contains(text.toLowerCase())) {
                    filterlist.add(currenciesList.get(i));
                }
            }
        }
            // Runs even when currenciesList is null, in which case the list view is given an empty
            // list. The matches are shown in the stored sort order.
            initList(filterlist);
            updateSort();
    }


    @Override
    public Loader<List<CryptoCurrency>> onCreateLoader(int id, Bundle args) {
        return new CryptoCurrenciesLoader(this);
    }

    /**
     * Receives the loaded crypto currencies, which are forming the list
     *
     * @param loader         loader which is used by api
     * @param cryptoCurrency list of cryptoCurrencies, and it's elements
     */
    @Override
    public void onLoadFinished(Loader<List<CryptoCurrency>> loader, List<CryptoCurrency> cryptoCurrency) {
        // On a null or empty result the toast and no-data text appear, and currenciesList keeps
        // its previous content.
        if (cryptoCurrency == null || cryptoCurrency.isEmpty()) {
            Toast.makeText(this, R.string.toast_error_loading_data, Toast.LENGTH_SHORT).show();
            setNoDataTextVisibility(View.VISIBLE);
        } else {
            setNoDataTextVisibility(View.GONE);
            setFullList(cryptoCurrency);
        }
    }

    /**
     * Replaces the full list of crypto currencies, sorts it and re-applies the current filter
     *
     * @param cryptoCurrency the loaded crypto currencies
     */
    public void setFullList(final List<CryptoCurrency> cryptoCurrency) {
        currenciesList.clear();
        currenciesList.addAll(cryptoCurrency);

        // The filter call then builds a fresh, sorted adapter from currenciesList using the text
        // still in the field, so an active filter and the sort survive each refresh.
        updateSort();

        listAdapter.notifyDataSetChanged();
        String filterText = filterEditText.getText().toString();
        filter(filterText);
    }

    @Override
    public void onLoaderReset(Loader<List<CryptoCurrency>> loader) {
        // Hides the no-data text when the loader's data is discarded.
        setNoDataTextVisibility(View.GONE);
    }

    public void setNoDataTextVisibility(final int noDataVisibility) {
        noDataText.setVisibility(noDataVisibility);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops timer ticks from reloading while the screen is in the background; the Timer itself
        // keeps firing.
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;
    }

    @Override
    protected void onDestroy() {
        // Ends the timer's thread, which would otherwise keep this activity alive.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onItemClick(String crypto, String currency, String exchange) {
        // Passes the tapped coin, currency and exchange as extras under the keys coin, currency
        // and exchange, plus an all_coin_key extra.
        Intent intent = new Intent(this, GraphActivity.class);
        intent.putExtra("coin", crypto);
        intent.putExtra("currency", currency);
        intent.putExtra("exchange", exchange);
        intent.putExtra("all_coin_key", "all_coin_key");
        intent.setAction("dummyAction");
        startActivity(intent);
    }

    @Override
    protected int getActiveMenuItemId() {
        // Marks this screen's entry in the shared menu.
        return R.id.btn_menu_all_curr;
    }
}
