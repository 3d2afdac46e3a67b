/*
 * Loads a list of Statistic items through a loader and shows each as a row with a caption, a value
 * and an optional measure. The loading view is shown before the loader starts. onLoadFinished
 * hides it and then either refills the adapter or, on a null result, shows the error view.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.Statistic;
import st.brothas.mtgoxwidget.app.loader.StatisticLoader;

public class StatsActivity extends MenuActivity implements LoaderManager.LoaderCallbacks<List<Statistic>> {
    ArrayAdapter<Statistic> listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats);
        initMenu(savedInstanceState);

        showLoadingLayout();

        // Resource id 0 is passed because getView inflates stat_item itself and never relies on
        // the adapter's default row.
        listAdapter = new ArrayAdapter<Statistic>(this, 0, new ArrayList<Statistic>()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Statistic stat = getItem(position);
                if (convertView == null) {
                    // Only a null convertView is inflated; a recycled row is reused, and all three
                    // text fields are set again below.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.stat_item, null);
                }
                final TextView caption = convertView.findViewById(R.id.stat_caption);
                caption.setText(stat.getCaption());
                final TextView value = convertView.findViewById(R.id.stat_value);
                value.setText(stat.getValue());
                // A stat without a measure empties the measure field, which a recycled row may
                // still hold from an earlier item.
                final TextView measure = convertView.findViewById(R.id.stat_measure);
                if (stat.getMeasure() != null) {
                    measure.setText(stat.getMeasure());
                } else {
                    measure.setText("");
                }
                return convertView;
            }
        };

        final ListView lv = (ListView) findViewById(R.id.stats_list_view);
        lv.setAdapter(listAdapter);

        // Loader id 0 with no arguments; onCreateLoader builds StatisticLoader without them.
        provideLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Statistic>> onCreateLoader(int id, Bundle args) {
        return new StatisticLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Statistic>> loader, List<Statistic> data) {
        hideAllLayouts();
        // A non-null result replaces the list contents entirely, and an empty one leaves the list
        // blank with neither the loading nor the error view showing. A null result keeps the
        // previous rows and shows the error view.
        if (data != null) {
            listAdapter.clear();
            for (int idx = 0; idx < data.size(); idx++) {
                listAdapter.add(data.get(idx));
            }
        } else {
            showErrorLoadLayout();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Statistic>> loader) {

    }

    /**
     * showLoadingLayout and showErrorLoadLayout each hide the other view, so only one of the two
     * is visible.
     */
    private void showLoadingLayout() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.error_load_layout).setVisibility(View.GONE);
    }

    private void showErrorLoadLayout() {
        findViewById(R.id.error_load_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    private void hideAllLayouts() {
        findViewById(R.id.error_load_layout).setVisibility(View.GONE);
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_stats;
    }
}
