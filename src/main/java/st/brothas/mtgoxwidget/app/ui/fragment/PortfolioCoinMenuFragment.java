/*
 * Single-button coin menu for the portfolio screen that saves the chosen coin in PortfolioStore
 * and reports it to the host activity. The load type names coin, exchange and currency, but only
 * coin loading is acted on. The exchange, currency and change hooks are empty, and all three
 * loader ids are zero.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.PortfolioStore;
import st.brothas.mtgoxwidget.app.entity.CoinLoadType;

public class PortfolioCoinMenuFragment extends AbstractCoinMenuFragment {
	private PortfolioCoinDataListener listener;
	private Button coinButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null) {
			if(getActivity() != null && getActivity().getIntent().getExtras() != null) {
				setCoinKey(getActivity().getIntent().getExtras().getString("coin"));
			} 
			setCoinKey(PortfolioStore.getCoinKey(getActivity()));
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_portfolio_coin_menu, container, false);
		coinButton = (Button) view.findViewById(R.id.dc_btn);
		coinButton.setOnClickListener(getCoinClickListener());
		return view;
	}
	
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host activity must implement PortfolioCoinDataListener, otherwise this cast throws
		// ClassCastException.
		this.listener = (PortfolioCoinDataListener) getActivity();
	}

	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}
	
	@Override
	protected CoinLoadType getCoinLoadType() {
		return CoinLoadType.COIN_EXCHANGE_CURRENCY;
	}
	
	@Override
	protected void coinLoaded(String key, String name) {
		coinButton.setText(name);
		// Each loaded coin is written to PortfolioStore, and onCreate reads that store, so the
		// next fresh creation starts from this coin.
		PortfolioStore.setCoinKey(getActivity(), getCoinKey());
		if (listener != null) {
			listener.coinDataAvailable(key);
		}
	}

	@Override
	protected void coinDataAvailable() {
		// Coin data becoming available starts only the coin update; nothing follows it in this
		// menu.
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
		// On failure the button shows a dash and the host activity is told.
		coinButton.setText("-");
		if (listener != null) {
			listener.coinDataErrorLoad();
		}
	}

	@Override
	protected void exchangeLoaded(String key, String name) {
	}

	@Override
	protected void currencyLoaded(String key, String name) {
	}

	@Override
	protected void coinChanged() {
	}

	@Override
	protected void currencyChanged() {
	}

	@Override
	protected void exchangeChanged() {
	}

	@Override
	protected int getCoinLoaderId() {
		return 0;
	}

	@Override
	protected int getCurrencyLoaderId() {
		return 0;
	}

	@Override
	protected int getExchangeLoaderId() {
		return 0;
	}

	public interface PortfolioCoinDataListener {
		void coinDataStartLoading();

		void coinDataErrorLoad();

		void coinDataAvailable(String coinKey);
	}
}
