/*
 * Fetches prices, charts, alerts, news, account and wallet data from one HTTP API. Each call fills
 * a fixed URL template with String.format, reads the body through Utils.getResponse and passes it
 * to a new parser made for that call. The parser's result is returned, or for the two registration
 * calls it is wrapped in a RegistrationUserResult. Only the singleton and its logger persist
 * between calls. Values go into the query as given, except the alert sound, purchase receipt and
 * signature, which pass through encodeParam. Most calls log the finished URL before fetching.
 */
package st.brothas.mtgoxwidget.app.network;

import cn.limc.androidcharts.entity.OHLCEntity;

import java.net.URLEncoder;
import java.util.List;

import org.achartengine.model.XYSeries;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.entity.Address;
import st.brothas.mtgoxwidget.app.entity.ChartData;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.entity.CryptoCurrency;
import st.brothas.mtgoxwidget.app.entity.News;
import st.brothas.mtgoxwidget.app.entity.Notification;
import st.brothas.mtgoxwidget.app.entity.RatesInfo;
import st.brothas.mtgoxwidget.app.entity.RegistrationUserResult;
import st.brothas.mtgoxwidget.app.entity.Statistic;
import st.brothas.mtgoxwidget.app.entity.Transaction;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.app.network.adapter.BalanceAddressAdapter;
import st.brothas.mtgoxwidget.app.network.adapter.BooleanParamAdapter;
import st.brothas.mtgoxwidget.app.network.parser.AlertListParser;
import st.brothas.mtgoxwidget.app.network.parser.AllCryptoInfoParser;
import st.brothas.mtgoxwidget.app.network.parser.BalanceResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.BarChartResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.CandleStickResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.CoinIconResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.LineChartResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.NewsResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.OrderDepthResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.RatesInfoResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.ServerStatusResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.StatisticsResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.TickerDataResponseParser;
import st.brothas.mtgoxwidget.app.network.parser.TransactionListResponseParser;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;

public class TickerNetworkClient {
    /**
     * Templates are filled by position, so the order of the %s markers must match the argument
     * order in the method that uses each template. A null argument is written into the URL as the
     * text null.
     */
    private static final String TICKER_DATA_API_URL = "http://api.pricewatch.example/api_v3/ticker/?coin=%s&exchange=%s&currency=%s";
    /**
     * Used by the line chart, bar chart and rates calls alike; only the parser applied to the
     * response differs between them.
     */
    private static final String LINE_BAR_CHART_API_URL = "http://api.pricewatch.example/api_v3/chart/?coin=%s&exchange=%s&currency=%s&term=%s";
    /**
     * The screen slot is filled with the caller's numbersOfEntities value. The client type is
     * fixed to android, as in the other templates that carry it.
     */
    private static final String CANDLE_STICK_API_URL = "http://api.pricewatch.example/api_v3/chart/candleStick/?coin=%s&exchange=%s&currency=%s&term=%s&screen=%s&client_type=android&user=%s";
    /**
     * The term is fixed at 10min here, so only exchange and currency come from the caller.
     */
    private static final String ORDER_DEPTH_API_URL = "http://api.pricewatch.example/api_v3/chart/orderSpread/?exchange=%s&currency=%s&term=10min";
    private static final String ALERT_LIST_API_URL = "http://api.pricewatch.example/api_v3/notify/list/?coin=ALL&user=%s&client_type=android&pushtoken=%s";
    /**
     * This variant carries vibrate, led and sound. The channel variant below drops those three and
     * sends notification_channel instead.
     */
    private static final String ADD_ALERT_API_URL = "http://api.pricewatch.example/api_v3/notify/add/?coin=%s&exchange=%s&currency=%s&condition=%s&amount=%s&persistent=%s&user=%s&pushtoken=%s&client_type=android&type=%s&vibrate=%s&led=%s&sound=%s";
    private static final String ADD_ALERT_WITH_CHANNEL_API_URL = "http://api.pricewatch.example/api_v3/notify/add/?coin=%s&exchange=%s&currency=%s&condition=%s&amount=%s&persistent=%s&user=%s&pushtoken=%s&client_type=android&type=%s&notification_channel=%s";
    /**
     * The notification_id marker comes last in this template but comes before notification_channel
     * in the channel template below, so editAlert passes id in different positions.
     */
    private static final String EDIT_ALERT_API_URL = "http://api.pricewatch.example/api_v3/notify/replace/?coin=%s&exchange=%s&currency=%s&condition=%s&amount=%s&persistent=%s&user=%s&pushtoken=%s&client_type=android&type=%s&vibrate=%s&led=%s&sound=%s&notification_id=%s";
    private static final String EDIT_ALERT_WITH_CHANNEL_API_URL = "http://api.pricewatch.example/api_v3/notify/replace/?coin=%s&exchange=%s&currency=%s&condition=%s&amount=%s&persistent=%s&user=%s&pushtoken=%s&client_type=android&type=%s&notification_id=%s&notification_channel=%s";
    private static final String REMOVE_ALERT_API_URL = "http://api.pricewatch.example/api_v3/notify/delete/?id=%s&user=%s&client_type=android";
    private static final String NEWS_API_URL = "http://api.pricewatch.example/api_v3/news/";
    private static final String ALL_CRYPTO_INFO_API_URL = "http://api.pricewatch.example/api_v3/coins";
    private static final String STATISTIC_API_URL = "http://api.pricewatch.example/api_v3/stat/coin/btc";
    private static final String REGISTER_USER_API_URL = "http://api.pricewatch.example/api_v3/client/update/subscription/?user=%s&client_type=android&pushtoken=%s&receipt=%s&signature=%s";
    private static final String UNREGISTER_USER_API_URL = "http://api.pricewatch.example/api_v3/client/update/subscription/off/?user=%s&client_type=android&pushtoken=%s";
    private static final String UPDATE_USER_API_URL = "http://api.pricewatch.example/api_v3/client/update/?user=%s&client_type=android&pushtoken=%s";
    private static final String GET_ICON_API_URL = "http://api.pricewatch.example/api_v3/icon/?coin=%s&size=%s";
    private static final String BALANCE_API_URL = "http://api.pricewatch.example/api_v3/balance/?address=%s";
    private static final String TRANSACTIONS_API_URL = "http://api.pricewatch.example/api_v3/transactions/?address=%s";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static TickerNetworkClient INSTANCE;

    private Logger logger = Logger.getInstance();

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private TickerNetworkClient() {
    }

    /**
     * Checks the field and creates the instance only while it is still null. Every later call
     * returns that same object.
     */
    public static TickerNetworkClient getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TickerNetworkClient();
        }
        return INSTANCE;
    }

    /**
     * Returns the order-depth series as built by OrderDepthResponseParser from the 10-minute
     * spread endpoint.
     */
    public XYSeries getOrderDepthChartData(String exchange, String currency) {
        String url = String.format(ORDER_DEPTH_API_URL, exchange, currency);
        logger.info(getClass(), "loading OrderDepthChartData. Url = " + url);
        return new OrderDepthResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * The period contributes its term string, and numbersOfEntities fills the screen parameter.
     * The parsed list of OHLC entries is returned as the parser gives it.
     */
    public List<OHLCEntity> getCandleStickChartData(String coin, String exchange, String currency, ChartPeriod period, String numbersOfEntities, String user) {
        String url = String.format(CANDLE_STICK_API_URL, coin, exchange, currency, period.getTerm(), numbersOfEntities, user);
        logger.info(getClass(), "load candle stick data. Url = " + url);
        return new CandleStickResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * Sends the same request as getBarChartData. The parser gets the period as well as the body.
     */
    public ChartData getLineChartData(String coin, String exchange, String currency, ChartPeriod period) {
        String url = String.format(LINE_BAR_CHART_API_URL, coin, exchange, currency, period.getTerm());
        logger.info(getClass(), "load line chart data. Url = " + url);
        return new LineChartResponseParser(period).parserResponse(Utils.getResponse(url));
    }

    /**
     * Same URL as getLineChartData; only BarChartResponseParser, which also receives the period,
     * shapes the result differently.
     */
    public ChartData getBarChartData(String coin, String exchange, String currency, ChartPeriod period) {
        String url = String.format(LINE_BAR_CHART_API_URL, coin, exchange, currency, period.getTerm());
        logger.info(getClass(), "load line chart data. Url = " + url);
        return new BarChartResponseParser(period).parserResponse(Utils.getResponse(url));
    }

    /**
     * Reuses the chart endpoint and lets RatesInfoResponseParser, given the period, derive the
     * rates summary.
     */
    public RatesInfo getRates(String coin, String exchange, String currency, ChartPeriod chartPeriod) {
        String url = String.format(LINE_BAR_CHART_API_URL, coin, exchange, currency, chartPeriod.getTerm());
        logger.info(getClass(), "loading rates from url = " + url);
        return new RatesInfoResponseParser(chartPeriod).parserResponse(Utils.getResponse(url));
    }

    /**
     * Requests alerts for all coins (coin=ALL) for this user and push token. The parser receives
     * the local coin provider together with the body.
     */
    public List<Notification> getAlerts(LocalCoinProvider localCoinProvider, String user, String pushToken) {
        String url = String.format(ALERT_LIST_API_URL, user, pushToken);
        logger.info(getClass(), "load alert list. Url = " + url);
        return new AlertListParser(localCoinProvider).parserResponse(Utils.getResponse(url));
    }

    /**
     * Returns the server status as parsed by ServerStatusResponseParser. The notification channel
     * id decides which template is used.
     */
    public Boolean addAlert(String coin, String exchange, String currency, String condition, String price, String period, String user, String pushToken,
                            String alert, boolean vibrate, boolean led, String sound, String notificationChannelId) {
        BooleanParamAdapter adapter = new BooleanParamAdapter();
        String url;
        // Without a channel id the vibrate, led and sound settings are sent. Only sound is
        // URL-encoded, and the booleans are turned into strings by BooleanParamAdapter.
        if (notificationChannelId == null) {
            String encodedSound = encodeParam(sound);
            url = String.format(ADD_ALERT_API_URL, coin, exchange, currency, condition, price, period, user, pushToken, alert,
                    adapter.getParameterAsString(vibrate), adapter.getParameterAsString(led), encodedSound);
        } else {
            // With a channel id, the vibrate, led and sound arguments are not sent at all.
            url = String.format(ADD_ALERT_WITH_CHANNEL_API_URL, coin, exchange, currency, condition, price, period, user, pushToken,
                    alert, notificationChannelId);
        }
        logger.info(getClass(), "adding new alert. Url = " + url);
        return new ServerStatusResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * Builds the request like addAlert, but against the replace endpoint, with the alert id added.
     */
    public Boolean editAlert(Integer id, String coin, String exchange, String currency, String condition, String price, String period, String user,
                             String pushToken, String alert, boolean vibrate, boolean led, String sound, String notificationChannelId) {
        BooleanParamAdapter adapter = new BooleanParamAdapter();
        String url;
        if (notificationChannelId == null) {
            String encodedSound = encodeParam(sound);
            // id is the thirteenth argument here, matching the notification_id marker at the end
            // of this template.
            url = String.format(EDIT_ALERT_API_URL, coin, exchange, currency, condition, price, period, user, pushToken, alert,
                    adapter.getParameterAsString(vibrate), adapter.getParameterAsString(led), encodedSound, id);
        } else {
            // Here id comes before notificationChannelId, following the marker order of the
            // channel edit template.
            url = String.format(EDIT_ALERT_WITH_CHANNEL_API_URL, coin, exchange, currency, condition, price, period, user, pushToken,
                    alert, id, notificationChannelId);
        }
        logger.info(getClass(), "edit alert. Url = " + url);
        return new ServerStatusResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * Needs only the alert id and user; no push token is sent. A null id is sent as the text null.
     */
    public Boolean removeAlert(Integer id, String user) {
        String url = String.format(REMOVE_ALERT_API_URL, id, user);
        logger.info(getClass(), "remove alert. Url = " + url);
        return new ServerStatusResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * The fixed URL takes no parameters and is logged and fetched as it stands.
     */
    public List<News> getNews() {
        logger.info(getClass(), "load news. Url = " + NEWS_API_URL);
        return new NewsResponseParser().parserResponse(Utils.getResponse(NEWS_API_URL));
    }

    /**
     * Returns whatever list AllCryptoInfoParser builds from the coins endpoint.
     */
    public List<CryptoCurrency> getAllCryptoCurrenciesInfo() {
        logger.info(getClass(), "load all crypto curr info. Url = " + ALL_CRYPTO_INFO_API_URL);
        return new AllCryptoInfoParser().parserResponse(Utils.getResponse(ALL_CRYPTO_INFO_API_URL));
    }

    /**
     * The endpoint path is fixed to btc, so no coin can be chosen here.
     */
    public List<Statistic> getStatisticList() {
        logger.info(getClass(), "load statistics info. Url = " + STATISTIC_API_URL);
        return new StatisticsResponseParser().parserResponse(Utils.getResponse(STATISTIC_API_URL));
    }

    /**
     * Only receipt and signature are URL-encoded before insertion; user and pushToken are inserted
     * as given. Only the outcome is logged, not the URL.
     */
    public RegistrationUserResult registerUser(String user, String pushToken, String receipt, String signature) {
        RegistrationUserResult registrationUserResult;
        String url = String.format(REGISTER_USER_API_URL, user, pushToken, encodeParam(receipt), encodeParam(signature));
        Boolean serverStatus = new ServerStatusResponseParser().parserResponse(Utils.getResponse(url));
        // A null status counts as failure as well as false. Either way the result carries the
        // subscribe mode, with success or error as the status.
        if (serverStatus != null && serverStatus) {
            logger.info(getClass(), "user registered successfully");
            registrationUserResult = new RegistrationUserResult(RegistrationUserResult.REG_SUBSCRIBE_MODE, RegistrationUserResult.RESULT_SUCCESS);
        } else {
            logger.info(getClass(), "user register error");
            registrationUserResult = new RegistrationUserResult(RegistrationUserResult.REG_SUBSCRIBE_MODE, RegistrationUserResult.RESULT_ERROR);
        }
        return registrationUserResult;
    }

    /**
     * Mirrors registerUser for the unsubscribe endpoint, with no receipt or signature. The result
     * is marked with the unsubscribe mode.
     */
    public RegistrationUserResult unregisterUser(String user, String pushToken) {
        RegistrationUserResult registrationUserResult;
        String url = String.format(UNREGISTER_USER_API_URL, user, pushToken);
        logger.info(getClass(), "unreg user. Url = " + url);
        Boolean serverStatus = new ServerStatusResponseParser().parserResponse(Utils.getResponse(url));
        // A null or false server status gives RESULT_ERROR, and only true gives RESULT_SUCCESS.
        if (serverStatus != null && serverStatus) {
            logger.info(getClass(), "user unregged successfully");
            registrationUserResult = new RegistrationUserResult(RegistrationUserResult.REG_UNSUBSCRIBE_MODE, RegistrationUserResult.RESULT_SUCCESS);
        } else {
            logger.info(getClass(), "user unreg error");
            registrationUserResult = new RegistrationUserResult(RegistrationUserResult.REG_UNSUBSCRIBE_MODE, RegistrationUserResult.RESULT_ERROR);
        }
        return registrationUserResult;
    }

    /**
     * The size is turned into text first, so 64 gives size=64. The method returns the string that
     * CoinIconResponseParser extracts from the response.
     */
    public String getIconUrl(String coin, int size) {
        String url = String.format(GET_ICON_API_URL, coin, String.valueOf(size));
        logger.info(getClass(), "get icon for coin. Url = " + url);
        return new CoinIconResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * Unlike most calls here, no log line is written before fetching.
     */
    public MtGoxTickerData getTickerData(String coin, String exchange, String currency) {
        String url = String.format(TICKER_DATA_API_URL, coin, exchange, currency);
        return new TickerDataResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * Returns the parsed server status for the client update request.
     */
    public Boolean updateUser(String user, String pushToken) {
        String url = String.format(UPDATE_USER_API_URL, user, pushToken);
        logger.info(getClass(), "update user. Url = " + url);
        return new ServerStatusResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * BalanceAddressAdapter turns the whole address list into the single address parameter. The
     * parser is then given that same list along with the response body.
     */
    public List<Address> getBalance(List<Address> addresses) {
        String url = String.format(BALANCE_API_URL, new BalanceAddressAdapter().getParameterAsString(addresses));
        logger.info(getClass(), "load balance. Url = " + url);
        return new BalanceResponseParser(addresses).parserResponse(Utils.getResponse(url));
    }

    /**
     * Takes a single address, inserted as given, and returns the parsed transaction list.
     */
    public List<Transaction> getTransactionList(String address) {
        String url = String.format(TRANSACTIONS_API_URL, address);
        logger.info(getClass(), "load transactions. Url = " + url);
        return new TransactionListResponseParser().parserResponse(Utils.getResponse(url));
    }

    /**
     * Applies URLEncoder.encode with the platform's default charset, so spaces become + and
     * reserved characters become %XX escapes.
     */
    private String encodeParam(String param) {
        return URLEncoder.encode(param);
    }

}
