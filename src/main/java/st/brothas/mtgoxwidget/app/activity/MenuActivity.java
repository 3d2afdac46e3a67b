/*
 * Base activity for screens that share a slide-out navigation drawer, an action-bar remove-ads
 * button, and ad and analytics hooks. A subclass calls initMenu from its onCreate after setting
 * its layout. initMenu finds the drawer views, builds the toggle and restores whether the drawer
 * was open, and onPostCreate, onResume and onConfigurationChanged later rely on those fields.
 * Drawer buttons go through menuClickListener, which checks that the needed data is loaded,
 * records the destination for analytics, and starts the target screen unless it is already
 * showing. The subscription state from BillingResultHolder decides, on each resume and each menu
 * preparation, whether the remove-ads entries appear.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;

import java.util.Arrays;
import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.ads.AdManager;
import st.brothas.mtgoxwidget.app.analytics.AnalyticsTracker;
import st.brothas.mtgoxwidget.app.billing.BillingResultHolder;
import st.brothas.mtgoxwidget.app.logger.Logger;

public abstract class MenuActivity extends AbstractBitcoinActivity {

    /**
     * Bundle key under which onSaveInstanceState stores menuOpened and initMenu reads it back.
     */
    private static final String MENU_OPENED = "menu_opened";
    /**
     * Drawer buttons whose selected state onPrepareOptionsMenu clears before it marks the active
     * one. Each id must exist in the current layout, because the lookup result is used without a
     * null check. The line and bar chart buttons handled in menuClickListener are not listed, so
     * their selected state is not reset here.
     */
    private static final int[] MENU_ITEMS_IDS = new int[]{
            R.id.btn_menu_main,
            R.id.btn_menu_alerts,
            R.id.btn_menu_portfolio,
            R.id.btn_menu_order_depth,
            R.id.btn_menu_candle_stick,
            R.id.btn_menu_news,
            R.id.btn_menu_calc,
            R.id.btn_menu_stats,
            R.id.btn_menu_settings,
            R.id.btn_menu_all_curr,
            R.id.btn_menu_about,
            R.id.btn_menu_remove_ads,
            R.id.btn_menu_live_trades
    };

    /**
     * Menu ids that required initialized data
     */
    private static final List<Integer> MENU_ITEMS_REQUIRED_DATA = Arrays.asList(
            R.id.btn_menu_alerts,
            R.id.btn_menu_portfolio,
            R.id.btn_menu_order_depth,
            R.id.btn_menu_candle_stick,
            R.id.btn_menu_news,
            R.id.btn_menu_calc,
            R.id.btn_menu_stats,
            R.id.btn_menu_settings,
            R.id.btn_menu_live_trades
    );

    /**
     * Assigned only in initMenu, so onPostCreate, onConfigurationChanged, updateAdMenu and
     * closeMenu all require initMenu to have run first.
     */
    protected DrawerLayout drawerLayout;
    protected ScrollView drawerView;
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * Whether the drawer should be open. The toggle callbacks and closeMenu set it, it is saved
     * across recreation, and updateAdMenu reapplies it on every resume.
     */
    private boolean menuOpened = false;

    /**
     * Shared with subclasses; NewsActivity logs the link of a tapped item through it.
     */
    protected Logger logger = Logger.getInstance();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(android.R.color.transparent);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            getSupportActionBar().setElevation(0);
        }
    }

    /**
     * Call in child onCreate
     */
    protected void initMenu(Bundle savedInstanceState) {
        // Both lookups need the subclass to have already called setContentView with a layout
        // holding these ids; otherwise drawerLayout is null and the listener registration below
        // throws.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = (ScrollView) findViewById(R.id.drawer_menu_view);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The same string resource serves as both the open and the close description. The
        // callbacks keep menuOpened in step and invalidate the options menu so that
        // onPrepareOptionsMenu runs again.
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                R.string.app_name, R.string.app_name) {

            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
                menuOpened = false;
            }

            public void onDrawerOpened(View drawerView) {
                menuOpened = true;
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float offset) {
                // disables the burger/arrow animation
                super.onDrawerSlide(drawerView, 0);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // Restore open/close state of the drawer view
        if (savedInstanceState != null) {
            // Only the flag is restored here; the drawer is actually opened or closed later, in
            // updateAdMenu, which onResume calls.
            menuOpened = savedInstanceState.getBoolean(MENU_OPENED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration depends on shouldShowAds, but onPause unregisters regardless of it.
        if (shouldShowAds()) {
            AdManager.getInstance().register(this);
        }
        // Runs on every resume, so a subscription bought in RemoveAdsActivity hides the remove-ads
        // entries when the user comes back.
        updateAdMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.getInstance().unregister(this);
    }

    /**
     * Update menu according to subscription
     */
    protected void updateAdMenu() {
        // The drawer button and its separator always change visibility together: hidden for
        // subscribed users, shown otherwise.
        if (BillingResultHolder.getInstance().isSubscribed()) {
            findViewById(R.id.btn_menu_remove_ads).setVisibility(View.GONE);
            findViewById(R.id.remove_ads_separator).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_menu_remove_ads).setVisibility(View.VISIBLE);
            findViewById(R.id.remove_ads_separator).setVisibility(View.VISIBLE);
        }
        // Makes onPrepareOptionsMenu run again, which adds or removes the action-bar remove-ads
        // item to match the same subscription state.
        invalidateOptionsMenu();

        // Reapplies the saved state; for example, a drawer left open before rotation opens again
        // after recreation.
        if (menuOpened) {
            drawerLayout.openDrawer(drawerView);
        } else {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Paired with the read in initMenu, which puts the flag back after recreation.
        outState.putBoolean(MENU_OPENED, menuOpened);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears every listed button, then highlights the one named by getActiveMenuItemId. If
        // that id is not in the layout, the null check leaves nothing selected.
        for (int i = 0; i < MENU_ITEMS_IDS.length; i++) {
            findViewById(MENU_ITEMS_IDS[i]).setSelected(false);
        }

        View activeMenuView = findViewById(getActiveMenuItemId());
        if (activeMenuView != null) {
            activeMenuView.setSelected(true);
        }

        // Keeps the action-bar remove-ads item in step with the subscription. When not subscribed,
        // it is added once with an always-shown icon; when subscribed, it is removed; if it is
        // already right, it is left alone. Because findItem is checked first, repeated calls never
        // add a duplicate.
        boolean subscription = BillingResultHolder.getInstance().isSubscribed();
        MenuItem removeAdsItem = menu.findItem(R.id.menu_remove_ads);
        if (!subscription) {
            if (removeAdsItem == null) {
                removeAdsItem = menu.add(Menu.NONE, R.id.menu_remove_ads, 0, R.string.menu_remove_ads);
                removeAdsItem.setIcon(R.drawable.ic_remove_ads);
                removeAdsItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else if (removeAdsItem != null) {
            menu.removeItem(R.id.menu_remove_ads);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The remove-ads item is checked first. Any other item goes to the drawer toggle, which
        // claims the home button to open or close the drawer.
        if (item.getItemId() == R.id.menu_remove_ads) {
            startActivity(new Intent(this, RemoveAdsActivity.class));
            return true;
        }
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the drawer buttons. closeMenu is set only for the main screen and for
     * refused items. The other branches close the drawer through the startActivity(Class) helper,
     * so tapping the entry of the screen already showing leaves the drawer open.
     */
    public void menuClickListener(View v) {
        boolean closeMenu = false;

        // A refused item, such as news tapped before the coin data has loaded, shows a toast in
        // checkCanOpenMenu and only closes the drawer.
        if (checkCanOpenMenu(v.getId())) {
            String destination = getMenuDestination(v.getId());
            if (destination != null) {
                AnalyticsTracker.trackNavigationToFeature(destination);
            }
            // Starting GraphActivity with NEW_TASK and CLEAR_TASK wipes the current task, so the
            // main screen is left as the only activity instead of stacking on this one.
            if (R.id.btn_menu_main == v.getId()) {
                if (!(this instanceof GraphActivity)) {
                    Intent intent = new Intent(MenuActivity.this,
                            GraphActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    closeMenu = true;
                }
            } else if (R.id.btn_menu_alerts == v.getId()) {
                if (!(this instanceof NotificationsActivity)) {
                    launchAlertActivity();
                }
            } else if (R.id.btn_menu_portfolio == v.getId()) {
                if (!(this instanceof PortfolioActivity)) {
                    startActivity(PortfolioActivity.class);
                }
            } else if (R.id.btn_menu_line_chart == v.getId()) {
                launchChartActivity(1);
            } else if (R.id.btn_menu_bar_chart == v.getId()) {
                launchChartActivity(2);
            } else if (R.id.btn_menu_order_depth == v.getId()) {
                launchChartActivity(4);
            } else if (R.id.btn_menu_candle_stick == v.getId()) {
                launchChartActivity(3);
            } else if (R.id.btn_menu_news == v.getId()) {
                if (!(this instanceof NewsActivity)) {
                    startActivity(NewsActivity.class);
                }
            } else if (R.id.btn_menu_calc == v.getId()) {
                if (!(this instanceof CalculatorActivity)) {
                    launchCalcActivity();
                }
            } else if (R.id.btn_menu_stats == v.getId()) {
                if (!(this instanceof StatsActivity)) {
                    startActivity(StatsActivity.class);
                }
            } else if (R.id.btn_menu_settings == v.getId()) {
                if (!(this instanceof SettingsActivity)) {
                    launchSettingsActivity();
                }
            } else if (R.id.btn_menu_about == v.getId()) {
                if (!(this instanceof AboutActivity)) {
                    startActivity(AboutActivity.class);
                }
            } else if (R.id.btn_menu_all_curr == v.getId()) {
                if (!(this instanceof AllCryptoCurrenciesActivity)) {
                    startActivity(AllCryptoCurrenciesActivity.class);
                }
            } else if (R.id.btn_menu_remove_ads == v.getId()) {
                startActivity(RemoveAdsActivity.class);
            } else if (R.id.btn_menu_live_trades == v.getId()) {
                if (!(this instanceof LiveTradesActivity)) {
                    startActivity(LiveTradesActivity.class);
                }
            }
        } else {
            closeMenu = true;
        }
        if (closeMenu) {
            closeMenu();
        }
    }

    /**
     * Maps a drawer button id to the label sent to analytics. It returns null for any other id,
     * and then nothing is tracked.
     */
    private String getMenuDestination(int itemId) {
        if (R.id.btn_menu_main == itemId) {
            return "main";
        } else if (R.id.btn_menu_alerts == itemId) {
            return "alerts";
        } else if (R.id.btn_menu_portfolio == itemId) {
            return "portfolio";
        } else if (R.id.btn_menu_line_chart == itemId) {
            return "line_chart";
        } else if (R.id.btn_menu_bar_chart == itemId) {
            return "bar_chart";
        } else if (R.id.btn_menu_order_depth == itemId) {
            return "order_depth";
        } else if (R.id.btn_menu_candle_stick == itemId) {
            return "candle_stick";
        } else if (R.id.btn_menu_news == itemId) {
            return "news";
        } else if (R.id.btn_menu_calc == itemId) {
            return "calculator";
        } else if (R.id.btn_menu_stats == itemId) {
            return "statistics";
        } else if (R.id.btn_menu_settings == itemId) {
            return "settings";
        } else if (R.id.btn_menu_about == itemId) {
            return "about";
        } else if (R.id.btn_menu_all_curr == itemId) {
            return "all_currencies";
        } else if (R.id.btn_menu_remove_ads == itemId) {
            return "remove_ads";
        } else if (R.id.btn_menu_live_trades == itemId) {
            return "live_trades";
        }
        return null;
    }

    /**
     * Check whether we can open some menu options
     */
    private boolean checkCanOpenMenu(int itemId) {
        // Only items in MENU_ITEMS_REQUIRED_DATA depend on coin data. Main, all currencies, about,
        // remove ads and the line and bar charts always pass.
        if (MENU_ITEMS_REQUIRED_DATA.contains(itemId)) {
            boolean dataAvailable = BitcoinTickerApplication.getInstance().getCoinDataManager().isDataAvailable();
            if (!dataAvailable) {
                Toast.makeText(this, R.string.menu_data_not_loaded, Toast.LENGTH_SHORT).show();
            }
            return dataAvailable;
        }
        return true;
    }

    /**
     * Takes a class instead of an Intent and closes the drawer before navigating, so the drawer is
     * shut when the user returns.
     */
    private void startActivity(Class activity) {
        closeMenu();
        startActivity(new Intent(this, activity));
    }

    protected void launchAlertActivity() {
        // Alerts need a user id. Without one, the toast is shown and the drawer stays open.
        if (Utils.isEmpty(UidCreator.getUid(this))) {
            Toast.makeText(this, R.string.notification_error_loading,
                    Toast.LENGTH_SHORT).show();
        } else {
            startActivity(NotificationsActivity.class);
        }
    }

    /**
     * Protected, so a subclass can change how the calculator is launched; launchSettingsActivity
     * below is the same for settings.
     */
    protected void launchCalcActivity() {
        startActivity(CalculatorActivity.class);
    }

    protected void launchSettingsActivity() {
        startActivity(SettingsActivity.class);
    }

    /**
     * Closes the drawer, then starts ChartActivity right away with the mode under the extra
     * "chart_type". The Runnable runs synchronously on the calling thread.
     */
    private void launchChartActivity(final int mode) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MenuActivity.this, ChartActivity.class);
                intent.putExtra("chart_type", mode);
                startActivity(intent);
            }
        };
        closeMenu();
        runnable.run();
    }

    /**
     * Clears the flag as well as closing the view, so a later updateAdMenu does not reopen the
     * drawer.
     */
    protected void closeMenu() {
        menuOpened = false;
        drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Id of the drawer button for the current screen, which onPrepareOptionsMenu highlights.
     */
    protected abstract int getActiveMenuItemId();

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the concrete subclass name as the current screen, so each screen shows
        // separately in analytics.
        BitcoinTickerApplication.getInstance().getAnalytics().setCurrentScreen(this, getClass().getName(), null);
        if (shouldShowAds()) {
            AdManager.getInstance().recordAction(this);
        }
    }

    /**
     * By default every screen shows ads. A subclass that returns false skips both the registration
     * in onResume and the action recording in onStart.
     */
    protected boolean shouldShowAds() {
        return true;
    }

    /**
     * The single route by which subclasses get their LoaderManager; NewsActivity uses it for every
     * loader call.
     */
    protected LoaderManager provideLoaderManager() {
        return LoaderManager.getInstance(this);
    }
}
