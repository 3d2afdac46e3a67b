/*
 * Three-button coin, currency and exchange menu for the live trades screen, which hands the
 * complete selection to the host activity. The starting keys come from the launching intent when
 * it carries a widget id, an alert flag or an all-coin key. Otherwise they come from the coin
 * remembered in AppStore, plus the currency and exchange stored for that coin. Once coin data is
 * available the chain runs coin, then currency, then exchange, and only the loaded exchange
 * reports coinDataAvailable with all three keys. Each change the user makes records an action with
 * AdManager.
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

public class LiveTradesMenuFragment extends AbstractCoinMenuFragment {
    private LiveTradesDataListener listener;
    private Button coinButton, currencyButton, exchangeButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null) {
            // Intent extras take priority when the screen was opened from a widget or an alert,
            // which is recognised by the presence of the widget_id or from_alert extra.
            if(getActivity() != null
                    && getActivity().getIntent().getExtras() != null
                    && (getActivity().getIntent().getExtras().containsKey("widget_id")
                    || getActivity().getIntent().getExtras().containsKey("from_alert"))) {
                setCoinKey(getActivity().getIntent().getExtras().getString("coin"));
                setCurrencyKey(getActivity().getIntent().getExtras().getString("currency"));
                setExchangeKey(getActivity().getIntent().getExtras().getString("exchange"));
            } else if(getActivity() != null
                    && getActivity().getIntent() != null
                    && getActivity().getIntent().getExtras() != null
                    && getActivity().getIntent().getExtras().getString("all_coin_key") != null) {
                setCoinKey(getActivity().getIntent().getExtras().getString("coin"));
                setCurrencyKey(getActivity().getIntent().getExtras().getString("currency"));
                setExchangeKey(getActivity().getIntent().getExtras().getString("exchange"));
            } else {
                // Fallback when the extras are not usable: the last coin stored in AppStore and
                // its stored currency and exchange are used; if no coin is stored, no key is set.
                String coinKey = AppStore.getInstance().getCoinKey();
                if(coinKey != null) {
                    setCoinKey(coinKey);
                    setKeys(coinKey);
                }
            }
        }
    }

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

    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.listener = (LiveTradesDataListener) getActivity();
    }

    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    protected CoinLoadType getCoinLoadType() {
        return CoinLoadType.COIN_CURRENCY_LIVE_EXCHANGE;
    }

    @Override
    protected void coinDataAvailable() {
        updateCoin();
    }

    @Override
    protected void exchangeLoaded(String key, String name) {
        exchangeButton.setText(name);
        if(listener != null) {
            logger.info(this.getClass(), "coin menu pairs available " + getCoinKey() + " " + getExchangeKey() + " " + getCurrencyKey());
            // The exchange loads last in the chain, so the coin and currency are reported from the
            // fields while the exchange comes from this callback's key.
            listener.coinDataAvailable(getCoinKey(), getCurrencyKey(), key);
        }
    }

    @Override
    protected void currencyLoaded(String key, String name) {
        // The exchange update is requested before the text is set, which continues the coin,
        // currency, exchange chain.
        updateExchange();
        currencyButton.setText(name);
    }

    @Override
    protected void coinLoaded(String key, String name) {
        updateCurrency();
        coinButton.setText(name);
    }

    @Override
    protected void onCoinDataStartLoading() {
        if(listener != null) {
            listener.coinDataStartLoading();
        }
    }

    @Override
    protected void onCoinDataLoadError() {
        coinButton.setText("-");
        currencyButton.setText("-");
        exchangeButton.setText("-");
        if(listener != null) {
            listener.coinDataErrorLoad();
        }
    }

    @Override
    protected void coinChanged() {
        AdManager.getInstance().recordAction(getActivity());
        // A new coin pulls the currency and exchange stored for it in AppStore instead of clearing
        // them.
        setKeys(getCoinKey());
    }

    @Override
    protected void currencyChanged() {
        AdManager.getInstance().recordAction(getActivity());
        // A new currency clears only the exchange; the coin stays as it is.
        nullExchangeKey();
    }

    @Override
    protected void exchangeChanged() {
        AdManager.getInstance().recordAction(getActivity());
    }
    
    // Restores the stored currency and exchange for the given coin
    private void setKeys(String coinKey) {
        setCurrencyKey(AppStore.getInstance().getCurrencyKey(coinKey));
        setExchangeKey(AppStore.getInstance().getExchangeKey(coinKey));
    }

    public int getCoinLoaderId() {
        return 3;
    }

    public int getCurrencyLoaderId() {
        return 2;
    }

    public int getExchangeLoaderId() {
        return 3;
    }

    /**
     * Implemented by the host activity; onAttach casts to it, and a missing implementation throws
     * ClassCastException.
     */
    public interface LiveTradesDataListener {
        void coinDataStartLoading();
        void coinDataErrorLoad();
        void coinDataAvailable(String coinKey, String currencyKey, String exchangeKey);
    }
}
