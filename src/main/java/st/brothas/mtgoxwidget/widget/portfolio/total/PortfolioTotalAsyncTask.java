/*
 * Works out the current value and profit of the whole portfolio for one total widget and draws
 * them. doInBackground nets the buy and sell rows per coin from the portfolio database, then
 * getRates fetches coin prices, scaled to the chosen currency through getPriceForRates, and builds
 * one PortfolioSummary for each held coin. onPostExecute runs on the main thread, sums the
 * summaries and renders a bitmap into the widget. The isError flag links these steps: once either
 * request fails, checkIsError shows the totals last stored in WidgetStore for this widget, and new
 * totals are stored only after a run without errors.
 */
package st.brothas.mtgoxwidget.widget.portfolio.total;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.activity.PortfolioActivity;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.entity.CoinPortfolioItem;
import st.brothas.mtgoxwidget.app.entity.PortfolioSummary;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.widget.WidgetStore;
import st.brothas.mtgoxwidget.widget.portfolio.PortfolioWidgetImageGenerator;
import st.brothas.mtgoxwidget.widget.portfolio.PortfolioWidgetUtils;

public class PortfolioTotalAsyncTask extends AsyncTask<Void, Void, ArrayList<PortfolioSummary>> {

    protected Logger logger = Logger.getInstance();

    /**
     * Set when either API response is null or cannot be read; onPostExecute then shows the last
     * stored totals instead of the fresh result.
     */
    private boolean isError;

    /**
     * Currency key in which API prices already come, so no conversion rate is fetched for it.
     */
    private static final String USD = "usd";

    private Context context;

    /**
     * Column positions in the cursor from getSummaryInfo, in the order quantity, total, buy flag,
     * coin key; they must match that query.
     */
    private final int COLLUMN_QUANTITY = 0;
    private final int COLLUMN_TOTAL = 1;
    private final int COLLUMN_BUY = 2;
    private final int COLLUMN_COIN = 3;

    private AppWidgetManager appWidgetManager;
    private int widgetId;

    private PortfolioDataSource dataSource;
    private String currency;

    public PortfolioTotalAsyncTask(Context context, String currency, AppWidgetManager appWidgetManager, int widgetId) {
        this.dataSource = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
        this.context = context;
        this.currency = currency;
        this.appWidgetManager = appWidgetManager;
        this.widgetId = widgetId;
    }

    @Override
    protected ArrayList<PortfolioSummary> doInBackground(Void... params) {
        logger.info(getClass(), "loadInBackground");

        // A null or empty list makes doInBackground return null, which onPostExecute treats as no
        // results.
        ArrayList<String> idsList = dataSource.getUnionList();

        if (idsList != null && !idsList.isEmpty()) {
            Cursor cursor = dataSource.getSummaryInfo(idsList);

            HashMap<String, CoinPortfolioItem> map = new HashMap<String, CoinPortfolioItem>();

            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    double quantity = cursor.getDouble(COLLUMN_QUANTITY);
                    double total = cursor.getDouble(COLLUMN_TOTAL);
                    // Only a stored 1 counts as a buy; any other value is treated as a sell.
                    boolean buy = cursor.getInt(COLLUMN_BUY) == 1;
                    String coin = cursor.getString(COLLUMN_COIN);

                    CoinPortfolioItem coinPortfolioItem = map.get(coin);

                    // The first row of a coin starts its entry, with a sell stored as a negative
                    // quantity and total: selling 2 for 100 gives -2 and -100.
                    if (coinPortfolioItem == null) {
                        map.put(coin, new CoinPortfolioItem(coin,
                                        buy ? quantity : 0 - quantity,
                                        buy ? total : 0 - total)
                        );
                    } else {
                        double currentQuantity = coinPortfolioItem.getQuantity();
                        double currentTotal = coinPortfolioItem.getTotalSumm();

                        // Later rows add buys and subtract sells; buying 3 for 300 and then
                        // selling 1 for 120 leaves quantity 2 and total 180.
                        if (buy) {
                            quantity += currentQuantity;
                            total += currentTotal;
                        } else {
                            quantity = currentQuantity - quantity;
                            total = currentTotal - total;
                        }
                        coinPortfolioItem.setQuantity(quantity);
                        coinPortfolioItem.setTotalSumm(total);
                    }
                }
            }
            cursor.close();

            // With no rows the map is empty, so getRates returns an empty list unless a request
            // failed, and onPostExecute then shows zeros.
            return getRates(map);
        } else {
            return null;
        }
    }

    /**
     * Builds one summary for each coin that appears both in the API "data" array and in the map;
     * held coins missing from the API get no entry.
     */
    public ArrayList<PortfolioSummary> getRates(HashMap<String, CoinPortfolioItem> coins) {
        logger.info(getClass(), "getRates");
        ArrayList<PortfolioSummary> result = new ArrayList<PortfolioSummary>();
        // API prices are in USD; other currencies are scaled by the rate from getPriceForRates,
        // which falls back to 1 and sets isError when the rate cannot be read.
        double multiplier = 1;
        if (!currency.equals(USD)) {
            multiplier = getPriceForRates(currency);
        }

        // The currency is stored before the price request, so it is kept even if that request
        // fails.
        AppStore.setCurrency(context, currency);

        logger.info(getClass(), "loading rates from url=coins");

        JSONObject object;
        String responseFromAPI =
                Utils.getResponse(
                        "http://api.ticker.example/api_v3/coins");
        try {
            if (responseFromAPI != null) {
                object = new JSONObject(responseFromAPI);
                final JSONArray array = object.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject jsonObject = array.getJSONObject(i);
                    final String coinKey = jsonObject.getString("code");
                    if (coins.containsKey(coinKey)) {
                        // load coin
                        String coinCaption = jsonObject.getString("caption");
                        // Converts the USD price into the chosen currency; a price of 100 with a
                        // multiplier of 0.9 becomes 90.
                        double priceUsd = jsonObject.getDouble("price_usd") * multiplier;
                        double changePersent = jsonObject.getDouble("percent_change_24h");

                        CoinPortfolioItem coinPortfolioItem = coins.get(coinKey);

                        // Current value of the holding, set against the net cost: quantity 2 at
                        // price 150 with cost 180 gives a value of 300 and a difference of 120.
                        double realAmount = coinPortfolioItem.getQuantity() * priceUsd;

                        // The fifth amount is the 24-hour change in money, quantity times price
                        // times percent over 100: 2 * 150 * 4 / 100 = 12.
                        result.add(
                                new PortfolioSummary(coinKey, coinCaption,
                                        coinPortfolioItem.getQuantity(),
                                        realAmount,
                                        coinPortfolioItem.getTotalSumm(),
                                        realAmount - coinPortfolioItem.getTotalSumm(),
                                        coinPortfolioItem.getQuantity() * ((priceUsd * changePersent) / 100),
                                        changePersent)
                        );
                    }
                }
            } else {
                isError = true;
                logger.info(getClass(), "response is null");
            }
        } catch (Exception e) {
            // A JSON failure midway sets isError, so the entries parsed so far are not stored.
            isError = true;
            logger.error(getClass(), "Rates load error", e);
        }
        return result;
    }


    public double getPriceForRates(String currency) {
        logger.info(getClass(), "getPriceForRates");
        // The rate is looked up under the upper-cased key, so "eur" is read as "EUR".
        currency = currency.toUpperCase();
        JSONObject object;
        logger.info(getClass(), "loading rates from url=rates");
        String responseFromAPI =
                Utils.getResponse(
                        "http://api.ticker.example/api_v3/rates");
        if (responseFromAPI != null) {
            try {
                object = new JSONObject(responseFromAPI);
                object = object.getJSONObject("data");
                // A currency missing from "data" throws JSONException, which is caught below and
                // leads to the fallback rate of 1.
                return object.getDouble(currency);
            } catch (JSONException e) {
                isError = true;
                logger.error(this.getClass(), "Rates load error ", e);
            }

        } else {
            isError = true;
            logger.info(getClass(), "response is null");
        }
        // Reached on a null response or a JSON error; both set isError.
        return 1;
    }

    @Override
    protected void onPostExecute(ArrayList<PortfolioSummary> results) {
        super.onPostExecute(results);
        TotalData totalData;
        // Sums value and profit over all coins; each amount is already in the chosen currency.
        if (results != null && !results.isEmpty()) {
            double dollarAmount = 0;
            double totalDifference = 0;
            for (int i = 0; i < results.size(); i++) {
                dollarAmount += results.get(i).getDollarAmount();
                totalDifference += results.get(i).getTotalDifference();
            }

            totalData = checkIsError(dollarAmount, totalDifference);
        } else {
            // Null or empty results pass nulls, so checkIsError shows either the stored totals (on
            // error) or zeros.
            totalData = checkIsError(null, null);
        }

        RemoteViews updateViews = null;
        // totalData is null only when a request failed and nothing has been stored yet for this
        // widget.
        if (totalData == null) {
            updateViews = PortfolioWidgetUtils.INSTANCE.middleNotData(context);
        } else {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.portfolio_total_widget_image);
            String currencySign = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getCurrencyProvider().getSignByKey(currency);
            String total = context.getString(R.string.portfolio_total_lbl);
            // Amounts are shown without a sign; the sign of the difference is shown by the arrow,
            // so -12.5 is displayed as 12.5 with the red arrow.
            String amount = currencySign + Utils.formatPortfolio(Math.abs(totalData.getDollarAmount())) + " " + currency.toUpperCase();
            String changes = currencySign + Utils.formatPortfolio(Math.abs(totalData.getDifference())) + " " + currency.toUpperCase();

            int arrowColor = totalData.getDifference() < 0 ? context.getResources().getColor(R.color.widget_red) : context.getResources().getColor(R.color.widget_green);
            int arrowDrawable = totalData.getDifference() < 0 ? R.drawable.ic_arrow_circle_red : R.drawable.ic_arrow_circle_green;

            PortfolioWidgetImageGenerator portfolioWidgetImageGenerator = new PortfolioWidgetImageGenerator(context);

            Bitmap bitmap = portfolioWidgetImageGenerator.generateWidget(total, amount, changes, arrowColor, arrowDrawable);

            updateViews.setImageViewBitmap(R.id.widgetImage, bitmap);
        }

        // The click intent is set in both branches, so even the no-data view opens the portfolio
        // screen.
        updateViews.setOnClickPendingIntent(R.id.appwidget_box,
                PortfolioActivity.getOpenPortfolioIntent(context, WidgetType.PORTFOLIO_TOTAL_TYPE, widgetId));

        appWidgetManager.updateAppWidget(widgetId, updateViews);
    }

    /**
     * Returns the stored pair after an error (or null if either stored value is missing); without
     * an error, stores and returns non-null totals, or returns zeros without storing anything when
     * the totals are null.
     */
    private TotalData checkIsError(Double dollarAmount, Double totalDifference) {
        if (isError) {
            if (WidgetStore.getCost(context, widgetId, WidgetType.PORTFOLIO_TOTAL_TYPE) != null && WidgetStore.getDifference(context, widgetId, WidgetType.PORTFOLIO_TOTAL_TYPE) != null)
                return new TotalData(
                        WidgetStore.getCost(context, widgetId, WidgetType.PORTFOLIO_TOTAL_TYPE),
                        WidgetStore.getDifference(context, widgetId, WidgetType.PORTFOLIO_TOTAL_TYPE));
            else return null;
        }
        if (dollarAmount != null && totalDifference != null) {
            WidgetStore.setCost(context, widgetId, WidgetType.PORTFOLIO_TOTAL_TYPE, dollarAmount);
            WidgetStore.setDifference(context, widgetId, WidgetType.PORTFOLIO_TOTAL_TYPE, totalDifference);
            return new TotalData(dollarAmount, totalDifference);
        }
        return new TotalData(0.0, 0.0);
    }

    /**
     * Immutable holder for the pair of totals that onPostExecute draws.
     */
    static class TotalData {

        private final Double dollarAmount;

        private final Double difference;

        TotalData(Double dollarAmount, Double difference) {
            this.dollarAmount = dollarAmount;
            this.difference = difference;
        }

        public Double getDollarAmount() {
            return dollarAmount;
        }

        public Double getDifference() {
            return difference;
        }
    }
}
