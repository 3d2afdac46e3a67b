/*
 * Shows a list of news items fetched by NewsLoader through the activity's LoaderManager. A loading
 * panel shows while waiting, and an error panel shows when the loader delivers null. The adapter
 * starts empty and is refilled on each finished load. The sort order comes from AppStore and is
 * applied again after every refill and whenever the user picks a new order in the sort dialog. The
 * refresh action reloads, and tapping an item opens NewsDetailsActivity with its link and title.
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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.entity.News;
import st.brothas.mtgoxwidget.app.loader.NewsLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.NewsAdapter;

/**
 * News activity
 */
public class NewsActivity extends MenuActivity implements LoaderManager.LoaderCallbacks<List<News>> {

    /**
     * Identifies the news loader within this activity's LoaderManager; restartLoader uses it to
     * find an existing one.
     */
    private static final int NEWS_LOADER_ID = 5;

    private NewsAdapter<News> newsAdapter;
    private LinearLayout loadingLayout;
    private LinearLayout errorLoadLayout;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.news);

        // Must follow setContentView, because initMenu looks up the drawer views in the inflated
        // layout.
        initMenu(icicle);

        loadingLayout = (LinearLayout) findViewById(R.id.news_loading_layout);
        errorLoadLayout = (LinearLayout) findViewById(R.id.news_error_load_layout);

        ListView newsListView = (ListView) findViewById(R.id.news_list);
        newsAdapter = new NewsAdapter<>(this, new ArrayList<News>());
        newsListView.setAdapter(newsAdapter);
        updateSort();
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // Passes the link and title under the keys that NewsDetailsActivity reads back
                // from its extras.
                News news = newsAdapter.getItem(position);
                if (news != null) {
                    Intent intent = new Intent(NewsActivity.this,
                            NewsDetailsActivity.class);
                    logger.info(getClass(), "New url = " + news.getLink());
                    intent.putExtra(NewsDetailsActivity.LINK_KEY, news.getLink());
                    intent.putExtra(NewsDetailsActivity.TITLE_KEY, news.getTitle());
                    startActivity(intent);
                }
            }
        });


        setTitle(R.string.news_title);

        // The loading panel stays visible until onLoadFinished hides it.
        showLoadingLayout();
        restartLoader();
    }

    @Override
    public Loader<List<News>> onCreateLoader(int id, Bundle args) {
        return new NewsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<News>> loader, List<News> news) {
        // Both panels are hidden first. A null list then shows the error panel and leaves the
        // adapter and title as they were.
        hideAllLayouts();
        if (news == null) {
            showErrorLoadLayout();
            return;
        }
        // The title gains the time of this update, formatted with Constants.MIN_SDF.
        setTitle(getString(R.string.news_title) + " " +
                getString(R.string.updated_txt) + " " + Constants.MIN_SDF.format(System.currentTimeMillis()) + ")");
        // Old items are replaced, not merged, and the list is sorted again because addAll keeps
        // the loader's order.
        newsAdapter.clear();
        newsAdapter.addAll(news);
        updateSort();
    }

    @Override
    public void onLoaderReset(Loader<List<News>> loader) {
    }

    /**
     * Creates the loader the first time. Later calls restart it, so any earlier result is dropped
     * and a fresh load runs.
     */
    private void restartLoader() {
        Loader newsLoader = provideLoaderManager().getLoader(NEWS_LOADER_ID);

        if (newsLoader == null) {
            provideLoaderManager().initLoader(NEWS_LOADER_ID, null, NewsActivity.this);
        } else {
            provideLoaderManager().restartLoader(NEWS_LOADER_ID, null, NewsActivity.this);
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
        getMenuInflater().inflate(R.menu.news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.news_refresh) {
            showLoadingLayout();
            restartLoader();
            return true;
        } else if (itemId == R.id.news_sort) {
            // The dialog preselects the stored sort index. A tap stores the checked position and
            // sorts the current items again, with no reload.
            new AlertDialog.Builder(NewsActivity.this)
                    .setTitle(R.string.sort_by_lbl)
                    .setSingleChoiceItems(News.getSortChoices(this), AppStore.getInstance().getNewsSort(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            int newSortId = ((AlertDialog) dialogInterface)
                                    .getListView().getCheckedItemPosition();
                            AppStore.getInstance().setNewsSort(newSortId);
                            updateSort();
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stored index 0 sorts by rating; any other value sorts by date.
     */
    private void updateSort() {
        newsAdapter.sort(AppStore.getInstance().getNewsSort() == 0 ? News.RATING_COMPARATOR : News.DATE_COMPARATOR);
    }

    protected int getActiveMenuItemId() {
        return R.id.btn_menu_news;
    }
}
