/*
 * Drives each home-screen widget kind end to end under Robolectric, with legacy graphics and
 * TextCanvas as the Canvas shadow, so every text a widget bitmap draws lands in TextCanvas.drawn
 * with its colour. The ticker and portfolio tests place a widget, open its settings activity, and
 * hand picks to that screen's view model through configure. They then wait for the widget's stored
 * data or drawn text and check four things: drawn text against TickerNetworkClient data, the
 * activity a tap starts, and the WorkManager work enqueued under the type name and widget id. The
 * plain small widget instead goes through preference fragments and is checked against
 * JobScheduler. Because drawn is one static map, a test clears it before the step whose texts it
 * waits on.
 */
package st.brothas.mtgoxwidget.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.activity.GraphActivity;
import st.brothas.mtgoxwidget.app.activity.PortfolioActivity;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;
import st.brothas.mtgoxwidget.widget.middle.MiddlePreferencesActivity;
import st.brothas.mtgoxwidget.widget.UpdateWidgetRatesTask.WidgetColor;
import st.brothas.mtgoxwidget.widget.middle.MiddleWidgetProvider;
import st.brothas.mtgoxwidget.widget.plainsmall.PlainSmallPreferenceActivity;
import st.brothas.mtgoxwidget.widget.plainsmall.PlainSmallRatesTask;
import st.brothas.mtgoxwidget.widget.plainsmall.PlainSmallWidgetProvider;
import st.brothas.mtgoxwidget.widget.portfolio.coin.PortfolioCoinPreferencesActivity;
import st.brothas.mtgoxwidget.widget.portfolio.coin.PortfolioCoinSettingsFragment;
import st.brothas.mtgoxwidget.widget.portfolio.coin.PortfolioCoinWidgetProvider;
import st.brothas.mtgoxwidget.widget.portfolio.total.PortfolioTotalPreferencesActivity;
import st.brothas.mtgoxwidget.widget.portfolio.total.PortfolioTotalSettingsFragment;
import st.brothas.mtgoxwidget.widget.portfolio.total.PortfolioTotalWidgetProvider;
import st.brothas.mtgoxwidget.widget.settings.ActivePicker;
import st.brothas.mtgoxwidget.widget.settings.main.SettingsIntent;
import st.brothas.mtgoxwidget.widget.settings.main.SettingsViewModel;
import st.brothas.mtgoxwidget.widget.settings.portfoliocoin.PortfolioCoinIntent;
import st.brothas.mtgoxwidget.widget.settings.portfoliocoin.PortfolioCoinViewModel;
import st.brothas.mtgoxwidget.widget.settings.portfoliototal.PortfolioTotalIntent;
import st.brothas.mtgoxwidget.widget.settings.portfoliototal.PortfolioTotalViewModel;
import st.brothas.mtgoxwidget.widget.small.MtGoxPreferencesActivity;
import st.brothas.mtgoxwidget.widget.small.MtGoxWidgetProvider;
import st.brothas.mtgoxwidget.widget.small.UpdateSmallWidgetRatesTask;

/**
 * Each widget as a user sets it up: placed on the home screen, configured for two choices on its
 * settings screen, then updated from the replacement server, tapped and rescheduled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = TextCanvas.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its Robolectric shadow holds the rendered view for each widget id, which tap and plainSmall
     * search for clickable boxes and text.
     */
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void start() throws Exception {
        // Runs before every test, so each starts from a fresh TestHost server and provider setup.
        TestHost.server();
        TestHost.createProviders();
        // drawn is static and outlives a test, so without this clear a wait could pass on text a
        // previous test drew.
        TextCanvas.drawn.clear();
    }

    @Test
    public void smallTicker() throws Exception {
        // ticker clears drawn before configuring, so btc must be asserted before eth is placed;
        // otherwise btc's texts would already be gone.
        int btc = ticker(MtGoxWidgetProvider.class, MtGoxPreferencesActivity.class, "btc", "Bitstamp", "eur", RefreshInterval.ONE_HOUR);
        assertShowsTicker(btc, WidgetType.SMALL, "btc", "Bitstamp", "eur", "€");
        int eth = ticker(MtGoxWidgetProvider.class, MtGoxPreferencesActivity.class, "eth", "Kraken", "usd", RefreshInterval.FIVE_MIN);
        assertShowsTicker(eth, WidgetType.SMALL, "eth", "Kraken", "usd", "$");

        // tap clicks the box in the view Robolectric holds for btc and returns the intent of the
        // activity that click started.
        assertOpensChart(tap(btc, R.id.appwidget_box), "btc", "Bitstamp", "eur");
        // Each widget keeps its own interval: btc must be queued at one hour and eth at five
        // minutes, not at the last one saved.
        assertScheduled(WidgetType.SMALL, btc, RefreshInterval.ONE_HOUR);
        assertScheduled(WidgetType.SMALL, eth, RefreshInterval.FIVE_MIN);
    }

    @Test
    public void middleTicker() throws Exception {
        int ltc = ticker(MiddleWidgetProvider.class, MiddlePreferencesActivity.class, "ltc", "Gemini", "usd", RefreshInterval.TEN_MIN);
        assertShowsTicker(ltc, WidgetType.TWO_X_ONE, "ltc", "Gemini", "usd", "$");
        int btc = ticker(MiddleWidgetProvider.class, MiddlePreferencesActivity.class, "btc", "Kraken", "gbp", RefreshInterval.DAY);
        // The gbp pair must draw its last price with the pound sign.
        assertShowsTicker(btc, WidgetType.TWO_X_ONE, "btc", "Kraken", "gbp", "£");

        // Tapping the second 2x1 widget must open the chart for its own pair, not the first
        // widget's.
        assertOpensChart(tap(btc, R.id.appwidget_box), "btc", "Kraken", "gbp");
        assertScheduled(WidgetType.TWO_X_ONE, ltc, RefreshInterval.TEN_MIN);
    }

    @Test
    public void plainSmallTicker() throws Exception {
        // plainSmall makes its own display assertions. It never picks an exchange, which is why
        // the chart below expects Kraken.
        int eth = plainSmall("eth", "usd", "$");
        int btc = plainSmall("btc", "eur", "€");
        assertOpensChart(tap(btc, R.id.plain_small_box), "btc", "Kraken", "eur");
        // Plain small widgets are scheduled through JobScheduler, with the widget id as the job
        // id. No interval is picked here, yet both jobs must carry THIRTY_MIN's latency.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(RefreshInterval.THIRTY_MIN.getIntervalInMillis(), jobs.getPendingJob(eth).getMinLatencyMillis());
        assertEquals(RefreshInterval.THIRTY_MIN.getIntervalInMillis(), jobs.getPendingJob(btc).getMinLatencyMillis());
        // The update the job's alarm broadcasts reaches the widget it names.
        WidgetStore.savePrevData(app, eth, null, WidgetType.PLAIN_SMALL);
        // The stored data was nulled first, so the wait below can only pass once this broadcast,
        // carrying the widget id and type, makes the widget store new ticker data.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(Constants.WIDGET_ID, eth).putExtra(Constants.WIDGET_TYPE, WidgetType.PLAIN_SMALL.name()));
        TestHost.waitUntil(() -> WidgetStore.getPrevData(app, eth, WidgetType.PLAIN_SMALL) != null);
    }

    @Test
    public void portfolioCoin() throws Exception {
        PortfolioDataSource portfolio = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
        // Holdings: 2 btc, and eth bought 10 then sold 4, so 6 eth are expected.
        portfolio.createPortfolio("btc", 2, 20000, System.currentTimeMillis(), PortfolioDataSource.BUY);
        portfolio.createPortfolio("eth", 10, 1000, System.currentTimeMillis(), PortfolioDataSource.BUY);
        portfolio.createPortfolio("eth", 4, 1000, System.currentTimeMillis(), PortfolioDataSource.SELL);
        // Each row is the coin code, the quantity text the widget must draw, and the quantity used
        // to work out the worth.
        for (String[] coin : new String[][]{{"btc", "2.0000 BTC", "2"}, {"eth", "6.0000 ETH", "6"}}) {
            int id = HomeScreen.place(PortfolioCoinWidgetProvider.class);
            configure(PortfolioCoinPreferencesActivity.class, id, PortfolioCoinViewModel.class,
                    m -> !m.getState().getValue().isLoading(), m -> {
                        m.processIntent(PortfolioCoinIntent.OpenCoinPicker.INSTANCE);
                        m.processIntent(new PortfolioCoinIntent.CoinPicked(coin[0]));
                        m.processIntent(PortfolioCoinIntent.DismissPicker.INSTANCE);
                        m.processIntent(PortfolioCoinIntent.Save.INSTANCE);
                    });
            // For example, 2 btc at a USD price of 30000 gives 60000. The drawn amount must be
            // within 1% of that, as shows allows.
            double worth = Double.parseDouble(coin[2]) * usdPrice(coin[0]);
            TestHost.waitUntil(() -> TextCanvas.drawn.containsKey(coin[1]) && shows(worth, " USD"));
            // The tap must open PortfolioActivity with this widget's type and id.
            assertOpensPortfolio(tap(id, R.id.appwidget_box), WidgetType.PORTFOLIO_COIN_TYPE, id);
            assertScheduled(WidgetType.PORTFOLIO_COIN_TYPE, id, RefreshInterval.THIRTY_MIN);
        }
    }

    @Test
    public void portfolioTotal() throws Exception {
        PortfolioDataSource portfolio = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
        portfolio.createPortfolio("btc", 1, 20000, System.currentTimeMillis(), PortfolioDataSource.BUY);
        portfolio.createPortfolio("ltc", 20, 50, System.currentTimeMillis(), PortfolioDataSource.BUY);
        // Expected USD total: one btc plus 20 ltc at the prices the coin list reports.
        double usd = usdPrice("btc") + 20 * usdPrice("ltc");
        // The portfolio screen's currency choice, in which the total widget counts.
        for (Object[] choice : new Object[][]{{"usd", 1.0, RefreshInterval.ONE_HOUR}, {"eur", 0.92, RefreshInterval.DAY}}) {
            // The currency is set before the widget is placed, so the widget draws its total in
            // that currency.
            AppStore.setCurrency(app, (String) choice[0]);
            int id = HomeScreen.place(PortfolioTotalWidgetProvider.class);
            // Cleared after placing, so "Total" drawn by the first iteration's widget cannot
            // satisfy the second iteration's wait.
            TextCanvas.drawn.clear();
            configure(PortfolioTotalPreferencesActivity.class, id, PortfolioTotalViewModel.class,
                    m -> !m.getState().getValue().isLoading(), m -> {
                        m.processIntent(PortfolioTotalIntent.OpenIntervalPicker.INSTANCE);
                        m.processIntent(new PortfolioTotalIntent.IntervalPicked((RefreshInterval) choice[2]));
                        m.processIntent(PortfolioTotalIntent.Save.INSTANCE);
                    });
            // For eur the USD total is scaled by 0.92 and the drawn text must end in " EUR". The
            // amount must be within 1% of that product.
            TestHost.waitUntil(() -> TextCanvas.drawn.containsKey("Total")
                    && shows(usd * (double) choice[1], " " + ((String) choice[0]).toUpperCase()));
            assertOpensPortfolio(tap(id, R.id.appwidget_box), WidgetType.PORTFOLIO_TOTAL_TYPE, id);
            assertScheduled(WidgetType.PORTFOLIO_TOTAL_TYPE, id, (RefreshInterval) choice[2]);
        }
    }

    /** Ticker data without a time is coloured by its change, as it shows "-" for the time. */
    @Test
    public void tickerWithoutTimeIsColouredByItsChange() {
        int id = HomeScreen.place(MtGoxWidgetProvider.class);
        // No timestamp is set; only last and a positive 24h change.
        MtGoxTickerData data = new MtGoxTickerData();
        data.setLast(41000.5);
        data.setChange24(2.5);
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.appwidget_provider);
        // Both tasks write colour actions into the same RemoteViews. apply replays those actions
        // in order on a fresh inflation, so the colour read is the one left after both.
        new UpdateSmallWidgetRatesTask(app, "btc", "Kraken", "eur", id, Theme.BLACK, manager).updateColors(views, data);
        new PlainSmallRatesTask(app, "btc", "Kraken", "eur", id, Theme.BLACK, manager).updateColors(views, data);
        TextView last = views.apply(app, null).findViewById(R.id.appwidget_last);
        // A change of +2.5 must give the INCREASE colour of the black theme.
        assertEquals(Theme.getColor(Theme.BLACK, WidgetColor.INCREASE), last.getCurrentTextColor());
    }

    /** A coin the price list leaves out keeps the widget's last values instead of a zero price. */
    @Test
    public void portfolioCoinMissingFromThePricesKeepsItsLastValues() {
        // The purchase is at 10; the stored last price is 15, so keeping 15 proves no new price
        // was written.
        BitcoinTickerApplication.getInstance().getPortfolioDataSource()
                .createPortfolio("xyz", 2, 10, System.currentTimeMillis(), PortfolioDataSource.BUY);
        int id = HomeScreen.place(PortfolioCoinWidgetProvider.class);
        WidgetStore.setCoin(app, id, "xyz", WidgetType.PORTFOLIO_COIN_TYPE);
        WidgetStore.setCoinQuantity(app, id, WidgetType.PORTFOLIO_COIN_TYPE, 2.0);
        WidgetStore.setCoinLastPrice(app, id, WidgetType.PORTFOLIO_COIN_TYPE, 15.0);
        WidgetStore.setTotalSumm(app, id, WidgetType.PORTFOLIO_COIN_TYPE, 20.0);
        PortfolioCoinWidgetProvider.updateWidget(app, manager, id);
        // The drawn quantity text shows the update ran through to drawing before the stored price
        // is checked.
        TestHost.waitUntil(() -> TextCanvas.drawn.containsKey("2.0000 XYZ"));
        assertEquals(15.0, WidgetStore.getCoinLastPrice(app, id, WidgetType.PORTFOLIO_COIN_TYPE), 0);
    }

    /** The update job broadcasts once and is done; removing the widget cancels its broadcast. */
    @Test
    public void updateJobBroadcastsOnceUntilTheWidgetIsRemoved() {
        int id = HomeScreen.place(PlainSmallWidgetProvider.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putInt(Constants.WIDGET_ID, id);
        extras.putString(Constants.WIDGET_TYPE, WidgetType.PLAIN_SMALL.name());
        // setupService creates the job service through its lifecycle, so onStartJob runs as the
        // system would call it.
        WidgetUpdateJob job = Robolectric.setupService(WidgetUpdateJob.class);
        // The parameters carry the widget id as job id and the id and type as extras. A false
        // return from onStartJob tells JobScheduler no work is still running.
        assertFalse(job.onStartJob(new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null)));
        // The alarm the job sets to broadcast the update must have a zero repeat interval, meaning
        // it fires once.
        assertEquals(0, updateAlarms().get(0).getIntervalMs());
        // Deleting the widget must cancel that pending broadcast, leaving no update alarm.
        new PlainSmallWidgetProvider().onDeleted(app, new int[]{id});
        assertTrue(updateAlarms().isEmpty());
    }

    /** The ticker settings save the black theme they show, with its checkboxes, when it is left as it is. */
    @Test
    public void tickerSettingsSaveTheThemeTheyShow() {
        int id = HomeScreen.place(PlainSmallWidgetProvider.class);
        ActivityController<PlainSmallPreferenceActivity> screen = settingsScreen(id);
        // The settings fragment is swapped into the host activity's container, replacing whatever
        // the activity showed.
        SettingsFragment settings = show(screen, SettingsFragment.newInstance(id, WidgetType.PLAIN_SMALL));
        // The currency preference, keyed by CURRENCY plus the widget id, exists only once the
        // fragment has loaded its data.
        TestHost.waitUntil(() -> settings.findPreference(SettingsFragment.CURRENCY + id) != null);
        // Saves through the menu without touching the theme, so what is stored is what the screen
        // showed by default.
        shadowOf(screen.get()).clickMenuItem(R.id.widget_add);
        assertEquals(Theme.BLACK, WidgetStore.getTheme(app, id, WidgetType.PLAIN_SMALL));
        assertTrue(WidgetStore.getShowHighLow(app, id, WidgetType.PLAIN_SMALL));
    }

    /** The portfolio widgets' settings keep the picked interval, and the coin list its coins, when the screen stops and starts again. */
    @Test
    public void portfolioSettingsKeepTheirPicksOverARestart() {
        BitcoinTickerApplication.getInstance().getPortfolioDataSource()
                .createPortfolio("btc", 1, 20000, System.currentTimeMillis(), PortfolioDataSource.BUY);
        for (WidgetType type : new WidgetType[]{WidgetType.PORTFOLIO_COIN_TYPE, WidgetType.PORTFOLIO_TOTAL_TYPE}) {
            // Both portfolio types share the one host activity; only the fragment and provider
            // differ.
            boolean coin = type == WidgetType.PORTFOLIO_COIN_TYPE;
            int id = HomeScreen.place(coin ? PortfolioCoinWidgetProvider.class : PortfolioTotalWidgetProvider.class);
            ActivityController<PlainSmallPreferenceActivity> screen = settingsScreen(id);
            PreferenceFragmentCompat settings = show(screen, coin ? PortfolioCoinSettingsFragment.newInstance(id, type)
                    : PortfolioTotalSettingsFragment.newInstance(id, type));
            // Both types are looked up with the total fragment's REFRESH_INTERVAL key plus the
            // widget id.
            String interval = PortfolioTotalSettingsFragment.REFRESH_INTERVAL + id;
            TestHost.waitUntil(() -> settings.findPreference(interval) != null);
            pick(settings.findPreference(interval), RefreshInterval.ONE_HOUR.name());
            // A full pause, stop, restart, start and resume cycle: the picks must survive it, not
            // only a single pause.
            screen.pause().stop().restart().start().resume();
            // Lets work started by the restart finish before the preferences are read again.
            TestHost.settle(200);
            ListPreference coins = settings.findPreference(PortfolioCoinSettingsFragment.COIN + id);
            // Only the coin type has a coin list. For the total type the short-circuit skips
            // coins, which may be null there.
            assertTrue(!coin || coins.getEntries() != null);
            shadowOf(screen.get()).clickMenuItem(R.id.widget_add);
            // The hour picked before the restart must be what gets saved.
            assertEquals(RefreshInterval.ONE_HOUR, WidgetStore.getRefreshInterval(app, id, type));
        }
    }

    /** A widget settings screen, on which a test shows the settings fragment it checks. */
    private ActivityController<PlainSmallPreferenceActivity> settingsScreen(int id) {
        // setup runs the activity through create, start and resume, with the widget id it
        // configures.
        return Robolectric.buildActivity(PlainSmallPreferenceActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
    }

    private static <F extends PreferenceFragmentCompat> F show(ActivityController<PlainSmallPreferenceActivity> screen, F settings) {
        // commitNow attaches the fragment at once, so callers can wait on its preferences right
        // after.
        screen.get().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settings).commitNow();
        return settings;
    }

    /** The alarms set to broadcast a widget update. */
    private List<ShadowAlarmManager.ScheduledAlarm> updateAlarms() {
        // Keeps only alarms with a PendingIntent whose intent is a widget update broadcast. Alarms
        // set with a listener have no operation and are skipped.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null
                        && AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .collect(Collectors.toList());
    }

    /** Places a ticker widget, then picks its pair, the black theme and an interval and saves. */
    private int ticker(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> settings,
                       String coin, String exchange, String currency, RefreshInterval interval) {
        int id = HomeScreen.place(provider);
        TextCanvas.drawn.clear();
        // configure waits for the first load before any pick is made.
        configure(settings, id, SettingsViewModel.class, m -> !m.getState().getValue().isLoading(), m -> {
            BooleanSupplier loaded = () -> !m.getState().getValue().isLoading();
            m.processIntent(new SettingsIntent.OpenPicker(ActivePicker.COIN));
            m.processIntent(new SettingsIntent.CoinPicked(coin));
            // Picking a coin and then an exchange each start a reload. The next picker is opened
            // only after loading ends, so its choices fit the earlier pick.
            TestHost.waitUntil(loaded);
            m.processIntent(new SettingsIntent.OpenPicker(ActivePicker.EXCHANGE));
            m.processIntent(new SettingsIntent.ExchangePicked(exchange));
            TestHost.waitUntil(loaded);
            m.processIntent(new SettingsIntent.OpenPicker(ActivePicker.CURRENCY));
            m.processIntent(new SettingsIntent.CurrencyPicked(currency));
            m.processIntent(new SettingsIntent.OpenPicker(ActivePicker.INTERVAL));
            m.processIntent(new SettingsIntent.IntervalPicked(interval));
            m.processIntent(new SettingsIntent.OpenPicker(ActivePicker.THEME));
            m.processIntent(new SettingsIntent.ThemePicked(Theme.BLACK));
            m.processIntent(SettingsIntent.Save.INSTANCE);
        });
        // Only MiddleWidgetProvider stores under TWO_X_ONE; any other provider passed here is
        // treated as SMALL.
        WidgetType type = provider == MiddleWidgetProvider.class ? WidgetType.TWO_X_ONE : WidgetType.SMALL;
        // Stored previous data appears only after the saved widget has fetched and drawn its
        // ticker.
        TestHost.waitUntil(() -> WidgetStore.getPrevData(app, id, type) != null);
        return id;
    }

    /** Places a plain small widget and picks its coin and currency on the preference screen. */
    private int plainSmall(String coin, String currency, String sign) {
        int id = HomeScreen.place(PlainSmallWidgetProvider.class);
        Activity screen = open(PlainSmallPreferenceActivity.class, id);
        SettingsRootFragment settings = (SettingsRootFragment) ((FragmentActivity) screen)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The root fragment may first show another preference screen; picks are made once its own
        // root screen is shown.
        TestHost.waitUntil(() -> settings.getPreferenceScreen() == settings.root);
        pick(settings.coinListPref, coin);
        // The currency list depends on the coin, so it is picked only after the coin value is set
        // and a currency key exists.
        TestHost.waitUntil(() -> coin.equals(settings.coinListPref.getValue()) && settings.currencyKey != null);
        pick(settings.currencyListPref, currency);
        shadowOf(screen).clickMenuItem(R.id.widget_add);
        // The add menu must finish the screen with RESULT_OK, which the widget host treats as a
        // completed setup.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        TestHost.waitUntil(() -> WidgetStore.getPrevData(app, id, WidgetType.PLAIN_SMALL) != null);
        MtGoxTickerData shown = WidgetStore.getPrevData(app, id, WidgetType.PLAIN_SMALL);
        // The exchange is always Kraken here, and the stored last price must be within 1% of what
        // the client returns for that pair.
        assertNear(TickerNetworkClient.getInstance().getTickerData(coin, "Kraken", currency).getLast(), shown.getLast());
        TextView last = shadowOf(manager).getViewFor(id).findViewById(R.id.appwidget_last);
        // The widget's last-price view must read the currency sign followed by the formatted
        // value, for example "$" plus the formatted last.
        assertEquals(sign + Utils.formatWidgetValue(shown.getLast()), last.getText().toString());
        return id;
    }

    /** A list preference's choice as its dialog makes it. */
    private static void pick(ListPreference preference, String value) {
        // As the dialog does, the value is stored only when the change listener accepts it, so
        // listener-driven side effects run as in real use.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    private Activity open(Class<? extends Activity> settings, int id) {
        return Robolectric.buildActivity(settings, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /** Opens the widget's settings screen, makes the user's picks on its model and waits for it to close. */
    private <M extends ViewModel> void configure(Class<? extends Activity> settings, int id, Class<M> type,
                                                 Predicate<M> loaded, Consumer<M> picks) {
        Activity screen = open(settings, id);
        // ViewModelProvider scoped to the activity returns the instance the screen itself uses, so
        // picks made here reach the screen.
        M model = new ViewModelProvider((ComponentActivity) screen).get(type);
        TestHost.waitUntil(() -> loaded.test(model));
        picks.accept(model);
        // Saving finishes the screen; the result is read only after that.
        TestHost.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private Intent tap(int id, int box) {
        // getNextStartedActivity removes the intent it returns, so each tap's intent is read once.
        shadowOf(manager).getViewFor(id).findViewById(box).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertShowsTicker(int id, WidgetType type, String coin, String exchange, String currency, String sign) {
        MtGoxTickerData shown = WidgetStore.getPrevData(app, id, type);
        MtGoxTickerData server = TickerNetworkClient.getInstance().getTickerData(coin, exchange, currency);
        // Stored last price must match the client's current value within 1%.
        assertNear(server.getLast(), shown.getLast());
        // Only the last price carries the currency sign; high, low and the exchange name are drawn
        // as plain text.
        assertTrue(TextCanvas.drawn.containsKey(sign + Utils.formatWidgetValue(shown.getLast())));
        assertTrue(TextCanvas.drawn.containsKey(Utils.formatWidgetValue(shown.getHigh())));
        assertTrue(TextCanvas.drawn.containsKey(Utils.formatWidgetValue(shown.getLow())));
        assertTrue(TextCanvas.drawn.containsKey(exchange));
    }

    /** Whether an amount in the currency within a percent of the expected one was drawn. */
    private static boolean shows(double expected, String unit) {
        // Strips everything but digits and dots before parsing, so "1,234.5 USD" reads as 1234.5.
        // A match needs a difference strictly under 1% of expected.
        return TextCanvas.drawn.keySet().stream().anyMatch(text -> text.endsWith(unit)
                && Math.abs(Double.parseDouble(text.replaceAll("[^0-9.]", "")) - expected) < expected / 100);
    }

    private static void assertNear(double expected, double actual) {
        // Tolerance is 1% of expected: 41000 allows a difference of up to 410.
        assertEquals(expected, actual, expected / 100);
    }

    private static double usdPrice(String coin) throws Exception {
        // Reads the coin list the widgets price from and returns the price_usd of the entry whose
        // code matches.
        JSONArray coins = new JSONObject(Utils.getResponse("http://api.tickerdata.example/api_v3/coins")).getJSONArray("data");
        for (int i = 0; i < coins.length(); i++) {
            if (coins.getJSONObject(i).getString("code").equals(coin)) {
                return coins.getJSONObject(i).getDouble("price_usd");
            }
        }
        // A coin absent from the list fails the test, with the coin code as the message.
        throw new AssertionError(coin);
    }

    private static void assertOpensChart(Intent intent, String coin, String exchange, String currency) {
        assertEquals(GraphActivity.class.getName(), intent.getComponent().getClassName());
        // The chart activity receives the pair as the "coin", "exchange" and "currency" extras.
        assertEquals(coin, intent.getStringExtra("coin"));
        assertEquals(exchange, intent.getStringExtra("exchange"));
        assertEquals(currency, intent.getStringExtra("currency"));
    }

    private static void assertOpensPortfolio(Intent intent, WidgetType type, int id) {
        assertEquals(PortfolioActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type.name(), intent.getStringExtra("widget_type"));
        // The default of -1 makes a missing widget id fail the check.
        assertEquals(id, intent.getIntExtra("widget_id", -1));
    }

    private void assertScheduled(WidgetType type, int id, RefreshInterval interval) throws Exception {
        // Unique work is named by type and id, for example "SMALL_7". Only the first entry is
        // checked.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(type.name() + "_" + id).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // The work's initial delay must equal the chosen refresh interval.
        assertEquals(interval.getIntervalInMillis(), work.get(0).getInitialDelayMillis());
    }
}
