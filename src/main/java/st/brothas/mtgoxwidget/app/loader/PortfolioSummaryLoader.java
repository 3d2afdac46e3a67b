/*
 * Builds a per-coin portfolio summary on a background thread. It reads the buy and sell rows for
 * every coin held and folds them into one signed net quantity and net cost per coin. It then
 * fetches current USD prices from a remote coin service and, for any currency other than "usd",
 * scales them by a second rate lookup. The result has one PortfolioSummary per coin found both in
 * the portfolio and in the price feed. It is null when no coins are held or the price response is
 * null.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.entity.CoinPortfolioItem;
import st.brothas.mtgoxwidget.app.entity.PortfolioSummary;
import st.brothas.mtgoxwidget.widget.WidgetCoinIconProvider;

public class PortfolioSummaryLoader extends AbstractLoader<ArrayList<PortfolioSummary>> {

    /**
     * The data source is fetched from the application singleton when the loader is built, so the
     * application instance must already exist.
     */
    private PortfolioDataSource dataSource = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
    /**
     * CURRENCY is the Bundle key for the target currency. USD is compared case-sensitively with
     * equals, so any other spelling triggers a rate lookup.
     */
    private static String CURRENCY = "currency";
    private static String USD = "usd";
    private String currency;
    /**
     * These indices assume getSummaryInfo returns quantity, total, buy flag and coin code in that
     * order; reordering the query's columns silently breaks the reads below.
     */
    private int COLLUMN_QUANTITY = 0;
    private int COLLUMN_TOTAL = 1;
    private int COLLUMN_BUY = 2;
    private int COLLUMN_COIN = 3;
    private Context context;

    public PortfolioSummaryLoader(Context context, Bundle params) {
        super(context);
        currency = params.getString(CURRENCY);
        this.context = context;
    }
    @Override
    public ArrayList<PortfolioSummary> loadInBackground() {
        logger.info(getClass(), "loadInBackground");
        ArrayList<String> coinList = dataSource.getUnionList();
        // The map stays null only on the branch that returns null.
        HashMap<String, CoinPortfolioItem> portfolioItemMap = null;
        if (coinList != null && !coinList.isEmpty()) {
            Cursor cursor =  dataSource.getSummaryInfo(coinList);
            portfolioItemMap = new HashMap<>();
            while(cursor.moveToNext()) {
                double quantity = cursor.getDouble(COLLUMN_QUANTITY);
                double total = cursor.getDouble(COLLUMN_TOTAL);
                int buy = cursor.getInt(COLLUMN_BUY);
                // Any flag value other than PortfolioDataSource.BUY counts as a sell.
                boolean isBuy = buy ==PortfolioDataSource.BUY;
                String coin = cursor.getString(COLLUMN_COIN);
                CoinPortfolioItem item = portfolioItemMap.get(coin);
                if (item == null) {
                    // A coin whose first row is a sell starts negative, so later rows can add and
                    // subtract on one signed total. For example, selling 2 for 100 and then buying
                    // 5 for 300 gives quantity 3 and total 200.
                    if (!isBuy) {
                        quantity=0d - quantity;
                        total=0d - total;

                    }
                    item = new CoinPortfolioItem(coin, quantity, total);
                    portfolioItemMap.put(coin, item);
                }
                else {
                    // Later rows for the same coin adjust the stored item in place, adding buys
                    // and subtracting sells for both quantity and cost.
                    double q = item.getQuantity();
                    double t = item.getTotalSumm();
                    double newQ;
                    double newTotal;
                    if (isBuy) {
                        newQ = q+quantity;
                        newTotal = t + total;
                    } else {
                        newQ = q-quantity;
                        newTotal =  t - total;
                    }
                    item.setQuantity(newQ);
                    item.setTotalSumm(newTotal);
                }
            }
            // The cursor is closed before the network calls, so the database is not held during
            // them.
            cursor.close();

            return getRates(portfolioItemMap);
        }
        return null;
    }

    /**
     * For each coin, the current value is quantity times price. Profit is that value minus the net
     * cost, and the 24h change is the value times the percent over 100. Example: quantity 2, price
     * 500 and net cost 800 give value 1000 and profit 200; a 5% change gives 50.
     */
    public  ArrayList<PortfolioSummary> getRates(HashMap<String, CoinPortfolioItem> portfolioItemMap) {
        logger.info(getClass(), "getRates");
        ArrayList<PortfolioSummary> summaries = new ArrayList<>();
        double multiplier = 1;
        if (!currency.equals(USD)) {
            // getPriceForRates returns 1 when its request or parse fails, so prices then stay in
            // USD.
            multiplier = getPriceForRates(currency);
        }
        String url = "http://api.coinrates.example/api_v3/coins?new=1";
        logger.info(getClass(), "loading rates from url=coins?new=1");
        String response = Utils.getResponse(url);
        if (response != null) {
            try {
                JSONObject jsonResult = new JSONObject(response);

                JSONArray data = jsonResult.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    String key = item.getString("code");
                    // Feed entries for coins not held are skipped. Coins held but absent from the
                    // feed get no summary.
                    if (portfolioItemMap.containsKey(key)) {
                        String currencyName = item.getString("caption");
                        double price = item.getDouble("price_usd") * multiplier;
                        double percentChange24 = item.getDouble("percent_change_24h");
                        CoinPortfolioItem coinItem = portfolioItemMap.get(key);
                        double summaryCurrent = coinItem.getQuantity() * price;
                        // The returned icon is not used here.
                        getCoinImage(key);
                        PortfolioSummary summary = new PortfolioSummary(
                                key, currencyName, coinItem.getQuantity(),
                                summaryCurrent, coinItem.getTotalSumm(), summaryCurrent - coinItem.getTotalSumm(),
                                coinItem.getQuantity() * (price * percentChange24 / 100d), percentChange24
                        );
                        summaries.add(summary);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop, but the summaries built before it are still
                // returned, so a mid-list failure gives a partial list.
                logger.error(getClass(), "Rates load error", e);
            }
            return summaries;
        }
        return null;
    }

    /**
     * Reads the upper-cased currency code from the "data" object of the rates response. It returns
     * 1 when the response is null or the JSON lacks the object or key.
     */
    public double getPriceForRates(String currency) {
        logger.info(getClass(), "getPriceForRates");
        currency = currency.toUpperCase();
        double price = 1;
        String url = "http://api.coinrates.example/api_v3/rates";
        logger.info(getClass(), "loading rates from url=rates");
        String response = Utils.getResponse(url);
        if (response != null) {
            try {
                JSONObject jsonResult = new JSONObject(response);
                JSONObject rates = jsonResult.getJSONObject("data");
                price = rates.getDouble(currency);
            } catch (JSONException e) {
                logger.error(getClass(), "Rates load error ", e);

            }
        }
        return price;
    }

    private void getCoinImage(String key) {
        // A new provider is created on every call.
        WidgetCoinIconProvider provider = new WidgetCoinIconProvider(context);
        provider.getCoinIcon(key, WidgetType.SMALL);
    }
}
