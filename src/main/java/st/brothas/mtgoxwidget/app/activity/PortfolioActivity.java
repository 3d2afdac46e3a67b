/*
 * Shows the user's coin portfolio as a sorted list with a totals fragment, and backs up or
 * restores the portfolio through Google Drive. When it starts, it asks the shared coin data
 * manager to load prices if they are not loaded yet and waits for a local broadcast; it then
 * restarts a loader that builds the per-coin summaries for the chosen currency. Loaded rows are
 * summed into the totals fragment and sorted by the key saved in AppStore. Backup and restore pass
 * through a chain of checks: Play services, storage permission, then the Drive scope. Each step
 * that has to ask the user resumes in a permission or activity-result callback. The backup
 * processor runs the work and reports back with broadcasts that close the progress dialog.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.CoinEvent;
import st.brothas.mtgoxwidget.app.entity.PortfolioSummary;
import st.brothas.mtgoxwidget.app.loader.PortfolioSummaryLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.PortfolioAdapter;
import st.brothas.mtgoxwidget.app.ui.fragment.PortfolioTotalFragment;
import st.brothas.mtgoxwidget.portfolio.PortfolioBackupEvent;
import st.brothas.mtgoxwidget.portfolio.PortfolioBackupProcessor;
import st.brothas.mtgoxwidget.widget.WidgetUtils;

/**
 * Acts as the loader callback for the summary list, the adapter's scroll hook and the currency
 * source for the totals fragment.
 */
public class PortfolioActivity extends MenuActivity implements LoaderManager.LoaderCallbacks<ArrayList<PortfolioSummary>>, PortfolioAdapter.LastItemSelected
        , PortfolioTotalFragment.PortfolioCurrency {
    /**
     * The id passed to showDialog; onCreateDialog ignores the id and always builds the sort
     * chooser.
     */
    private static final int SORT_DIALOG = 1;
    /**
     * Listens for the coin data manager's result while the first price load is pending. On success
     * it sets coinLoaded, so later onStart calls restart the loader directly instead of loading
     * coins again.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info(getClass(), "broadcastReceiver onReceive");
            if (CoinEvent.DATA_AVAILABLE.getAction().equals(intent.getAction())) {
                coinLoaded = true;
                loadData(currencyKey);
            } else if (CoinEvent.DATA_LOAD_ERROR.getAction().equals(intent.getAction())) {
                hideLoadingLayout();
                showErrorLayout();
            }
        }
    };
    /**
     * Receives backup-processor events. RELOAD_DATA follows a restore and reloads the list before
     * closing the dialog; LOADING_FINISH only closes it.
     */
    private final BroadcastReceiver portfolioBackupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PortfolioBackupEvent.LOADING_FINISH.getAction().equals(intent.getAction())) {
                dismissProgressDialog();
            } else if (PortfolioBackupEvent.RELOAD_DATA.getAction().equals(intent.getAction())) {
                loadData(currencyKey);
                dismissProgressDialog();
            }
        }
    };
    /**
     * Request codes are distinct so onRequestPermissionsResult and onActivityResult can tell a
     * backup request from a restore request.
     */
    private static final int STORAGE_PERMISSION_BACKUP = 1457;
    private static final int STORAGE_PERMISSION_RESTORE = 2437;
    private LinearLayout loadingLayout;
    private LinearLayout errorLoadLayout;
    private LinearLayout nullDataLayout;
    private LinearLayout sortlLayout;
    private PortfolioAdapter adapter;
    private ListView coinsList;
    /**
     * False until a DATA_AVAILABLE broadcast arrives; it decides in onStart whether to fetch coin
     * data or only restart the loader.
     */
    private boolean coinLoaded;
    private PortfolioTotalFragment totalFragment;
    private String currencyKey;
    /**
     * Holds the last non-empty loader result; it is set together with adapter, so sortList can
     * rely on both being present.
     */
    private ArrayList<PortfolioSummary> data;
    private Button editButton;
    private TextView sortText;
    /**
     * Created lazily and reused for both backup and restore messages.
     */
    private ProgressDialog progressDialog;
    /**
     * Used both as the Google sign-in request code and as the code handed to the backup
     * processor's start methods.
     */
    private static final int GOOGLE_DRIVE_PERMISSION_BACKUP = 3215;
    private static final int GOOGLE_DRIVE_PERMISSION_RESTORE = 4311;

    private PortfolioBackupProcessor portfolioBackupProcessor;

    /**
     * Bundle key for the loader's currency argument.
     */
    private static final String CURRENCY = "currency";
    /**
     * The three values below are the sort keys stored through AppStore and matched in sortList.
     */
    private static final String PROFIT = "profit";
    private static final String QUANTITY = "quantity";
    private static final String ALPHABETICAL = "alphabetical";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info(getClass(), "onCreate");
        portfolioBackupProcessor = BitcoinTickerApplication.getInstance().getPortfolioBackupProcessor();
        setContentView(R.layout.portfolio_activity);
        initMenu(savedInstanceState);

        // Must run before showLoadingLayout and the listener setup, which dereference the view
        // fields it fills.
        initViews();
        showLoadingLayout();
        // The saved currency is used for every loadData call until setCurrencyPortfolio replaces
        // it.
        currencyKey = AppStore.getCurrency(this);
        // After a recreation the fragment manager has already restored the total fragment.
        totalFragment = (PortfolioTotalFragment) getSupportFragmentManager().findFragmentById(R.id.totalFragment);
        if (totalFragment == null) {
            totalFragment = new PortfolioTotalFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.totalFragment, totalFragment).commit();
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(PortfolioEditorActivity.class);
            }
        });

        sortlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Managed dialog; the activity calls onCreateDialog the first time this id is
                // shown.
                showDialog(SORT_DIALOG);
            }
        });
    }

    private void initViews(){
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        errorLoadLayout = (LinearLayout) findViewById(R.id.load_err_layout);
        nullDataLayout = (LinearLayout) findViewById(R.id.null_data_layout);
        sortlLayout = (LinearLayout) findViewById(R.id.sort_layout);
        coinsList = (ListView) findViewById(R.id.coins_list);
        editButton = (Button) findViewById(R.id.edit_button);
        sortText = (TextView) findViewById(R.id.sortText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.portfolio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu action, including edit, is refused until coin prices are available.
        if (!BitcoinTickerApplication.getInstance().getCoinDataManager().isDataAvailable()) {
            Toast.makeText(this, R.string.menu_data_not_loaded, Toast.LENGTH_SHORT).show();
        } else {
            int itemId = item.getItemId();
            if (itemId == R.id.portfolio_edit) {
                startActivity(PortfolioEditorActivity.class);
            } else if (itemId == R.id.portfolio_backup) {
                // Backup continues only when Play services, storage permission and Drive scopes
                // all pass. If a check has to ask the user, it returns false here and the flow
                // resumes in onRequestPermissionsResult or onActivityResult.
                if (googlePlayServicesNotAvailable()) {
                    Toast.makeText(this, R.string.portfolio_no_google_services, Toast.LENGTH_LONG).show();
                } else {
                    if (checkStoragePermission(STORAGE_PERMISSION_BACKUP)) {
                        if (checkForGooglePermissions(GOOGLE_DRIVE_PERMISSION_BACKUP)) {
                            makePortfolioBackup();
                        }
                    }
                }
            } else if (itemId == R.id.portfolio_restore) {
                if (googlePlayServicesNotAvailable()) {
                    Toast.makeText(this, R.string.portfolio_no_google_services, Toast.LENGTH_LONG).show();
                } else {
                    // Restore runs the same checks as backup, then asks for confirmation before it
                    // starts.
                    if (checkStoragePermission(STORAGE_PERMISSION_RESTORE)) {
                        if (checkForGooglePermissions(GOOGLE_DRIVE_PERMISSION_RESTORE)) {
                            showAlertDialogForRestore();
                        }
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showProgressDialog(final String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // Not cancelable, so the user cannot close it while a backup or restore thread is still
        // running; only the receiver, onStop or onStart dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);

        progressDialog.show();

    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Restore starts only from the positive button; cancel just closes the dialog.
     */
    private void showAlertDialogForRestore() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.portfolio_restore_title);
        builder.setMessage(R.string.portfolio_restore_alert_dialog_message);
        builder.setPositiveButton(R.string.continue_lbl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                makePortfolioBackupRestore();
            }
        });
        builder.setNegativeButton(R.string.cancel_lbl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    private boolean googlePlayServicesNotAvailable() {
        int resultCode = GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(this);

        // Any status other than SUCCESS, including ones the user could resolve, counts as
        // unavailable.
        return resultCode != ConnectionResult.SUCCESS;
    }

    /**
     * The dialog is shown first; the processor's LOADING_FINISH or RELOAD_DATA broadcast closes
     * it.
     */
    private void makePortfolioBackup() {
        showProgressDialog(getString(R.string.portfolio_backup_progress));
        portfolioBackupProcessor.startBackupThread(this, GOOGLE_DRIVE_PERMISSION_BACKUP);
    }

    private void makePortfolioBackupRestore() {
        showProgressDialog(getString(R.string.portfolio_backup_restore_progress));
        portfolioBackupProcessor.startRestoreThread(this, GOOGLE_DRIVE_PERMISSION_RESTORE);
    }

    /**
     * Checks the last signed-in account for the Drive file scope plus email. If either is missing,
     * it starts the Google permission request and returns false; the outcome arrives in
     * onActivityResult with the same request code.
     */
    private boolean checkForGooglePermissions(int REQUEST_CODE) {

        Scope scope = new Scope("https://www.googleapis.com/auth/drive.file");
        Scope emailScope = new Scope(Scopes.EMAIL);

        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(this),
                scope,
                emailScope
        )) {
            GoogleSignIn.requestPermissions(
                    this,
                    REQUEST_CODE,
                    GoogleSignIn.getLastSignedInAccount(this),
                    scope, emailScope
            );
            return false;
        } else {
            return true;
        }
    }

    private boolean checkStoragePermission(final int REQUEST_CODE) {
        // From API 30 on, no storage permission is requested and the check always passes.
        if (Build.VERSION.SDK_INT >= 30){ return true; }
        // Only read access is tested, although read and write are both requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, new String[]
                    {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, REQUEST_CODE);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again rather than reading grantResults. If granted, the flow
        // goes on to the Drive scope check for the same operation.
        if (requestCode == STORAGE_PERMISSION_BACKUP || requestCode == STORAGE_PERMISSION_RESTORE){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(this, "Storage Permission not granted", Toast.LENGTH_LONG).show();
                return;
            }
            if (requestCode == STORAGE_PERMISSION_BACKUP) {
                if (checkForGooglePermissions(GOOGLE_DRIVE_PERMISSION_BACKUP)) {
                    makePortfolioBackup();
                }
            } else {
                if (checkForGooglePermissions(GOOGLE_DRIVE_PERMISSION_RESTORE)) {
                    showAlertDialogForRestore();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result ends the flow without a message.
        if (requestCode == GOOGLE_DRIVE_PERMISSION_BACKUP) {
            if (resultCode == Activity.RESULT_OK) {
                makePortfolioBackup();
            }
        } else if (requestCode == GOOGLE_DRIVE_PERMISSION_RESTORE) {
            if (resultCode == Activity.RESULT_OK) {
                showAlertDialogForRestore();
            }
        }
    }

    @Override
    public Loader<ArrayList<PortfolioSummary>> onCreateLoader(int id, Bundle args) {
        logger.info(getClass(), "onCreateLoader");

        // The bundle from loadData carries the currency key under CURRENCY.
        return new PortfolioSummaryLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<PortfolioSummary>> loader, ArrayList<PortfolioSummary> data) {
        logger.info(getClass(), "onLoadFinished");

        // All three status layouts are hidden first, so exactly one state is visible after this
        // method runs.
        hideLoadingLayout();
        hideErrorLayout();
        hideNullDataLayout();

        // Null means the loader failed and gives the error layout. An empty list gives the
        // empty-portfolio layout and clears the list, while the data field keeps its previous
        // value.
        if (data == null) {
            logger.info(getClass(), "onLoadFinished data is null");
            showErrorLayout();
            return;
        } else if (data.isEmpty()) {
            logger.info(getClass(), "onLoadFinished data is empty");
            showNullDataLayout();
            coinsList.setAdapter(null);
            return;
        }
        setTotal(data);

        this.data = data;

        // A new adapter is built for each result, and sortList then reorders the same list object
        // the adapter holds.
        adapter = new PortfolioAdapter(this, data, this, currencyKey);
        coinsList.setAdapter(adapter);

        sortList();
    }

    /**
     * Sums dollar value and profit over all rows. For example, rows of 100 and 50 with differences
     * 10 and -4 send 150 and 6 to the fragment.
     */
    private void setTotal(ArrayList<PortfolioSummary> data) {
        double dollarAmountSum = 0;
        double diffDollarAmountSum = 0;

        for (int i = 0; i < data.size(); i++) {
            dollarAmountSum += data.get(i).getDollarAmount();
            diffDollarAmountSum += data.get(i).getTotalDifference();
        }

        totalFragment.setTotalData(dollarAmountSum, diffDollarAmountSum);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<PortfolioSummary>> loader) {
        logger.info(getClass(), "onLoaderReset");
        hideLoadingLayout();
    }

    @Override
    public void onStart() {
        logger.info(getClass(), "onStart");

        // If a backup or restore thread survived a stop or a recreation, its progress dialog is
        // shown again; otherwise any leftover dialog is closed.
        if (portfolioBackupProcessor.isBackupThreadAlive()) {
            showProgressDialog(getString(R.string.portfolio_backup_progress));
        } else if (portfolioBackupProcessor.isRestoreThreadAlive()) {
            showProgressDialog(getString(R.string.portfolio_backup_restore_progress));
        } else {
            dismissProgressDialog();
        }

        // Registered on every start and removed in onStop, so backup results are only handled
        // while the activity is visible.
        registerPortfolioBackupReceiver();

        // Before the first successful load, it waits for the coin data broadcast with the loading
        // layout shown; afterwards it restarts the loader directly.
        if (!coinLoaded) {
            registerBroadcastReceiver();
            showLoadingLayout();
            BitcoinTickerApplication.getInstance().getCoinDataManager().loadData();
        } else {
            loadData(currencyKey);
        }

        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshes both portfolio widget types so home-screen widgets reflect changes made here.
        updateWidgetsPortfolio();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the dialog on stop; onStart shows it again if a thread is still running.
        dismissProgressDialog();
        unregisterBroadcastReceiver();
        unregisterPortfolioBackupReceiver();
    }

    private void updateWidgetsPortfolio() {
        WidgetUtils.updateWidgetsByType(this, WidgetType.PORTFOLIO_COIN_TYPE);
        WidgetUtils.updateWidgetsByType(this, WidgetType.PORTFOLIO_TOTAL_TYPE);
    }

    public void loadData(String currencyKey) {
        Bundle args = new Bundle();
        args.putString(CURRENCY, currencyKey);
        // Loader id 0 is restarted rather than initialised, so a new currency argument always
        // produces a fresh load.
        provideLoaderManager().restartLoader(0, args, this);
    }

    private void startActivity(Class activityClass) {
        startActivity(new Intent(this, activityClass));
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

    @Override
    protected Dialog onCreateDialog(int id) {
        logger.info(getClass(), "onCreateDialog");

        // The order of these labels must match the case numbers below: 0 alphabetical, 1 profit, 2
        // quantity.
        final String sort[] = {
                getResources().getString(R.string.sort_by_alphabetizing),
                getResources().getString(R.string.sort_by_profit),
                getResources().getString(R.string.sort_by_quantity)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(PortfolioActivity.this);
        builder.setItems(sort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        // The choice is stored first, so it persists even when there is no data to
                        // sort yet.
                        AppStore.setSort(PortfolioActivity.this, ALPHABETICAL);
                        break;
                    case 1:
                        AppStore.setSort(PortfolioActivity.this, PROFIT);
                        break;
                    case 2:
                        AppStore.setSort(PortfolioActivity.this, QUANTITY);
                        break;
                    default:
                        break;
                }
                // It only sorts when a non-empty list exists, because data and adapter are set
                // only by a non-empty load.
                if (data != null && !data.isEmpty()) {
                    sortList();
                }
            }
        });
        final AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.cancel();
            }
        });

        return dialog;
    }

    /**
     * Reads the stored sort key and updates the label. It reorders data in place and tells the
     * adapter to redraw. If the key matches none of the three, the order and label stay as they
     * are and only the adapter is notified.
     */
    private void sortList() {

        if (AppStore.getSort(PortfolioActivity.this).equals(ALPHABETICAL)) {
            sortText.setText(getResources().getText(R.string.alphabetical));

            Collections.sort(data, new Comparator<PortfolioSummary>() {
                public int compare(PortfolioSummary o1, PortfolioSummary o2) {
                    // Ascending by the natural order of the coin key.
                    return o1.getCoinKey().compareTo(o2.getCoinKey());
                }
            });
        } else if (AppStore.getSort(PortfolioActivity.this).equals(PROFIT)) {
            sortText.setText(getResources().getText(R.string.profit));

            Collections.sort(data, new Comparator<PortfolioSummary>() {
                public int compare(PortfolioSummary o1, PortfolioSummary o2) {
                    // Both branches give the same order, descending by total difference. For -5
                    // and -2, -1 times compare(-5, -2) gives 1, so -2 comes first, just as
                    // compare(-2, -5) does in the other branch.
                    if (o2.getTotalDifference() < 0 && o1.getTotalDifference() < 0) {
                        return -1 * o1.getTotalDifference().compareTo(o2.getTotalDifference());
                    } else {
                        return o2.getTotalDifference().compareTo(o1.getTotalDifference());
                    }
                }
            });
        } else if (AppStore.getSort(PortfolioActivity.this).equals(QUANTITY)) {
            sortText.setText(getResources().getText(R.string.quantity));

            Collections.sort(data, new Comparator<PortfolioSummary>() {
                public int compare(PortfolioSummary o1, PortfolioSummary o2) {
                    // Descending by coin quantity, largest holding first.
                    return o2.getBitcoinSum().compareTo(o1.getBitcoinSum());
                }
            });
        }

        // Required because Collections.sort changes the list without the adapter noticing.
        adapter.notifyDataSetChanged();
    }

    private void registerPortfolioBackupReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PortfolioBackupEvent.LOADING_FINISH.getAction());
        intentFilter.addAction(PortfolioBackupEvent.RELOAD_DATA.getAction());
        LocalBroadcastManager.getInstance(this).registerReceiver(portfolioBackupReceiver, intentFilter);
    }

    /**
     * Registered only while the first coin load is pending; onStop removes it together with the
     * backup receiver.
     */
    private void registerBroadcastReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CoinEvent.DATA_AVAILABLE.getAction());
        intentFilter.addAction(CoinEvent.DATA_LOAD_ERROR.getAction());
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    private void unregisterPortfolioBackupReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(portfolioBackupReceiver);
    }

    @Override
    public void scrollDown() {
        // Posting defers the scroll until the list has laid out its current item count; it then
        // scrolls to the last row.
        coinsList.post(new Runnable() {
            public void run() {
                coinsList.smoothScrollToPosition(coinsList.getCount() - 1);
            }
        });
    }

    @Override
    public void setCurrencyPortfolio(String key) {
        // The load uses the key parameter directly, so it does not depend on the field being
        // updated first. The key is then saved for future launches and later loads.
        loadData(key);
        AppStore.setCurrency(this, key);
        this.currencyKey = key;
    }

    public static PendingIntent getOpenPortfolioIntent(Context context, WidgetType widgetType, int widgetId) {
        // The widget id and type go in as extras so the opened activity knows which widget
        // launched it.
        Intent intent = Utils.makeRestartActivityTask(new Intent(context, PortfolioActivity.class).getComponent());
        intent.putExtra("widget_id", widgetId);
        intent.putExtra("widget_type", widgetType.name());
        int flags = Utils.getPendingIntentFlags();
        // The widget id is also the request code, so each widget gets its own PendingIntent
        // instead of sharing one with different extras.
        return PendingIntent.getActivity(context, widgetId, intent, flags);
    }

    @Override
    protected int getActiveMenuItemId() {
        // Tells MenuActivity which navigation entry to mark as the current screen.
        return R.id.btn_menu_portfolio;
    }
}
