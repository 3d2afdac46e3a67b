/*
 * Shows a list of forecast entries that sit behind a subscription check. onCreate shows the
 * loading panel and calls checkSubscription. The overridden billing hooks either start
 * ForecastLoader (loadPaidData) or show an error dialog that closes the screen (onErrorResult).
 * onLoadFinished fills the adapter or shows the error panel. Tapping an entry opens
 * ForecastDetailsActivity with that entry's title and content. The loading and error panels are
 * only toggled through the three helpers at the end, which keep at most one of them visible.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.Forecast;
import st.brothas.mtgoxwidget.app.loader.ForecastLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.NewsAdapter;

public class ForecastActivity extends BillingActivity {

    /**
     * The only loader id this activity creates itself; BillingActivity's own loader uses another.
     */
    private static final int FORECAST_LOADER_ID = 67;
    /**
     * Request code given to checkSubscription; loadPaidData gets a requestCode but starts the
     * forecast loader whatever its value.
     */
    private static final int FORECAST_RC = 12;

    private LinearLayout loadingLayout, errorLoadLayout;

    /**
     * Starts empty and has its whole contents replaced on each successful load.
     */
    private NewsAdapter<Forecast> forecastAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forecast);

        initMenu(savedInstanceState);

        loadingLayout = (LinearLayout) findViewById(R.id.forecast_loading_layout);
        errorLoadLayout = (LinearLayout) findViewById(R.id.forecast_error_load_layout);

        ListView forecastListView = (ListView) findViewById(R.id.forecast_list);
        forecastAdapter = new NewsAdapter<Forecast>(this, new ArrayList<Forecast>());
        forecastListView.setAdapter(forecastAdapter);
        forecastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem can return null, and the tap is ignored in that case.
                Forecast f = forecastAdapter.getItem(position);
                if (f != null) {
                    Intent forecastDetailsIntent = new Intent(ForecastActivity.this, ForecastDetailsActivity.class);
                    forecastDetailsIntent.putExtra("title", f.getTitle());
                    forecastDetailsIntent.putExtra("content", f.getContent());
                    startActivity(forecastDetailsIntent);
                }
            }
        });

        setTitle(R.string.forecast_title);
        // The loading panel is shown before the subscription check, so the screen shows progress
        // until the data or an error arrives.
        showLoadingLayout();
        checkSubscription(FORECAST_RC);
    }

    @Override
    protected void showLoading() {
        showLoadingLayout();
    }

    @Override
    protected void onErrorResult(final int resId) {
        // runOnUiThread lets this hook be called from any thread; it runs at once if already on
        // the UI thread and posts to it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorLoadLayout();
                AlertDialog.Builder bld = new AlertDialog.Builder(ForecastActivity.this);
                bld.setMessage(getString(resId));
                bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the error with OK closes the activity, so a failed
                        // subscription check leaves no usable forecast screen behind.
                        ForecastActivity.this.finish();
                    }
                });
                bld.create().show();
            }
        });
    }

    @Override
    protected void onCanceled() {
        finish();
    }

    @Override
    protected void loadPaidData(int requestCode) {
        // Goes through restartLoader so that a second call reloads the data instead of reusing the
        // loader's cached result.
        restartLoader(FORECAST_LOADER_ID, null);
    }

    private final LoaderManager.LoaderCallbacks<Object> forecastCallbacks = new LoaderManager.LoaderCallbacks<Object>() {

        @NonNull
        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            return new ForecastLoader(ForecastActivity.this);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
            hideAllLayouts();

            // ForecastLoader signals failure with null; an empty list still counts as success and
            // simply clears the list.
            if (data == null) {
                showErrorLoadLayout();
            } else {
                // The timestamp is the time the result was shown, formatted with
                // Constants.MIN_SDF, not a time taken from the forecast data.
                setTitle(getString(R.string.forecast_title) + " " + getString(R.string.updated_txt) + " " +
                        Constants.MIN_SDF.format(System.currentTimeMillis()) + ")");
                forecastAdapter.clear();
                // Unchecked cast: ForecastLoader must deliver an ArrayList of Forecast, or this
                // line throws ClassCastException.
                forecastAdapter.addAll((ArrayList<? extends Forecast>) data);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Object> loader) {

        }
    };

    /**
     * initLoader on an id that already exists would only hand back the cached data, so existing
     * loaders are restarted to force a fresh load.
     */
    private void restartLoader(int id, Bundle args) {
        Loader loader = provideLoaderManager().getLoader(id);
        if (loader == null) {
            provideLoaderManager().initLoader(id, args, forecastCallbacks);
        } else {
            provideLoaderManager().restartLoader(id, args, forecastCallbacks);
        }
    }

    private void showLoadingLayout() {
        errorLoadLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorLoadLayout() {
        loadingLayout.setVisibility(View.GONE);
        errorLoadLayout.setVisibility(View.VISIBLE);
    }

    private void hideAllLayouts() {
        loadingLayout.setVisibility(View.GONE);
        errorLoadLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forecast, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.forecast_refresh:
                // A manual refresh reloads the data directly and does not run the subscription
                // check again.
                showLoadingLayout();
                restartLoader(FORECAST_LOADER_ID, null);
                break;
            default:
                break;
        }

        // Always delegates as well, so the inherited handler still sees every item, including the
        // refresh item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getActiveMenuItemId() {
        // Tells the inherited menu which entry to mark as the current screen.
        return R.id.btn_menu_forecast;
    }
}
