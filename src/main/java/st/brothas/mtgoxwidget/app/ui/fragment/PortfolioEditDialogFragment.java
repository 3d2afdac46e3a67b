/*
 * Dialog for adding or editing a portfolio position: coin, quantity, price, date, and buy or sell.
 * Values arrive through the fields, either set by newInstance or restored from saved state, and
 * onCreateView puts them into the views. The coin is picked through CoinListFragment and comes
 * back in onEntitySelected, and the date comes back from PortfolioDatePickerFragment in
 * onActivityResult. On save, a task Bundle is built, holding a type code plus a nested coin
 * Bundle, and passed to the hosting context's PortfolioItemSaveListener, which onAttach obtains by
 * casting.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class PortfolioEditDialogFragment extends DialogFragment implements CoinListFragment.CoinEntitySelectListener {

    private Context context;
    private PortfolioItemSaveListener portfolioItemSaveListener;
    /**
     * Request code given to the date picker and matched in onActivityResult.
     */
    private final int CHANGE_DATE = 2;
    private static String COIN_KEY = "coinKey";
    private static String COIN_QUANTITY = "quantity";
    private static String COIN_PRICE = "price";
    private static String COIN_DATE = "date";
    private static String COIN_ID = "id";
    private static String COIN_BUY = "buy";
    private static String DATA_COIN = "data_coin";
    private static String TYPE_TASK = "type_task";
    /**
     * ADD, EDIT and DELETE are the values written under TYPE_TASK for the save listener.
     */
    private static int ADD = 2;
    private static int EDIT = 3;
    private static int DELETE = 4;
    private LinearLayout coinLayout;
    private EditText posEdit;
    private EditText priceEdit;
    private EditText dateEdit;
    private TextView addCoinText;
    private TextView addCurrencyText;
    private RadioButton buyRadioButton;
    private RadioButton sellRadioButton;
    private Button saveButton;
    private Button cancelButton;
    /**
     * A null coinId means a new entry; it decides whether save sends ADD or EDIT/DELETE.
     */
    private Integer coinId;
    private String coinKey;
    private String currencyKey;
    /**
     * The coin the entry was opened with; save compares it to coinKey to detect a coin change.
     */
    private String oldCoinKey;
    private double quantity;
    private double price;
    private long dateLong;
    private boolean buy;
    /**
     * Set only when save parses the date text; it is 0 before that.
     */
    private long resultDate = 0;


    private SimpleDateFormat simpleDateFormat;

    private Logger logger = Logger.getInstance();

    public PortfolioEditDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Writes the values into the fields of the instance it is called on, using "btc" when coinKey
     * is null and leaving oldCoinKey unset in that case, and returns that instance.
     */
    public PortfolioEditDialogFragment newInstance(Integer id, String coinKey, double
            quantity, double price, long date, boolean buy) {
        this.coinId = id;
        if (coinKey != null) {
            this.coinKey = coinKey;
            this.oldCoinKey = coinKey;
        } else {
            this.coinKey = "btc";
        }
        this.quantity = quantity;
        this.price = price;
        this.dateLong = date;
        this.buy = buy;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showDialog", true);
        // coinId is written only when present, so a restore can tell a new entry (no key) from an
        // edit.
        if (coinId != null) outState.putString("coinId", String.valueOf(coinId));
        outState.putString("coinKey", coinKey);
        outState.putString("oldCoinKey", oldCoinKey);
        outState.putString("currencyKey", currencyKey);
        // Text that is no number, such as a blank field, is saved as 0; onCreateView reads these
        // keys back into quantity and price.
        Double quantityValue = Utils.getDouble(String.valueOf(posEdit.getText()));
        if (quantityValue != null) {
            outState.putDouble("posEdit", quantityValue);
        } else {
            outState.putDouble("posEdit", 0);
        }
        Double priceValue = Utils.getDouble(String.valueOf(priceEdit.getText()));
        if (priceValue != null) {
            outState.putDouble("priceEdit", priceValue);
        } else {
            outState.putDouble("priceEdit", 0);
        }
        outState.putString("addCoinText", String.valueOf(addCoinText.getText()));
        outState.putString("addCurrencyText", String.valueOf(addCurrencyText.getText()));
        outState.putLong("dateLong", resultDate);
        outState.putBoolean("buy", buyRadioButton.isChecked());
    }

    /**
     * Must run before any listener setup or onSaveInstanceState, because both dereference these
     * views.
     */
    public void initView(final View view) {
        coinLayout = (LinearLayout) view.findViewById(R.id.coin_layout);
        posEdit = (EditText) view.findViewById(R.id.portfolio_pos_edit);
        priceEdit = (EditText) view.findViewById(R.id.portfolio_price_edit);
        dateEdit = (EditText) view.findViewById(R.id.portfolio_date_edit);
        addCoinText = (TextView) view.findViewById(R.id.add_portfolio_coin_text);
        addCurrencyText = (TextView) view.findViewById(R.id.add_portfolio_currency_text);
        buyRadioButton = (RadioButton) view.findViewById(R.id.add_portfolio_buy);
        sellRadioButton = (RadioButton) view.findViewById(R.id.add_portfolio_sell);
        saveButton = (Button) view.findViewById(R.id.add_portfolio_save_btn);
        cancelButton = (Button) view.findViewById(R.id.add_portfolio_cancel_btn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog's title bar; the layout supplies its own content.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logger.info(getClass(), "onCreateView");

        // After recreation, the saved values replace the fields, so the branch below chooses edit
        // mode whenever a coinId was saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("coinId") != null)
                coinId = Integer.valueOf(savedInstanceState.getString("coinId"));
            coinKey = savedInstanceState.getString("coinKey");
            oldCoinKey = savedInstanceState.getString("oldCoinKey");
            currencyKey = savedInstanceState.getString("currencyKey");
            quantity = savedInstanceState.getDouble("posEdit");
            price = savedInstanceState.getDouble("priceEdit");
            dateLong = savedInstanceState.getLong("dateLong");
            buy = savedInstanceState.getBoolean("buy");
        }
        Date date = new Date(System.currentTimeMillis());
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        View view = inflater.inflate(R.layout.add_portfolio_dialog, container);
        initView(view);
        // Clears a lone "0" when the field gains focus, so typing replaces it, and puts "0" back
        // when the field is left blank. For example, a field showing "0" becomes "" when tapped
        // and returns to "0" if nothing is typed.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v instanceof TextView) {
                    if (hasFocus && ((TextView) v).getText().toString().trim().equals("0"))
                        ((TextView) v).setText("");
                    if (!hasFocus && ((TextView) v).getText().toString().trim().length() == 0)
                        ((TextView) v).setText("0");

                }
            }
        };
        posEdit.setOnFocusChangeListener(focusChangeListener);
        priceEdit.setOnFocusChangeListener(focusChangeListener);

        // Edit mode needs both an id and a coin; the views are filled from the fields, and the
        // radio choice follows buy.
        if (coinId != null && coinKey != null) {
            addCoinText.setText(coinKey.toUpperCase());
            posEdit.setText(String.valueOf(quantity));
            priceEdit.setText(String.valueOf(price));
            dateEdit.setText(Constants.PORTFOLIO_SDF.format(dateLong));
            dateEdit.setTag(Constants.PORTFOLIO_SDF.format(dateLong));
            if (buy) {
                buyRadioButton.setChecked(true);
            } else {
                sellRadioButton.setChecked(true);
            }
        } else {
            // Forces the new-entry path so save sends ADD. coinKey must be non-null here, or
            // toUpperCase throws.
            coinId = null;
            addCoinText.setText(coinKey.toUpperCase());
            buyRadioButton.setChecked(true);
            dateEdit.setText(Constants.PORTFOLIO_SDF.format(date));
            dateEdit.setTag(date.getTime());
        }
        // The currency is always re-read from AppStore, replacing any restored currencyKey.
        currencyKey = AppStore.getCurrency(context);
        addCurrencyText.setText(currencyKey.toUpperCase());
        // The picker opens at the time captured when this view was created, not at the entry's
        // date.
        dateEdit.setOnClickListener(new DateClickListener(date.getTime()));

        coinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is registered as the target so the coin list can report the pick,
                // which onEntitySelected applies.
                CoinListFragment dialog = CoinListFragment.newInstance(CoinListFragment.CoinEntityType.COIN, 4, coinKey, currencyKey, "Kraken", 0);
                dialog.setTargetFragment(PortfolioEditDialogFragment.this, 1);
                dialog.show(getFragmentManager(), "fragment_select_coin");
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.getDouble returning null counts as invalid input: a toast is shown and the
                // dialog stays open.
                Double quantityValue =  Utils.getDouble(posEdit.getText().toString().trim());
                if (quantityValue == null) {
                    Toast.makeText(context, R.string.add_portfolio_wrong_pos_size, Toast.LENGTH_SHORT).show();
                    return;
                }
                Double priceValue = Utils.getDouble(priceEdit.getText().toString().trim());
                if (priceValue == null) {
                    Toast.makeText(context, R.string.add_portfolio_wrong_price, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The text is read in the "dd.MM.yyyy" pattern, giving local midnight of that day
                // in millis. If parsing fails, resultDate keeps whatever value it already had.
                try {
                    Date date = simpleDateFormat.parse(String.valueOf(dateEdit.getText()));
                    resultDate = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Bundle bundleOfTask = new Bundle();
                Bundle bundleOfCoin = new Bundle();
                int typeOperation;
                // 1 means buy and 2 means sell; the value is stored under COIN_BUY.
                if (buyRadioButton.isChecked()) {
                    typeOperation = 1;
                } else {
                    typeOperation = 2;
                }
                // A new entry carries no COIN_ID, and the listener receives ADD.
                if (coinId == null) {
                    bundleOfCoin.putString(COIN_KEY, coinKey);
                    bundleOfCoin.putDouble(COIN_QUANTITY, quantityValue);
                    bundleOfCoin.putDouble(COIN_PRICE, priceValue);
                    bundleOfCoin.putLong(COIN_DATE, resultDate);
                    bundleOfCoin.putInt(COIN_BUY, typeOperation);
                    bundleOfTask.putInt(TYPE_TASK, ADD);
                    bundleOfTask.putBundle(DATA_COIN, bundleOfCoin);

                } else {
                    bundleOfCoin.putInt(COIN_ID, coinId);
                    bundleOfCoin.putString(COIN_KEY, coinKey);
                    bundleOfCoin.putDouble(COIN_QUANTITY, quantityValue);
                    bundleOfCoin.putDouble(COIN_PRICE, priceValue);
                    bundleOfCoin.putLong(COIN_DATE, resultDate);
                    bundleOfCoin.putInt(COIN_BUY, typeOperation);

                    // oldCoinKey holds the coin the entry was opened with; a different coinKey
                    // means the user picked another coin via onEntitySelected.
                    if (!oldCoinKey.equals(coinKey)) {
                        // coin changed: delete the old entry first, then add it under the new coin
                        bundleOfCoin.putString(COIN_KEY, oldCoinKey);
                        bundleOfTask.putInt(TYPE_TASK, DELETE);
                        bundleOfTask.putBundle(DATA_COIN, bundleOfCoin);
                        // The same Bundle objects are then rewritten to the new key and the ADD
                        // type. The listener must therefore act on this DELETE (sent with 0)
                        // before returning, or it will see the ADD data instead.
                        if (portfolioItemSaveListener != null)
                            portfolioItemSaveListener.onPortfolioItemSave(bundleOfTask, 0);
                        bundleOfCoin.putString(COIN_KEY, coinKey);
                        bundleOfTask.putInt(TYPE_TASK, ADD);
                    } else {
                        bundleOfTask.putInt(TYPE_TASK, EDIT);
                    }
                    bundleOfTask.putBundle(DATA_COIN, bundleOfCoin);
                }
                // The second argument is 1 for the final task. With no listener attached, the
                // dialog closes and nothing is saved.
                if (portfolioItemSaveListener != null)
                    portfolioItemSaveListener.onPortfolioItemSave(bundleOfTask, 1);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the date picker that carry data and RESULT_OK are applied; other
        // request codes are ignored.
        if ((data != null) && (resultCode == Activity.RESULT_OK)) {
            switch (requestCode) {
                case CHANGE_DATE:
                    long date = data.getLongExtra("date", 0);
                    // The date is reformatted with the same pattern save parses, so the chosen day
                    // survives the round trip; a missing extra gives 0.
                    dateEdit.setText(simpleDateFormat.format(date));
                    dateEdit.setTag(simpleDateFormat.format(date));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onEntitySelected(CoinListFragment.CoinEntityType entityType, String key) {
        logger.info(getClass(), "onEntitySelected");
        if (CoinListFragment.CoinEntityType.COIN.equals(entityType)
                && !key.equals(coinKey)) {
            coinKey = key;
            addCoinText.setText(key.toUpperCase());
        }
    }

    /**
     * Implemented by the hosting context. bundleOfTask carries TYPE_TASK and the DATA_COIN Bundle.
     */
    public interface PortfolioItemSaveListener {
        void onPortfolioItemSave(Bundle bundleOfTask, int loaderId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            portfolioItemSaveListener = (PortfolioItemSaveListener) context;
            this.context = context;
            logger.info(getClass(), "Attach add/edit dialog");
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Opens PortfolioDatePickerFragment at mDate and sets this dialog as its target with
     * CHANGE_DATE, so the result comes back through onActivityResult.
     */
    private class DateClickListener implements View.OnClickListener {

        private long mDate;

        public DateClickListener(long date) {
            this.mDate = date;
        }

        @Override
        public void onClick(View v) {
            DialogFragment newFragment = new PortfolioDatePickerFragment();
            Bundle args = new Bundle(1);
            args.putLong("date", mDate);
            newFragment.setArguments(args);
            newFragment.setTargetFragment(PortfolioEditDialogFragment.this, CHANGE_DATE);
            newFragment.show(getFragmentManager(), "changeDate");
        }
    }

}
