/*
 * Sets up process-wide services when the app starts and hands them out through a static instance.
 * onCreate publishes the instance, starts Firebase and analytics, creates the AppStore singleton,
 * and builds the coin data manager, portfolio database source, widget icon provider and backup
 * processor. Later code reaches these through the getters. A configuration change triggers a
 * refresh of every home-screen widget.
 */
package st.brothas.mtgoxwidget.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import st.brothas.mtgoxwidget.app.analytics.AnalyticsTracker;
import st.brothas.mtgoxwidget.app.core.data.CoinDataManager;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.portfolio.PortfolioBackupProcessor;
import st.brothas.mtgoxwidget.widget.WidgetCoinIconProvider;
import st.brothas.mtgoxwidget.widget.WidgetUtils;

public class BitcoinTickerApplication extends Application  {


    private static BitcoinTickerApplication instance;
    private FirebaseAnalytics analytics;
    private Tracker tracker;
    private CoinDataManager coinDataManager;
    private PortfolioBackupProcessor portfolioBackupProcessor;

    private PortfolioDataSource portfolioDataSource ;

    private WidgetCoinIconProvider widgetCoinIconProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance already returns this object to anything the following
        // constructors call.
        instance = this;
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseApp.initializeApp(this);
        AnalyticsTracker.init();
        // AppStore is created before the objects constructed below, so any of them that reads
        // AppStore.getInstance() finds a store.
        AppStore.initialise(getApplicationContext());
        coinDataManager = new CoinDataManager(getApplicationContext());
        portfolioDataSource = new PortfolioDataSource(getApplicationContext());
        // Ensures the portfolio table exists before any code reads the portfolio through
        // getPortfolioDataSource.
        portfolioDataSource.checkCreateTable();
        widgetCoinIconProvider = new WidgetCoinIconProvider(getApplicationContext());
        portfolioBackupProcessor = new PortfolioBackupProcessor();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    public static BitcoinTickerApplication getInstance() {
        return instance;
    }

    public CoinDataManager getCoinDataManager() {
        return coinDataManager;
    }

    public PortfolioDataSource getPortfolioDataSource() {
        return portfolioDataSource;
    }

    public synchronized FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * Created lazily on first request. synchronized keeps concurrent first callers from building
     * two trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public WidgetCoinIconProvider getWidgetCoinIconProvider() {
        return widgetCoinIconProvider;
    }

    public PortfolioBackupProcessor getPortfolioBackupProcessor() {
        return portfolioBackupProcessor;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Changes such as locale or orientation alter the resources the widgets use, so all
        // widgets are redrawn.
        WidgetUtils.updateAllWidgets(getApplicationContext());
    }
}
