/*
 * Converts an amount typed on a keypad between a coin and a fiat currency using the coin's last
 * price. Loading runs as a chain: onStart asks the application's coin data manager to load, and a
 * local broadcast reports the result. The coin init loader then sets coinKey and its caption and
 * starts the currency init loader. That loader yields the currency and an exchange, which feed the
 * rate loader, whose last price becomes rate. The keypad only edits firstValView and recalcValue
 * writes the converted amount into secondValView, while currencyToCoin decides whether the coin or
 * the currency sits in the first row.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.CoinEvent;
import st.brothas.mtgoxwidget.app.loader.CalcCoinInitLoader;
import st.brothas.mtgoxwidget.app.loader.CalcCurrencyInitLoader;
import st.brothas.mtgoxwidget.app.loader.RateLoader;
import st.brothas.mtgoxwidget.app.ui.fragment.CalcCoinListFragment;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;

/**
 * Keypad buttons route through onClick, and the coin list dialog reports a pick back through
 * onCoinSelected or onCurrencySelected.
 */
public class CalculatorActivity extends MenuActivity implements View.OnClickListener, CalcCoinListFragment.CalcListCallback {
    /**
     * A fixed id lets restartLoader drop any earlier rate load, so the rate always belongs to the
     * latest coin, currency and exchange.
     */
    public static final int RATE_LOADER_ID = 544;

    private TextView firstCurrencyView;
    private TextView firstValView;
    private TextView secondCurrencyView;
    private TextView secondValView;
    private ImageButton swapBtn;

    /**
     * Price of one coin in the currency. It stays null until the rate loader delivers, or after a
     * failed load, and recalcValue then shows "-".
     */
    private Double rate;
    /**
     * When true, the first row holds the currency and the second the coin, so the typed amount is
     * divided by rate. When false, it is multiplied.
     */
    private boolean currencyToCoin = true;
    private String currencyKey;
    private String coinKey;

    private String currencyCaption;
    private String coinCaption;

    /**
     * Set only by the broadcast receiver. Once true, onStart stops re-requesting coin data and no
     * longer shows the loading overlay.
     */
    private boolean coinLoaded = false;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CoinEvent.DATA_AVAILABLE.getAction().equals(intent.getAction())) {
                coinLoaded = true;
                // A successful data event starts the loader chain. Returning here keeps it from
                // also being checked as an error.
                updateCoin();
                return;
            }

            if (CoinEvent.DATA_LOAD_ERROR.getAction().equals(intent.getAction())) {
                showErrorLayout();
            }
        }
    };

    private LoaderManager.LoaderCallbacks<Pair<String, String>> coinInitCallback = new LoaderManager.LoaderCallbacks<Pair<String, String>>() {

        @Override
        public Loader<Pair<String, String>> onCreateLoader(int id, Bundle args) {
            return new CalcCoinInitLoader(CalculatorActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<Pair<String, String>> loader, Pair<String, String> data) {
            // A null result means the coin could not be resolved, so the whole screen switches to
            // the error state.
            if (data == null) {
                showErrorLayout();
                return;
            }

            coinKey = data.first;
            coinCaption  = data.second;
            //load currencies
            updateCurrencies();

            // Only the first space becomes a line break, so a caption "A B C" shows as "A" over "B
            // C".
            getCoinCaptionView().setText(coinCaption.replaceFirst(" ", "\n"));
            getCoinValView().setText("0");

        }

        @Override
        public void onLoaderReset(Loader<Pair<String, String>> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<Pair<String,Pair<String,String>>> currencyInitCallback = new LoaderManager.LoaderCallbacks<Pair<String,Pair<String, String>>>() {

        @Override
        public Loader<Pair<String, Pair<String, String>>> onCreateLoader(int id, Bundle args) {
            return new CalcCurrencyInitLoader(CalculatorActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<Pair<String, Pair<String, String>>> loader, Pair<String, Pair<String, String>> data) {
            if (data == null) {
                showErrorLayout();
                return;
            }

            currencyKey = data.first;
            currencyCaption = data.second.first;
            // The exchange is not stored. It is only passed on to the rate loader bundle.
            String exchange = data.second.second;

            getCurrencyCaptionView().setText(currencyCaption);
            getCurrencyValView().setText("0");

            provideLoaderManager().restartLoader(RATE_LOADER_ID, getRateLoaderBundle(exchange, currencyKey, coinKey), rateLoaderCallback);
        }

        @Override
        public void onLoaderReset(Loader<Pair<String, Pair<String, String>>> loader) {

        }
    };

    LoaderManager.LoaderCallbacks rateLoaderCallback = new LoaderManager.LoaderCallbacks() {

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            return new RateLoader(CalculatorActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader loader, Object result) {
            // The loading overlay is hidden whether or not a rate arrived.
            hideLoadingView();

            MtGoxTickerData data = (MtGoxTickerData) result;
            if (data != null) {
                // Example: a last price of 20000 means 100 typed in the currency row gives 0.005
                // in the coin row.
                CalculatorActivity.this.rate = data.getLast();
                // A success after an earlier error clears the error state.
                findViewById(R.id.error_load_layout).setVisibility(View.GONE);
                setupCalcClickListeners();
                recalcValue();
            } else {
                // No recalc runs here, so the second row keeps its text until the next key press
                // writes "-".
                CalculatorActivity.this.rate = null;
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {}
    };


    private View.OnClickListener coinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            // The two caption listeners differ only in the list type passed to newInstance.
            // Both pass the current keys and use the same fragment tag.
            CalcCoinListFragment coinListFragment = CalcCoinListFragment.newInstance(CalcCoinListFragment.CALC_LIST_COINS, coinKey, currencyKey);
            // The dialog is skipped if the activity is already finishing.
            if (!isFinishing()) {
                coinListFragment.show(fm, "fragment_select_coin");
            }
        }
    };

    private View.OnClickListener currencyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            CalcCoinListFragment coinListFragment = CalcCoinListFragment.newInstance(CalcCoinListFragment.CALC_LIST_CURRENCIES, coinKey, currencyKey);
            if (!isFinishing()) {
                coinListFragment.show(fm, "fragment_select_coin");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calculator);

        setupViews();
        // Keys from the extras may stay null. The coin init loader receives whatever coinKey
        // holds.
        initValues(getIntent().getExtras());

        initMenu(savedInstanceState);

        setupCalcClickListeners();
        // This depends on currencyToCoin to decide which caption view opens the coin list and
        // which opens the currency list.
        setupCurrencyListeners();

        swapBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rate is kept as is, because the direction of the conversion is handled in
                // recalcValue through this flag.
                currencyToCoin = !currencyToCoin;

                // The caption views change roles, so their click listeners have to be reattached
                // to match.
                setupCurrencyListeners();

                // Both values reset to "0" and the captions are rewritten into their swapped rows.
                // The null checks cover a swap made before the loaders have finished.
                getCoinValView().setText("0");
                getCurrencyValView().setText("0");

                if (coinCaption != null) {
                    getCoinCaptionView().setText(coinCaption.replaceFirst(" ", "\n"));
                }

                if (currencyCaption != null) {
                    getCurrencyCaptionView().setText(currencyCaption);
                }
            }
        });
    }

    private void registerBroadcastReceiver() {
        IntentFilter coinFilter = new IntentFilter();
        coinFilter.addAction(CoinEvent.DATA_AVAILABLE.getAction());
        coinFilter.addAction(CoinEvent.DATA_LOAD_ERROR.getAction());
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, coinFilter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered and a load is requested only while no coin data has arrived,
        // so a later onStart does not reload.
        if (!coinLoaded) {
            registerBroadcastReceiver();
            showLoadingView();
            // The result does not come back from this call but through the DATA_AVAILABLE or
            // DATA_LOAD_ERROR broadcast.
            BitcoinTickerApplication.getInstance().getCoinDataManager().loadData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterBroadcastReceiver();
    }

    /**
     * Maps roles to rows: with currencyToCoin true the coin sits in the second row and the
     * currency in the first. The other three getters follow the same mapping.
     */
    private TextView getCoinCaptionView() {
        return currencyToCoin ? secondCurrencyView : firstCurrencyView;
    }

    private TextView getCoinValView() {
        return currencyToCoin ? secondValView : firstValView;
    }

    private TextView getCurrencyCaptionView() {
        return currencyToCoin ? firstCurrencyView : secondCurrencyView;
    }

    private TextView getCurrencyValView() {
        return currencyToCoin ? firstValView : secondValView;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_calc;
    }

    /**
     * Without extras both keys stay null.
     */
    private void initValues(Bundle extras) {
        if (extras != null) {
            coinKey = extras.getString("coin");
            currencyKey = extras.getString("currency");
        }
    }

    private void setupViews() {
        firstCurrencyView = (TextView) findViewById(R.id.calc_first_currency_view);
        firstValView = (TextView) findViewById(R.id.calc_first_val_view);
        secondCurrencyView = (TextView) findViewById(R.id.calc_second_currency_view);
        secondValView = (TextView) findViewById(R.id.calc_second_val_view);

        swapBtn = (ImageButton) findViewById(R.id.calc_change_btn);

        // The "-" placeholders stay until the loaders fill in captions and values.
        firstCurrencyView.setText("-");
        firstValView.setText("-");
        secondCurrencyView.setText("-");
        secondValView.setText("-");
    }

    private void setupCurrencyListeners() {
        getCoinCaptionView().setOnClickListener(coinClickListener);
        getCurrencyCaptionView().setOnClickListener(currencyClickListener);
    }

    private void setupCalcClickListeners() {
        findViewById(R.id.calc_one_id).setOnClickListener(this);
        findViewById(R.id.calc_two_id).setOnClickListener(this);
        findViewById(R.id.calc_three_id).setOnClickListener(this);
        findViewById(R.id.calc_four_id).setOnClickListener(this);
        findViewById(R.id.calc_five_id).setOnClickListener(this);
        findViewById(R.id.calc_six_id).setOnClickListener(this);
        findViewById(R.id.calc_seven_id).setOnClickListener(this);
        findViewById(R.id.calc_eight_id).setOnClickListener(this);
        findViewById(R.id.calc_nine_id).setOnClickListener(this);
        findViewById(R.id.calc_zero_id).setOnClickListener(this);

        findViewById(R.id.calc_dot_id).setOnClickListener(this);
        findViewById(R.id.calc_clear_id).setOnClickListener(this);
    }

    /**
     * Called from showErrorLayout to disable the keypad. onCreate and a rate load that succeeds
     * attach these listeners again.
     */
    private void clearCalcClickListeners() {
        findViewById(R.id.calc_one_id).setOnClickListener(null);
        findViewById(R.id.calc_two_id).setOnClickListener(null);
        findViewById(R.id.calc_three_id).setOnClickListener(null);
        findViewById(R.id.calc_four_id).setOnClickListener(null);
        findViewById(R.id.calc_five_id).setOnClickListener(null);
        findViewById(R.id.calc_six_id).setOnClickListener(null);
        findViewById(R.id.calc_seven_id).setOnClickListener(null);
        findViewById(R.id.calc_eight_id).setOnClickListener(null);
        findViewById(R.id.calc_nine_id).setOnClickListener(null);
        findViewById(R.id.calc_zero_id).setOnClickListener(null);

        findViewById(R.id.calc_dot_id).setOnClickListener(null);
        findViewById(R.id.calc_clear_id).setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // Every digit goes through processCalcClick, and any other id is ignored.
        switch (v.getId()) {
            case R.id.calc_clear_id:
                processClear();
                break;
            case R.id.calc_dot_id:
                processDotClick();
                break;
            case R.id.calc_eight_id:
                processCalcClick("8");
                break;
            case R.id.calc_five_id:
                processCalcClick("5");
                break;
            case R.id.calc_four_id:
                processCalcClick("4");
                break;
            case R.id.calc_nine_id:
                processCalcClick("9");
                break;
            case R.id.calc_one_id:
                processCalcClick("1");
                break;
            case R.id.calc_seven_id:
                processCalcClick("7");
                break;
            case R.id.calc_six_id:
                processCalcClick("6");
                break;
            case R.id.calc_three_id:
                processCalcClick("3");
                break;
            case R.id.calc_two_id:
                processCalcClick("2");
                break;
            case R.id.calc_zero_id:
                processCalcClick("0");
                break;
        }
    }

    /**
     * At most one dot is allowed: "12" becomes "12.", and a second press leaves "12." unchanged.
     */
    private void processDotClick() {
        String val = firstValView.getText().toString().trim();
        if (val.contains(".")) {
            return;
        }

        val += ".";
        firstValView.setText(val);
    }

    /**
     * Input stops at 10 characters. "123456789" (length 9) accepts one more digit, and after that
     * length 10 is over the limit of 9, so further digits are refused.
     */
    private void processCalcClick(String valPart) {
        String currVal = firstValView.getText().toString().trim();
        if (currVal.length() > 9) {
            return;
        }

        // A lone "0" is replaced rather than extended, so "0" plus "5" gives "5". "0." is not "0",
        // which lets "0.5" be typed.
        if (currVal.equals("0")) {
            currVal = "";
        }

        currVal = currVal + valPart;
        firstValView.setText(currVal);
        recalcValue();
    }

    private void processClear() {
        firstValView.setText("0");
        recalcValue();
    }

    /**
     * Whole numbers print with no fraction: 40000.0 casts to 40000 and equals the value, so
     * "40000" is returned. 0.005 casts to 0, so it goes to Utils.formatFiveDigit.
     */
    private String formatDoubleWithFiveDigits(double val) {
        int intVal = (int) val;
        if (intVal == val) {
            return Integer.toString(intVal);
        }

        return Utils.formatFiveDigit(val);
    }

    private void showLoadingView() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    private void showErrorLayout() {
        hideLoadingView();
        findViewById(R.id.error_load_layout).setVisibility(View.VISIBLE);
        getCurrencyCaptionView().setText("-");
        getCurrencyValView().setText("-");

        getCoinCaptionView().setText("-");
        getCoinValView().setText("-");

        //disable clicks
        clearCalcClickListeners();
    }

    /**
     * These keys are the arguments handed to RateLoader.
     */
    private Bundle getRateLoaderBundle(String exchange, String currency, String coin) {
        Bundle bundle = new Bundle();
        bundle.putString("coin", coin);
        bundle.putString("currency", currency);
        bundle.putString("exchange", exchange);

        return bundle;
    }

    /**
     * The input is always read from the first row and the result always written to the second.
     * Example: with rate 20000 and currencyToCoin false, typing 2 gives 2 * 20000 = 40000.
     */
    private void recalcValue() {
        if (rate == null) {
            secondValView.setText("-");
            return;
        }

        String currencyStringVal = firstValView.getText().toString().trim();
        Double typedValue = Double.parseDouble(currencyStringVal);
        if (currencyToCoin) {
            secondValView.setText(formatDoubleWithFiveDigits(typedValue / rate));
        } else {
            secondValView.setText(formatDoubleWithFiveDigits(typedValue * rate));
        }

    }

    /**
     * Restarting the coin init loader begins the chain again, running coin, then currencies, then
     * rate.
     */
    private void updateCoin() {
        Bundle args = new Bundle();
        args.putString("coin", coinKey);
        provideLoaderManager().restartLoader(0, args, coinInitCallback);
    }

    private void updateCurrencies() {
        Bundle args = new Bundle();
        args.putString("coin", coinKey);
        args.putString("currency", currencyKey);
        provideLoaderManager().restartLoader(0, args, currencyInitCallback);
    }

    @Override
    public void onCoinSelected(String coinKey) {
        // Picking the current coin does nothing. A new coin clears currencyKey, so the old
        // currency is not sent along with the new coin.
        if (!coinKey.equals(this.coinKey)) {
            this.coinKey = coinKey;
            this.currencyKey = null;

            updateCoin();

        }
    }

    @Override
    public void onCurrencySelected(String currencyKey) {
        // Only the currency and rate loaders run again, because coinKey is unchanged.
        if (!currencyKey.equals(this.currencyKey)) {
            this.currencyKey = currencyKey;

            updateCurrencies();
        }
    }
}
