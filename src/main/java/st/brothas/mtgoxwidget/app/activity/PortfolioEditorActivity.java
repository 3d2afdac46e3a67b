/*
 * Shows the user's portfolio operations in a list fed by a cursor loader, and lets the user add,
 * edit or delete them. Every load, including deletes, goes through one loader id: onCreate starts
 * it with a load-all task, and deletes restart it with new arguments. Each result, whatever the
 * task, lands in onLoadFinished, which picks the error or empty view and hands the cursor to the
 * adapter. The adapter calls back into editPortfolio and deletePortfolio, and the edit dialog
 * calls back into onPortfolioItemSave.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.loader.PortfolioOperationLoader;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.app.ui.adapter.PortfolioEditAdapter;
import st.brothas.mtgoxwidget.app.ui.fragment.PortfolioEditDialogFragment;

public class PortfolioEditorActivity extends AbstractBitcoinActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, PortfolioEditAdapter.PortfolioNewEditInterface,
		PortfolioEditDialogFragment.PortfolioItemSaveListener {
	private Logger logger = Logger.getInstance();

	/**
	 * Bundle keys and task codes for the loader. The task code goes under TYPE_TASK, and a delete
	 * also carries the coin's id and key in a nested bundle under DATA_COIN.
	 */
	private static final String TYPE_TASK = "type_task";
	private static final String COIN_ID = "id";
	private static final String COIN_KEY = "coinKey";
	private static final String DATA_COIN = "data_coin";
	private static final int LOAD_ALL = 1;
	private static final int DELETE = 4;
	/**
	 * Used by both initLoader and the delete's restartLoader, so a delete replaces the running
	 * load rather than starting a second one.
	 */
	private static final int LOADER_ID = 1;

	/**
	 * Kept as a field so deletePortfolio can write the delete task into the same bundle that
	 * onCreate passed to initLoader.
	 */
	private Bundle args;

	private ListView operationList;
	private LinearLayout loadingLayout;
	private LinearLayout errorLoadLayout;
	private LinearLayout nullDataLayout;
	private Button editButton;

	private PortfolioEditAdapter adapter;
	private PortfolioEditDialogFragment dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.info(getClass(), "onCreate");

		setContentView(R.layout.portfolio_editor_activity);
		initViews();
		showLoadingLayout();

		args = new Bundle();
		args.putInt(TYPE_TASK, LOAD_ALL);
		LoaderManager.getInstance(this).initLoader(LOADER_ID, args, this);
		adapter = new PortfolioEditAdapter(this, this);
		operationList.setAdapter(adapter);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				addNewPortfolio();
			}
		});
	}

	private void initViews() {
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		errorLoadLayout = (LinearLayout) findViewById(R.id.load_err_layout);
		nullDataLayout = (LinearLayout) findViewById(R.id.null_data_layout);
		operationList = (ListView) findViewById(R.id.operation_list);
		editButton = (Button) findViewById(R.id.edit_button);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.portfolio_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.portfolio_add) {
			addNewPortfolio();
		}
		return super.onOptionsItemSelected(item);
	}

	public void addNewPortfolio() {
		dialog = new PortfolioEditDialogFragment();
		// An add opens the same dialog as an edit, with no id or coin key, zero amounts and date,
		// and the new-item flag set.
		dialog.newInstance(null, null, 0.0, 0.0, 0, true);
		// Skips showing the dialog when the activity is already finishing; the log line is written
		// only when the dialog is shown.
		if (!isFinishing()) {
			dialog.show(getSupportFragmentManager(), "portfolio_dialog");
			logger.info(getClass(), "addNewPortfolio show dialog");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		logger.info(getClass(), "onCreateLoader");
		return new PortfolioOperationLoader(this, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		hideLoadingLayout();
		hideErrorLayout();
		hideNullDataLayout();
		// A null cursor means the load failed: the error view is shown and the adapter is not
		// given a new cursor.
		if (data == null) {
			logger.info(getClass(), "onLoadFinished data is null");
			showErrorLayout();
			return;
		}

		// An empty cursor shows the empty-data view but still goes on to the adapter below.
		if (data.getCount() == 0) {
			logger.info(getClass(), "onLoadFinished cursor.getCount() = 0");
			showNullDataLayout();
		}

		adapter.swapCursor(data);
		operationList.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	private void showLoadingLayout() {
		logger.info(getClass(), "showLoadingLayout");
		loadingLayout.setVisibility(View.VISIBLE);
	}

	private void hideLoadingLayout() {
		logger.info(getClass(), "hideLoadingLayout");
		loadingLayout.setVisibility(View.GONE);
	}

	private void showErrorLayout() {
		logger.info(getClass(), "showErrorLayout");
		errorLoadLayout.setVisibility(View.VISIBLE);
	}

	private void hideErrorLayout() {
		logger.info(getClass(), "hideErrorLayout");
		errorLoadLayout.setVisibility(View.GONE);
	}

	private void showNullDataLayout() {
		logger.info(getClass(), "showNullDataLayout");
		nullDataLayout.setVisibility(View.VISIBLE);
	}

	private void hideNullDataLayout() {
		logger.info(getClass(), "hideNullDataLayout");
		nullDataLayout.setVisibility(View.GONE);
	}

	/**
	 * Called by the adapter for a row. Unlike addNewPortfolio, it logs even when the activity is
	 * finishing and the dialog is not shown.
	 */
	@Override
	public void editPortfolio(Integer id, String coinKey, double number, double dollars, long itemDate, boolean newItem) {
		dialog = new PortfolioEditDialogFragment();
		dialog.newInstance(id, coinKey, number, dollars, itemDate, newItem);
		if (!isFinishing()) {
			dialog.show(getSupportFragmentManager(), "portfolio_dialog");
		}
		logger.info(getClass(), "editPortfolio");
	}

	/**
	 * Asks for confirmation first; only the Yes button starts the delete, and No just closes the
	 * alert. The id is unboxed into the bundle, so a null id would throw a NullPointerException
	 * there.
	 */
	@Override
	public void deletePortfolio(final Integer id, final String coinKey) {
		logger.info(getClass(), "deletePortfolio");
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Bundle data = new Bundle();
						data.putInt(COIN_ID, id);
						data.putString(COIN_KEY, coinKey);
						// Overwrites the task code in the shared args bundle, so the restart below
						// receives the delete task together with the coin data.
						args.putInt(TYPE_TASK, DELETE);
						args.putBundle(DATA_COIN, data);
						LoaderManager.getInstance(PortfolioEditorActivity.this).restartLoader(LOADER_ID, args, PortfolioEditorActivity.this);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	/**
	 * Restarts whichever loader id the dialog names, with the dialog's own arguments, so the
	 * save's result also arrives in onLoadFinished.
	 */
	@Override
	public void onPortfolioItemSave(Bundle args, int loaderId) {
		LoaderManager.getInstance(this).restartLoader(loaderId, args, this);
	}
}
