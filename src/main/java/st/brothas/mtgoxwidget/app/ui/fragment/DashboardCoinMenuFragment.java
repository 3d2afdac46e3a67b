/*
 * Dashboard coin menu that shows buttons for the coin, currency and exchange and tells the hosting
 * activity, which must implement DashboardCoinDataListener, when a full set of keys is ready. On a
 * fresh start onCreate picks the starting keys from the launching intent extras or from AppStore.
 * Loading runs as a chain of callbacks: coinLoaded calls updateCurrency, currencyLoaded calls
 * updateExchange, and exchangeLoaded stores the keys and notifies the listener. Changing the coin
 * reloads that coin's stored currency and exchange, and changing the currency clears the exchange.
 * All three change callbacks record an action with AdManager.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.ads.AdManager;
import st.brothas.mtgoxwidget.app.entity.CoinLoadType;

public class DashboardCoinMenuFragment extends AbstractCoinMenuFragment {

    private Button coinButton;
    private Button exchangeButton;
    private Button currencyButton;

    private DashboardCoinDataListener listener;

    /**
     * True only when the keys came from AppStore. Widget, alert and all_coin_key launches, and
     * recreated instances, leave it false, so their keys never overwrite the stored choice.
     */
    private boolean needSaveData = false;

    public interface DashboardCoinDataListener {
        public void coinDataAvailable(String coinKey, String currencyKey, String exchangeKey);
        public void coinDataStartLoading();
        public void coinDataErrorLoad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys are chosen only on a fresh start; when savedInstanceState is present nothing is set
        // here.
        if (savedInstanceState == null) {
            // Launches carrying widget_id or from_alert use the coin, currency and exchange passed
            // in the intent.
            if (getActivity() != null && getActivity().getIntent().getExtras() != null &&
                    (getActivity().getIntent().getExtras().containsKey("widget_id") ||
                    getActivity().getIntent().getExtras().containsKey("from_alert"))) {
                needSaveData = false;
                setCoinKey(getActivity().getIntent().getExtras().getString("coin"));
                setCurrencyKey(getActivity().getIntent().getExtras().getString("currency"));
                setExchangeKey(getActivity().getIntent().getExtras().getString("exchange"));
            } else if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null 
                    && getActivity().getIntent().getExtras().getString("all_coin_key") != null) {                
                // This branch also takes keys from the intent and leaves needSaveData at its false
                // default.
                setCoinKey(getActivity().getIntent().getExtras().getString("coin"));
                setCurrencyKey(getActivity().getIntent().getExtras().getString("currency"));
                setExchangeKey(getActivity().getIntent().getExtras().getString("exchange"));
            } else {
                needSaveData = true;
                final String coinKey = AppStore.getInstance().getCoinKey();

                if (coinKey != null) {
                    setCoinKey(coinKey);
                    // Loads the currency and exchange last stored for this coin.
                    setKeys(coinKey);
                }
            }
        } 
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_dashboard_coin_menu, container, false);
        coinButton = (Button) view.findViewById(R.id.dc_btn);
        currencyButton = (Button) view.findViewById(R.id.currency_btn);
        exchangeButton = (Button) view.findViewById(R.id.exchange_btn);

        coinButton.setOnClickListener(getCoinClickListener());
        currencyButton.setOnClickListener(getCurrencyClickListener());
        exchangeButton.setOnClickListener(getExchangeClickListener());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // DashboardCoinDataListener.
        listener = (DashboardCoinDataListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the listener null checks in the callbacks rely on this to skip calls
        // after detach.
        this.listener = null;
    }

    private void storeCoinData() {
        if (needSaveData) {
            String coinKey = getCoinKey();
            // Nothing is persisted without a coin key, because AppStore keeps exchange and
            // currency per coin.
            if (coinKey != null) {
                AppStore.getInstance().setCoinKey(coinKey);
                AppStore.getInstance().setExchangeKey(coinKey, getExchangeKey());
                AppStore.getInstance().setCurrencyKey(coinKey, getCurrencyKey());
            }
        }
    }

    @Override
    protected CoinLoadType getCoinLoadType() {
        return CoinLoadType.COIN_CURRENCY_EXCHANGE;
    }

    @Override
    protected void onCoinDataStartLoading() {
        if (listener != null) {
            listener.coinDataStartLoading();
        }
    }

    @Override
    protected void onCoinDataLoadError() {
        // Shows a dash on all three buttons so stale labels don't remain after a failed load.
        coinButton.setText("-");
        currencyButton.setText("-");
        exchangeButton.setText("-");

        if (listener != null) {
            listener.coinDataErrorLoad();
        }
    }

    @Override
    protected void coinDataAvailable() {
        updateCoin();
    }

    @Override
    protected void coinLoaded(final String coinKey, String coinAbbr) {
        updateCurrency();
        coinButton.setText(coinAbbr);
    }

    @Override
    protected void currencyLoaded(String currencyKey, String currencyAbbr) {
        updateExchange();
        currencyButton.setText(currencyAbbr);
    }

    @Override
    protected void exchangeLoaded(String exchangeKey, String exchangeAbbr) {
        storeCoinData();
        exchangeButton.setText(exchangeAbbr);
        if (listener != null) {
            logger.info(getClass(), "coin menu pairs available " + getCoinKey() + " " + getExchangeKey() + " " + getCurrencyKey());
            // The listener receives the keys in coin, currency, exchange order.
            listener.coinDataAvailable(getCoinKey(), getCurrencyKey(), exchangeKey);
        }
    }

    @Override
    protected void coinChanged() {
        AdManager.getInstance().recordAction(getActivity());
        // A new coin picks up the currency and exchange stored for it, or null if AppStore has
        // none.
        setKeys(getCoinKey());
    }

    @Override
    protected void currencyChanged() {
        AdManager.getInstance().recordAction(getActivity());
        // Clears the exchange key when a new currency is chosen.
        nullExchangeKey();
    }

    @Override
    protected void exchangeChanged() {
        AdManager.getInstance().recordAction(getActivity());
    }

    private void setKeys(String coinKey) {
        setCurrencyKey(AppStore.getInstance().getCurrencyKey(coinKey));
        setExchangeKey(AppStore.getInstance().getExchangeKey(coinKey));
    }

    @Override
    public int getCoinLoaderId() {
        return 0;
    }

    @Override
    public int getCurrencyLoaderId() {
        return 0;
    }

    @Override
    public int getExchangeLoaderId() {
        return 0;
    }
}
