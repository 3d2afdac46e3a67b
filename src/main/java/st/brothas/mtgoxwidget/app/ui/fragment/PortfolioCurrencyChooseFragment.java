/*
 * Untitled dialog with two spinners for picking an exchange and a currency for a given coin, which
 * returns both keys to the host activity when saved. Two loaders feed it in order: the exchange
 * loader starts when the activity is created, and each finished exchange load restarts the
 * currency loader for the selected exchange. Each result supplies a cursor, the selected row, and
 * the key and caption column names, which fill the spinner adapters and the current keys. The host
 * must implement DefCurrencyCallback, and the dialog is stretched to full width when it starts.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.CoinDataResult;
import st.brothas.mtgoxwidget.app.loader.CurrencyLoader;
import st.brothas.mtgoxwidget.app.loader.ExchangeLoader;

public class PortfolioCurrencyChooseFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<CoinDataResult> {
	/**
	 * Current selection and the key column names of the latest results; each column name is set
	 * only once its loader has delivered.
	 */
	private String coinKey, exchangeKey, currencyKey, exchangeKeyColumnName,
			currencyKeyColumnName;
	private SimpleCursorAdapter exchangeAdapter, currencyAdapter;
	private Spinner exchangeSpinner, currencySpinner;
	/**
	 * Loader ids that tell the two requests apart in the shared LoaderCallbacks methods.
	 */
	private static final int EXCHANGE_LOADER = 5;
	private static final int CURRENCY_LOADER = 6;
	private DefCurrencyCallback callback; 
	
	public interface DefCurrencyCallback {
	    void onCurrencyChanged(String exchangeKey, String currencyKey);
	}

	public static PortfolioCurrencyChooseFragment newInstance(String coinKey, String currencyKey, String exchangeKey) {
		PortfolioCurrencyChooseFragment f = new PortfolioCurrencyChooseFragment();
		Bundle args = new Bundle();
		args.putString("coin", coinKey);
		args.putString("currency", currencyKey);
		args.putString("exchange", exchangeKey);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateExchanges();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement DefCurrencyCallback.
        this.callback = (DefCurrencyCallback) activity;
	}

    public void onDetach() {
        super.onDetach();
        this.callback = null;
    }

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		coinKey = getArguments().getString("coin");
		currencyKey = getArguments().getString("currency");
		exchangeKey = getArguments().getString("exchange");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.default_currency, container);
		exchangeSpinner = (Spinner) view.findViewById(R.id.def_exchange);
		exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				String newExchangeKey = c.getString(c.getColumnIndex(exchangeKeyColumnName));
				// An unchanged key is ignored, so reselecting the row that onLoadFinished just
				// read does not restart the currency loader. A real change clears the currency key
				// before currencies are reloaded for the new exchange.
				if (!newExchangeKey.equals(exchangeKey)) {
					exchangeKey = newExchangeKey;
					currencyKey = null;
					updateCurrencies();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		currencySpinner = (Spinner) view.findViewById(R.id.def_currency);
		currencySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
						Cursor c = (Cursor) parent.getItemAtPosition(position);
						// Only the key is recorded; nothing is reported until the save button is
						// pressed.
						currencyKey = c.getString(c.getColumnIndex(currencyKeyColumnName));
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		view.findViewById(R.id.def_cur_save_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    if(callback != null) {
					        // The keys are passed on as they stand, so they may still be the
					        // argument values if no load has finished.
					        callback.onCurrencyChanged(exchangeKey, currencyKey);
                        }
						PortfolioCurrencyChooseFragment.this.dismiss();
					}
				});
		return view;
	}

	@Override
	public Loader<CoinDataResult> onCreateLoader(int id, Bundle args) {
		if (id == EXCHANGE_LOADER) {
			return new ExchangeLoader(getActivity(), args);
		} else if (id == CURRENCY_LOADER) {
			return new CurrencyLoader(getActivity(), args);
		}
		// Unknown ids get no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<CoinDataResult> loader,
                               CoinDataResult data) {
		// A null result leaves the spinners and keys untouched.
		if (data != null) {
			if (loader.getId() == EXCHANGE_LOADER) {
				// The exchange key is read from the result's selected row before the currency
				// request, so updateCurrencies asks for the currencies of that exchange.
				exchangeKey = processKeyUpdate(data);
				exchangeKeyColumnName = data.getKeyColumnName();
				exchangeAdapter = updateAdapter(data, exchangeAdapter, exchangeSpinner);
				updateCurrencies();
			} else if (loader.getId() == CURRENCY_LOADER) {
				currencyKey = processKeyUpdate(data);
				currencyAdapter = updateAdapter(data, currencyAdapter, currencySpinner);
				currencyKeyColumnName = data.getKeyColumnName();
			}
		}
	}

	private String processKeyUpdate(CoinDataResult data) {
		// Example: selected position 2 moves the cursor to the third row and reads the key column.
		// The cursor then goes back to -1, the position before the first row, where a new cursor
		// starts.
		data.getCursor().moveToPosition(data.getSelectedPosition());
		String key = data.getCursor().getString(data.getCursor().getColumnIndex(data.getKeyColumnName()));
		data.getCursor().moveToPosition(-1);
		return key;
	}

	/**
	 * Reuses an existing adapter by swapping in the new cursor, or creates one that shows the
	 * caption column in a one-line dropdown item; either way the spinner moves to the selected
	 * row.
	 */
	private SimpleCursorAdapter updateAdapter(CoinDataResult data, SimpleCursorAdapter adapter, Spinner spinner) {
		if (adapter != null) {
			adapter.swapCursor(data.getCursor());
		} else {
			adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, data.getCursor(), new String[] {data.getCaptionColumnName()}, new int[] {android.R.id.text1}, 0);
			spinner.setAdapter(adapter);
		}
		spinner.setSelection(data.getSelectedPosition());
		return adapter;
	}

	@Override
	public void onLoaderReset(Loader<CoinDataResult> loader) {
		// Removes the cursor from the adapter so it no longer reads from data the loader is
		// releasing.
		if (loader.getId() == EXCHANGE_LOADER) {
			if (exchangeAdapter != null) {
				exchangeAdapter.swapCursor(null);
			}
		} else if (loader.getId() == CURRENCY_LOADER) {
			if (currencyAdapter != null) {
				currencyAdapter.swapCursor(null);
			}
		}
	}

	private void updateExchanges() {
		Bundle args = new Bundle();
		args.putString("coin", coinKey);
		args.putString("exchange", exchangeKey);
		// Both requests pass the same loader_type with the coin and exchange keys; currency
		// requests also carry the current currency key.
		args.putInt("loader_type", 1);
		// restartLoader makes the load run with the new arguments rather than reuse a result
		// already finished for this id.
		LoaderManager.getInstance(this).restartLoader(EXCHANGE_LOADER, args, this);
	}

	private void updateCurrencies() {
		Bundle args = new Bundle();
		args.putString("coin", coinKey);
		args.putString("exchange", exchangeKey);
		args.putString("currency", currencyKey);
		args.putInt("loader_type", 1);
		LoaderManager.getInstance(this).restartLoader(CURRENCY_LOADER, args, this);
	}

	private void updateLayoutParams() {
		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
			// Existing window attributes are copied first, so only the width and height change.
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(params);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Done in onStart because the dialog window exists by then.
		updateLayoutParams();
	}
}
