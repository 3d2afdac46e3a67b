/*
 * Drives the chart screen's three buttons for coin, exchange and currency through the load steps
 * of AbstractCoinMenuFragment. Loading runs as a chain: coin data triggers updateCoin, a loaded
 * coin triggers updateExchange, and a loaded exchange triggers updateCurrency. When the currency
 * arrives, the full coin, currency and exchange triple goes to the listener. Changing the coin
 * resets both other keys to the values AppStore keeps for that coin. Changing the exchange clears
 * the currency key. The listener is optional, and every call to it is skipped while it is null.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.CoinLoadType;

public class ChartCoinMenuFragment extends AbstractCoinMenuFragment {

	private Button coinButton;
	private Button currencyButton;
	private Button exchangeButton;

	private MenuCoinDataListener listener;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.f_chart_coin_menu, container, false);
		
		coinButton = (Button) view.findViewById(R.id.dc_btn);
		exchangeButton = (Button) view.findViewById(R.id.exchange_btn);
		currencyButton = (Button) view.findViewById(R.id.currency_btn);
		
		coinButton.setOnClickListener(getCoinClickListener());
		currencyButton.setOnClickListener(getCurrencyClickListener());
		exchangeButton.setOnClickListener(getExchangeClickListener());
		
		return view;
	}

	@Override
	protected void coinLoaded(final String coinKey, final String coinName) {
		// Starts the exchange step before the button shows the new coin name.
		updateExchange();
		coinButton.setText(coinName);
	}

	@Override
	protected void currencyLoaded(final String currencyKey, final String currencyName) {
		currencyButton.setText(currencyName);
		if (listener != null) {
			// The currency comes from this load, while the coin and exchange keys are read from
			// the base class's current state.
			listener.coinDataAvailable(getCoinKey(), currencyKey, getExchangeKey());
		}
	}

	@Override
	protected void exchangeLoaded(final String exchangeKey, final String exchangeName) {
		updateCurrency();
		exchangeButton.setText(exchangeName);
	}

	@Override
	protected void coinDataAvailable() {
		// First step of the chain; each later step is started from the previous step's loaded
		// callback.
		updateCoin();
	}

	@Override
	protected void onCoinDataStartLoading() {
		if (listener != null) {
			listener.coinDataStartLoading();
		}
	}

	@Override
	protected void onCoinDataLoadError() {
		// Dashes replace every label, so stale names are not left showing after a failed load.
		coinButton.setText("-");
		currencyButton.setText("-");
		exchangeButton.setText("-");
		
		if (listener != null) {
			listener.coinDataErrorLoad();
		}
	}

	@Override
	protected void currencyChanged() {
	}

	@Override
	protected void coinChanged() {
		setKeys(getCoinKey());
	}
	
	@Override
	protected void exchangeChanged() {
		nullCurrencyKey();
	}
	
	private void setKeys(final String coinKey) {
		// Both keys come from AppStore for the new coin, so a coin change restores that coin's
		// stored currency and exchange.
		setCurrencyKey(AppStore.getInstance().getCurrencyKey(coinKey));
		setExchangeKey(AppStore.getInstance().getExchangeKey(coinKey));
	}

	@Override
	protected CoinLoadType getCoinLoadType() {
		return CoinLoadType.COIN_EXCHANGE_CURRENCY;
	}
	

	@Override
	protected int getLoadChartType() {
		// The listener decides the chart type when one is set; otherwise the base class's value is
		// used.
		if (listener != null) {
			return listener.getChartType();
		}
		return super.getLoadChartType();
	}
	
	/**
	 * @return loader id for exchange list
	 */
	@Override
	protected int getExchangeLoaderId() {
		return 1;
	}
	
	/**
	 * @return loader id for currency list
	 */
	@Override
	protected int getCurrencyLoaderId() {
		return 1;
	}
	
	/**
	 * @return loader id for coin list
	 */
	@Override
	protected int getCoinLoaderId() {
		return 2;
	}

	public interface MenuCoinDataListener {
		public void coinDataAvailable(String coinKey, String currencyKey, String exchangeKey);
		public void coinDataStartLoading();
		public void coinDataErrorLoad();
		public int getChartType();
	}

	/**
	 * Can be set at any time; callbacks made while it is unset are simply dropped.
	 */
	public void setListener(final MenuCoinDataListener listener) {
		this.listener = listener;
	}
}
