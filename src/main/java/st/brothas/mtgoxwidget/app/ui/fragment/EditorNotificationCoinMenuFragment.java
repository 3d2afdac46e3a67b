/*
 * Abstract three-button menu for choosing an exchange, a coin and a currency, which passes each
 * loaded selection on to the host activity. Loading runs as a chain: once coin data is available
 * it asks for the exchange, a loaded exchange triggers the coin update, and a loaded coin triggers
 * the currency update. Changing a selection clears the keys that depend on it: a new exchange
 * clears the coin and the currency, and a new coin clears the currency. The host activity must
 * implement AddNotificationCoinMenuListener, and callbacks are skipped while the fragment is
 * detached.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.CoinLoadType;

abstract public class EditorNotificationCoinMenuFragment extends AbstractCoinMenuFragment {
	private AddNotificationCoinMenuListener listener;
	private Button coinButton, currencyButton, exchangeButton;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so the layout parameters on its root element
		// are not resolved against the container.
		View view = inflater.inflate(R.layout.f_add_notification_coin_menu_fragment, null);
		coinButton = (Button) view.findViewById(R.id.add_notification_coin_btn);
		exchangeButton = (Button) view.findViewById(R.id.add_notification_exchange_btn);
		currencyButton = (Button) view.findViewById(R.id.add_notification_currency_btn);
		coinButton.setOnClickListener(getCoinClickListener());
		currencyButton.setOnClickListener(getCurrencyClickListener());
		exchangeButton.setOnClickListener(getExchangeClickListener());
		return view;
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null) {
            // Arguments seed the keys only on first creation; when savedInstanceState exists they
            // are not applied again.
            setCoinKey(getArguments().getString("coin"));
            setCurrencyKey(getArguments().getString("currency"));
            setExchangeKey(getArguments().getString("exchange"));
        }
    }

    public void onAttach(Context activity) {
		super.onAttach(activity);
		this.listener = (AddNotificationCoinMenuListener) getActivity();
	}

	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	protected CoinLoadType getCoinLoadType() {
		return CoinLoadType.EXCHANGE_COIN_CURRENCY;
	}
	
	@Override
	protected void exchangeLoaded(String key, String name) {
		exchangeButton.setText(name);
		updateCoin();
		if(listener != null) {
			listener.exchangeLoaded(key, name);
		}
	}

	@Override
	protected void coinLoaded(String key, String name) {
		coinButton.setText(name);
		updateCurrency();
		if(listener != null) {
			listener.coinLoaded(key, name);
		}
	}

	@Override
	protected void currencyLoaded(String key, String name) {
		// menuLoaded runs before the button text is set; it is empty here and may be overridden.
		menuLoaded();
		currencyButton.setText(name);
		if(listener != null) {
			listener.currencyLoaded(key, name);
		}
	}

    protected void menuLoaded() {
    }

	@Override
	protected void coinDataAvailable() {
		updateExchange();
	}

	@Override
	protected void currencyChanged() {
	}

	@Override
	protected void coinChanged() {
		nullCurrencyKey();
	}

	@Override
	protected void exchangeChanged() {
		nullCoinKey();
		nullCurrencyKey();		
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
	protected int getCoinLoaderId() {
		return 1;
	}

	@Override
	protected int getCurrencyLoaderId() {
		return 1;
	}

	@Override
	protected int getExchangeLoaderId() {
		return 2;
	}

	/**
	 * Callbacks the host activity receives; key is the stored identifier and name is the caption
	 * shown on the matching button.
	 */
	public interface AddNotificationCoinMenuListener {
		void exchangeLoaded(String key, String name);
		void coinLoaded(String key, String name);
		void currencyLoaded(String key, String name);
		void coinDataStartLoading();
		void coinDataErrorLoad();
	}
}
