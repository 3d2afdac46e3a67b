/*
 * Holds the app-wide fixed values: network endpoints, the refresh period, shared date formats,
 * broadcast extra names, chart type codes and service identifiers. The other classes read these as
 * static fields.
 */
package st.brothas.mtgoxwidget;

import android.appwidget.AppWidgetManager;

import java.text.SimpleDateFormat;

public class Constants {


    public static final String APP_DIR = "BitcoinWidget";
    public static final String TAG = "BitcoinWidget";
    /**
     * The API endpoint uses https; the ws endpoint is plain, changing it to TLS needs matching server support.
     */
    public static final String API_URL = "https://api.ticker-backend.example/api_v3/";
    public static final String WS_URL = "ws://feed.ticker-backend.example:9000";
    public static String WS_REALM = "wamp.pusher";
    /**
     * 1000 ms × 60 = 60000 ms, one minute.
     */
    public static final int PERIOD = 1000 * 60;
    /**
     * The patterns are formatted in the device's default locale and time zone, so day and month
     * names follow the phone's language.
     */
    public static final SimpleDateFormat MIN_SDF = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat WEEK_SDF = new SimpleDateFormat("EE");
    public static final SimpleDateFormat MONTH_SDF = new SimpleDateFormat("dd");
    public static final SimpleDateFormat YEAR_SDF = new SimpleDateFormat("MMM");
    public static final SimpleDateFormat TWO_YEAR_SDF = new SimpleDateFormat("MMM yyyy");
    public static final SimpleDateFormat FIVE_YEAR_SDF = new SimpleDateFormat("yyyy");
    public static final SimpleDateFormat NEWS_SDF = new SimpleDateFormat("MMM dd, yyyy");
    public static final SimpleDateFormat PORTFOLIO_SDF = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat FORECAST_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static String DEFAULT_SOUND_NUMBER = "-1";
    /**
     * Intent extra names placed in update broadcasts. The sender and the receiver must use the
     * same strings, so changing one breaks the pairing.
     */
    public static String WIDGET_ID = "st.brothas.mtgoxwidget.UPDATE_WIDGET#WIDGET_ID";
    public static String WIDGET_TYPE = "st.brothas.mtgoxwidget.UPDATE_WIDGET#WIDGET_TYPE";
    /**
     * The action of the update broadcasts that carry WIDGET_ID and WIDGET_TYPE (WidgetUpdateJob,
     * RatesAsyncTask), which PlainSmallWidgetProvider answers.
     */
    public static final String WIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
    public static final int FIRST_RATE_NUMBER = 50;
    public static final int NEXT_RATE_NUMBER = 150;
    /**
     * Distinct integer codes for the chart kinds. Anything that stores or compares these codes
     * depends on the values staying as they are.
     */
    public static final int LINE_CHART_TYPE = 1;
    public static final int BAR_CHART_TYPE = 2;
    public static final int CANDLE_STICK_CHART_TYPE = 3;
    public static final int ORDER_DEPTH_CHART_TYPE = 4;
    public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String REQUEST_CONSENT_ERROR = "RequestConsentError";


}
