/*
 * Shows the portfolio's total value and gain or loss in the currency selected in AppStore, with a
 * colored arrow for the direction. Another class supplies the numbers through setTotalData.
 * Tapping the total area or choosing the portfolio_currency menu item opens a CoinListFragment for
 * currencies. A pick that differs from the current currency is forwarded to the hosting activity
 * through the PortfolioCurrency callback obtained in onAttach.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.logger.Logger;

/**
 * Portfolio total fragment
 */

public class PortfolioTotalFragment extends Fragment implements CoinListFragment.CoinEntitySelectListener {

    /**
     * The host activity, cast in onAttach; it receives the newly chosen currency key.
     */
    private PortfolioCurrency portfolioCurrency;

    /**
     * Request code set on the currency list so its result is tied to this fragment.
     */
    private static final int SELECT_CURRENCY_REQUEST_CODE = 2;
    private LinearLayout totalLayout;
    private TextView dollarAmountText;
    private TextView differenceText;
    private ImageView arrowImage;
    private Logger logger = Logger.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the portfolio_currency menu item to reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    private void initViews(View v) {
        totalLayout = (LinearLayout) v.findViewById(R.id.total_layout);
        dollarAmountText = (TextView) v.findViewById(R.id.total_value_text);
        differenceText = (TextView) v.findViewById(R.id.total_gain_loss_text);
        arrowImage = (ImageView) v.findViewById(R.id.arrow_image_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.portfolio_currency:
                showSelectDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.portfolio_total_fragment, container, false);
        initViews(view);
        totalLayout.setOnClickListener(currencyClickListener);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PortfolioCurrency, or the cast throws ClassCastException.
        if (getActivity() != null) portfolioCurrency = (PortfolioCurrency) context;
    }

    public interface PortfolioCurrency {
        void setCurrencyPortfolio(String currency);
    }

    /**
     * Writes to views, so it must be called after onCreateView. A negative amount gets the minus
     * sign before the currency sign; for example, -12.5 with sign "$" shows "-$" followed by
     * formatPortfolio(12.5).
     */
    public void setTotalData(double amount, double difference) {
        logger.info(getClass(), "setTotalData");
        BitcoinTickerApplication application = BitcoinTickerApplication.getInstance();
        String selectedCurrecyKey = AppStore.getCurrency(getActivity());
        // The sign is looked up on every call from the currency key currently stored in AppStore.
        String currencySign = application.getCoinDataManager().getLocalCoinDataProvider().getCurrencyProvider().getSignByKey(selectedCurrecyKey);
        if (amount < 0) {
            dollarAmountText.setText("-" + currencySign + Utils.formatPortfolio(amount * -1));
        } else {
            dollarAmountText.setText(currencySign + Utils.formatPortfolio(amount));
        }
        // Zero counts as a gain (green, up arrow). The text below shows only the absolute value,
        // so direction is conveyed only by color and arrow.
        if (difference < 0) {
            differenceText.setTextColor(getResources().getColor(R.color.portfolio_red));
            arrowImage.setImageResource(R.drawable.ic_arrow_down);
        } else {
            differenceText.setTextColor(getResources().getColor(R.color.portfolio_green));
            arrowImage.setImageResource(R.drawable.ic_arrow_up);
        }
        differenceText.setText(currencySign + Utils.formatPortfolio(Math.abs(difference)));
    }

    public void showSelectDialog() {
        logger.info(getClass(), "showSelectDialog");
        CoinListFragment selectCurrencyDialogFragment = CoinListFragment.newInstance(
                CoinListFragment.CoinEntityType.CURRENCY, 0, "btc", AppStore.getCurrency(getActivity()), "Kraken", 0);
        // The target is set so the currency pick can come back to onEntitySelected.
        selectCurrencyDialogFragment.setTargetFragment(PortfolioTotalFragment.this, SELECT_CURRENCY_REQUEST_CODE);
        selectCurrencyDialogFragment.show(getFragmentManager(), "fragment_select_currency");
    }

    View.OnClickListener currencyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSelectDialog();
        }
    };

    @Override
    public void onEntitySelected(CoinListFragment.CoinEntityType entityType, String key) {
        logger.info(getClass(), "onEntitySelected");
        // Only currency picks that differ from the stored currency are forwarded; this fragment
        // does not store the key itself.
        if ((CoinListFragment.CoinEntityType.CURRENCY.equals(entityType))
                && (!key.equals(AppStore.getCurrency(getActivity())))) {
            portfolioCurrency.setCurrencyPortfolio(key);
        }
    }
}
