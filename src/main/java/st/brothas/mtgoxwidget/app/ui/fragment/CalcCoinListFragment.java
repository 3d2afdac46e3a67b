/*
 * Shows a dialog that lists either coins or currencies, chosen by the list type passed to
 * newInstance, so the user can pick one for the calculator. Each load restarts loader 0 with a
 * bundle holding the type, the coin and currency keys, and a search string. Typing in the search
 * box schedules that reload after a 500 ms pause. The first result creates a CoinMenuAdapter and
 * later results only swap its cursor. The adapter calls back here to select, favorite or
 * unfavorite a key, and a selection goes to the target fragment or host activity through
 * CalcListCallback before the dialog closes.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.entity.CalcListResult;
import st.brothas.mtgoxwidget.app.loader.CalcListLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.CoinMenuAdapter;

public class CalcCoinListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<CalcListResult>, CoinMenuAdapter.CoinMenuListener {

	/**
	 * Only CALC_LIST_COINS is tested anywhere below; any other list type, this one included, is
	 * handled as the currency list.
	 */
	public static final int CALC_LIST_CURRENCIES = 4343231;
	public static final int CALC_LIST_COINS = 12340;
	
	/**
	 * Argument key for the list type; the coin and currency keys are stored under the literal keys
	 * "coin" and "currency".
	 */
	protected static final String CALC_LIST_TYPE = "list_type_key";

	private static final String VERTICAL_SCROLL_POSITION = "vertical_scroll_position";
	
	private ListView valuesListView;
	private CoinMenuAdapter adapter;
	private LocalCoinDataProvider localDataProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();
	/**
	 * Integer.MIN_VALUE means no saved scroll position, so the list scrolls to the selected row
	 * instead.
	 */
	private int scrollPosition = Integer.MIN_VALUE;
	
	private int calcListType;
	private String coinKey;
	private String currencyKey;
	
	private CalcListCallback callback;

	private EditText searchEditText;

	/**
	 * Created with the fragment, so its posted search runs on the thread that built the fragment.
	 */
	private Handler searchHandler = new Handler();

	/**
	 * onCreate reads these arguments back, so the fragment must be created here or be given the
	 * same bundle keys.
	 */
	public static CalcCoinListFragment newInstance(int calcListType, String coinKey, String currencyKey) {
		final CalcCoinListFragment fragment = new CalcCoinListFragment();
		final Bundle bundle = new Bundle();
		bundle.putInt(CALC_LIST_TYPE, calcListType);
		bundle.putString("coin", coinKey);
		bundle.putString("currency", currencyKey);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.coin_list_fragment, container);
		valuesListView = (ListView) view.findViewById(R.id.coin_entity_list);
		searchEditText = (EditText) view.findViewById(R.id.coin_list_search);
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
				// Drops the search still waiting, so a fast burst of typing gives one load. Typing
				// "b" then "bt" within 500 ms loads only "bt".
				searchHandler.removeCallbacksAndMessages(null);
				searchHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						loadData(charSequence.toString());
						
					}
				}, 500);
				
			}
			
			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
				
			}
			
			@Override
			public void afterTextChanged(final Editable editable) {
				
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An empty search loads the full list the first time.
		loadData("");
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// A target fragment takes precedence over the activity; whichever is used must implement
		// CalcListCallback, or the cast throws ClassCastException.
		if (getTargetFragment() != null) {
			callback = (CalcListCallback) getTargetFragment();
		} else {
			callback = (CalcListCallback) activity;	
		}
		
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, so a selection made after detach reaches no callback but still
		// dismisses the dialog. A search still pending is dropped with it.
		callback = null;
		searchHandler.removeCallbacksAndMessages(null);
	}
		
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog theme and only removes the title.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		calcListType = getArguments().getInt(CALC_LIST_TYPE);
		coinKey = getArguments().getString("coin");
		currencyKey = getArguments().getString("currency");
		
		if (savedInstanceState != null && savedInstanceState.containsKey(VERTICAL_SCROLL_POSITION)) {
			scrollPosition = savedInstanceState.getInt(VERTICAL_SCROLL_POSITION);
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (scrollPosition != Integer.MIN_VALUE) {
			outState.putInt(VERTICAL_SCROLL_POSITION, scrollPosition);
		}
	}
	
	@Override
	public Loader<CalcListResult> onCreateLoader(final int id, final Bundle bundle) {
		return new CalcListLoader(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(final Loader<CalcListResult> loader, final CalcListResult result) {
		// Column names are taken from the first result only; later results must use the same
		// columns, because only the cursor is replaced.
		if (adapter != null) {
			swapCursor(result.getCursor());
		} else {
			adapter = new CoinMenuAdapter(getActivity(), result.getCursor(), result.getLabelColumnName(), result.getFavoritesColumnName(), result.getKeyColumnName(), this);
			valuesListView.setAdapter(adapter);
		}
		valuesListView.setItemChecked(result.getSelectedIndex(), true);

		// A restored position is applied once and then reset, so later searches scroll to the
		// selected row.
		if (scrollPosition != Integer.MIN_VALUE) {
			valuesListView.setSelection(scrollPosition);
			scrollPosition = Integer.MIN_VALUE;
		} else {
			// Places the selected row about three rows below the top: with index 10, row 7 is
			// shown first.
			valuesListView.setSelection(result.getSelectedIndex() - 3);	
		}
		
	}

	@Override
	public void onLoaderReset(final Loader<CalcListResult> loader) {
		// Passing null lets the adapter release the cursor the reset loader owned.
		swapCursor(null);
	}
	
	
	private void swapCursor(final Cursor cursor) {
		if (adapter != null) {
			adapter.swapCursor(cursor);
		}
	}
	
	private void loadData(final String search) {
		final Bundle bundle = new Bundle();
		bundle.putInt("calc_type", calcListType);
		bundle.putString("coin", coinKey);
		bundle.putString("search", search);
		bundle.putString("currency", currencyKey);
		// restartLoader cancels a load for the old text, so results for an outdated search are not
		// delivered.
		LoaderManager.getInstance(this).restartLoader(0, bundle, this);
	}

	@Override
	public void onDataSelected(final String key) {
		if (calcListType == CALC_LIST_COINS) {
			if (callback != null) {
				callback.onCoinSelected(key);
			}
		} else {
			if (callback != null) {
				callback.onCurrencySelected(key);
			}
		}
		// Dismisses even when no callback is attached.
		dismiss();
		
	}

	@Override
	public void addToFavorite(final String key) {
		if (calcListType == CALC_LIST_COINS) {
			localDataProvider.getLocalFavoritesStore().addCoinToFavorites(key);
		} else {
			localDataProvider.getLocalFavoritesStore().addCurrencyToFavorites(key);
		}
		
	}

	@Override
	public void removeFromFavorite(final String key) {
		if (calcListType == CALC_LIST_COINS) {
			localDataProvider.getCoinDataInserter().removeCoinFromFavorites(key);
		} else {
			localDataProvider.getCoinDataInserter().removeCurrencyFromFavorites(key);
		}
	}

	@Override
	public int getSelectedPosition() {
		// Lets the adapter ask which row is checked; it reflects the setItemChecked call made
		// after each load.
		return valuesListView.getCheckedItemPosition();
	}
	
	public interface CalcListCallback {
		void onCoinSelected(String coinKey);
		void onCurrencySelected(String currencyKey);
	}

}
