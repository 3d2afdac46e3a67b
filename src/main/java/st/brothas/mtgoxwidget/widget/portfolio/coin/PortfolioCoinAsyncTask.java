/*
 * Builds and pushes one single-coin portfolio widget. doInBackground totals the stored buy and
 * sell rows for the coin, fetches its price converted to the chosen currency, and starts loading
 * the coin icon. onPostExecute then runs on the main thread. If any load failed, it falls back to
 * values saved for this widget id; after a success, it saves the current values for the next
 * failed run. It computes value and gain, renders the bitmap and updates the widget. The isError
 * flag is shared between the two phases. When the icon is not yet cached, a separate thread
 * redraws the widget once the icon arrives.
 */
package st.brothas.mtgoxwidget.widget.portfolio.coin;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.activity.PortfolioActivity;
import st.brothas.mtgoxwidget.app.db.PortfolioDataSource;
import st.brothas.mtgoxwidget.app.entity.CoinPortfolioWidget;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.widget.WidgetCoinIconProvider;
import st.brothas.mtgoxwidget.widget.WidgetStore;
import st.brothas.mtgoxwidget.widget.portfolio.PortfolioCoinWidgetImageGenerator;
import st.brothas.mtgoxwidget.widget.portfolio.PortfolioWidgetUtils;

public class PortfolioCoinAsyncTask extends AsyncTask<Void, Void, CoinPortfolioWidget> {
    private static final String USD = "usd";
    private PortfolioDataSource dataSource;
    protected Logger logger = Logger.getInstance();
    private Context context;
    private String coinKey;
    private String currency;
    private WidgetCoinIconProvider iconProvider;
    /**
     * Column indexes into the cursor returned by getAllItems. Column 4 holds 1 for a buy, and any
     * other value counts as a sell.
     */
    private static final int COLUMN_QUANTITY = 1;
    private static final int COLUMN_PRICE = 2;
    private static final int COLUMN_DATE = 3;
    private static final int COLUMN_BUY = 4;
    private AppWidgetManager appWidgetManager;
    private int widgetId;
    /**
     * Set during doInBackground by any failed rate lookup and read afterwards in onPostExecute to
     * choose stored values over fresh ones.
     */
    private boolean isError;

    public PortfolioCoinAsyncTask(Context context, String coinKey, String currency, AppWidgetManager appWidgetManager, int widgetId) {
        this.dataSource = BitcoinTickerApplication.getInstance().getPortfolioDataSource();
        this.context = context;
        this.coinKey = coinKey;
        this.currency = currency;
        this.appWidgetManager = appWidgetManager;
        this.widgetId = widgetId;
        appWidgetManager.getAppWidgetOptions(widgetId);
    }

    @Override
    protected CoinPortfolioWidget doInBackground(Void... voids) {
        logger.info(this.getClass(),"loadInBackground");

        Cursor cursor = dataSource.getAllItems(coinKey);

        double amountCoins = 0;
        double amountDollars = 0;

        // Creates iconProvider, which onPostExecute later reads with getCachedIcon, so this call
        // must happen before onPostExecute runs.
        getCoinImage(coinKey);
        if(cursor.getCount() != 0 && cursor != null){
            // Buys add their quantity and quantity times price, and sells subtract them. For
            // example, buying 2 at 100 and then selling 0.5 at 150 leaves 1.5 coins and 200 - 75 =
            // 125.
            while (cursor.moveToNext()) {
                double count = cursor.getDouble(COLUMN_QUANTITY);
                double sumDollars = cursor.getDouble(COLUMN_PRICE);
                boolean isBuy = cursor.getInt(COLUMN_BUY) == 1;
                if(isBuy){
                    amountDollars += sumDollars*count;
                    amountCoins += count;
                }else{
                    amountDollars -= sumDollars*count;
                    amountCoins -= count;
                }

            }
        }
        cursor.close();

        // A price of 0 here means the coin was not found or the data could not be read; each of
        // these sets isError.
        final double loadedRates = getRates(coinKey, currency);
        return new CoinPortfolioWidget(coinKey, amountCoins, amountDollars, currency, loadedRates);

    }

    /**
     * Multiplies the coin's USD price by the currency's rate, which stays 1 for usd. For example,
     * a price_usd of 30000 with a rate of 0.9 gives 27000. It returns 0 and sets isError when the
     * response is null, the coin code is absent, or parsing throws.
     */
    public double getRates(String coinKey, String currency) {
        logger.info(this.getClass(), "getRates");
        double priceForRates = 1;
        if (!currency.equals(USD)){
            priceForRates = getPriceForRates(currency);
        }

        logger.info(this.getClass(), "loading rates from url=coins");
        String response = Utils.getResponse("http://api.tickerdata.example/api_v3/coins");

        try {
            if (response != null) {
                // Read response
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject element = jsonArray.getJSONObject(i);
                    String keyFromAll = element.getString("code");
                    if (coinKey.equals(keyFromAll)) {
                        double rate = element.getDouble("price_usd");
                        // Returns at the first element whose code matches coinKey, so later
                        // duplicates are ignored.
                        return rate*priceForRates;
                    }
                }
            } else {
                isError = true;
                logger.info(this.getClass(), "response is null");
            }
        } catch (Exception ex) {
            logger.error(this.getClass(), "Rates load error", ex);
        }
        isError = true;
        return 0;
    }

    /**
     * Looks up the currency's rate under its upper-case code, and falls back to 1, setting isError,
     * when the data cannot be parsed or the response is null.
     */
    public double getPriceForRates(String currency){
        logger.info(this.getClass(), "getPriceForRates");
        currency = currency.toUpperCase();
        logger.info(this.getClass(), "loading rates from url=rates");
        String response = Utils.getResponse("http://api.tickerdata.example/api_v3/rates");
        if (response != null) {
            try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject data = jsonObject.getJSONObject("data");
            return data.getDouble(currency);
            } catch (JSONException e) {
                isError = true;
                logger.error(this.getClass(), "Rates load error ", e);
            }
        }else{
            isError = true;
            logger.info(this.getClass(), "response is null");
        }
        return 1;
    }


    private void getCoinImage (String coinKey){
        iconProvider = new WidgetCoinIconProvider(context);
        iconProvider.getCoinIcon(coinKey, WidgetType.SMALL);
    }


    @Override
    protected void onPostExecute(CoinPortfolioWidget coinPortfolioWidget) {
        super.onPostExecute(coinPortfolioWidget);
        RemoteViews remoteViews = null;
        if(coinPortfolioWidget == null){
            remoteViews = PortfolioWidgetUtils.INSTANCE.middleNotData(context);
        }else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.portfolio_coin_widget_image);
            String sign = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider()
                    .getCurrencyProvider().getSignByKey(currency);


            // After a failed load this swaps in the last values stored for this widget id. It
            // returns null when there are none, which shows the no-data layout.
            CoinPortfolioWidget widget = checkIsError(coinPortfolioWidget);
            if (widget == null) {
                remoteViews = PortfolioWidgetUtils.INSTANCE.middleNotData(context);
            } else {
                // The gain is the current value minus getTotalSumm. For example, 1.5 coins at
                // 27000 is worth 40500, and against a total of 125 the change is 40375. A change
                // of exactly zero counts as a gain, so it is shown in green.
                double actualSum = widget.getQuantity() * widget.getLastPrice();

                double totalSummInCurrency = widget.getTotalSumm();
                double changeInCurrency = actualSum - totalSummInCurrency;

                int color = context.getResources().getColor(R.color.widget_green);
                int changeIconResId = R.drawable.ic_arrow_circle_green;
                if (changeInCurrency < 0) {
                    color = context.getResources().getColor(R.color.widget_red);
                    changeIconResId = R.drawable.ic_arrow_circle_red;
                }

                String coinText = Utils.formatWidgetValue(widget.getQuantity())
                                + " " + widget.getCoinKey().toUpperCase();
                // Both amounts are shown as absolute values. The sign of the change appears only
                // through the red or green colour and the arrow icon.
                String totalSummText = sign + Utils.formatPortfolio(Math.abs(actualSum))
                                + " " + currency.toUpperCase();
                String changeText = sign + Utils.formatPortfolio(Math.abs(changeInCurrency))
                                + " "  + currency.toUpperCase();

                Bitmap coinIcon = iconProvider.getCachedIcon(coinKey, WidgetType.SMALL);

                PortfolioCoinWidgetImageGenerator imageGenerator = new PortfolioCoinWidgetImageGenerator(context);
                Bitmap widgetBitmap = imageGenerator.generateWidget(
                    coinIcon,
                    coinText,
                    totalSummText,
                    changeText,
                    color,
                    changeIconResId
                );
                
                remoteViews.setImageViewBitmap(R.id.widgetImage, widgetBitmap);

                // A missing cached icon means the bitmap above has an empty top slot. The thread
                // gets the formatted texts so it can redraw the same widget with the icon filled
                // in.
                if (coinIcon == null) {
                    new Thread(new ImageLoadRunnable(iconProvider, appWidgetManager, widgetId, coinKey,
                            currency, sign, coinText, totalSummText, changeText, color, changeIconResId)).start();
                }
            }
        }

        remoteViews.setOnClickPendingIntent(R.id.appwidget_box,
                PortfolioActivity.getOpenPortfolioIntent(context, WidgetType.PORTFOLIO_COIN_TYPE, widgetId));
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * With isError set, it replaces quantity, last price and total with the stored values, but
     * only if all three are present. Otherwise it returns null. Without an error, it saves the
     * three current values so a later failed run has something to show.
     */
    private CoinPortfolioWidget checkIsError(CoinPortfolioWidget widget){
        if(isError){
            if ((WidgetStore.getCoinQuantity(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE) != null) &&
                    (WidgetStore.getCoinLastPrice(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE) != null) &&
                        (WidgetStore.getTotalSumm(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE) != null)){
                widget.setQuantity(WidgetStore.getCoinQuantity(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE));
                widget.setLastPrice(WidgetStore.getCoinLastPrice(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE));
                widget.setTotalSumm(WidgetStore.getTotalSumm(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE));
                return widget;

            } else{
                return null;
            }

        }else {
            WidgetStore.setCoinQuantity(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE, widget.getQuantity());
            WidgetStore.setCoinLastPrice(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE, widget.getLastPrice());
            WidgetStore.setTotalSumm(context, widgetId, WidgetType.PORTFOLIO_COIN_TYPE, widget.getTotalSumm());
            return widget;
        }
    }

    /**
     * Sets the given colour first and then overrides all three text views with gray after an
     * error, so the error colour takes priority.
     */
    private void setTheme(RemoteViews remoteViews, int color){
        remoteViews.setTextColor(R.id.coinQuantityTextView, color);
        remoteViews.setTextColor(R.id.dollarAmountTextView, color);
        if (isError){
            remoteViews.setTextColor(R.id.coinQuantityTextView, Color.GRAY);
            remoteViews.setTextColor(R.id.dollarAmountTextView, Color.GRAY);
            remoteViews.setTextColor(R.id.gainLossTextView, Color.GRAY);
        }

    }

    /**
     * An inner class, so it reads the outer task's context. It holds everything needed to repeat
     * the rendering off the main thread without recomputing the texts.
     */
    private class ImageLoadRunnable implements Runnable {
        private WidgetCoinIconProvider iconProvider;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private String coinKey;
        private String currency;
        private String sign;
        private String coinText;
        private String totalSummText;
        private String changeText;
        private int color;
        private int changeIconResId;

        public ImageLoadRunnable(WidgetCoinIconProvider iconProvider, AppWidgetManager appWidgetManager, int widgetId,
                                 String coinKey, String currency, String sign, String coinText, String totalSummText,
                                 String changeText, int color, int changeIconResId) {

            this.iconProvider = iconProvider;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.coinKey = coinKey;
            this.currency = currency;
            this.sign = sign;
            this.coinText = coinText;
            this.totalSummText = totalSummText;
            this.changeText = changeText;
            this.color = color;
            this.changeIconResId = changeIconResId;
        }

        @Override
        public void run() {
            Bitmap coinIcon = iconProvider.getCoinIcon(coinKey, WidgetType.SMALL);
            // If the icon still cannot be loaded, the first image, without the icon, stays in
            // place.
            if (coinIcon == null) {
                Log.d("test", "coin icon null");
                return;
            } else {

                PortfolioCoinWidgetImageGenerator imageGenerator = new PortfolioCoinWidgetImageGenerator(context);
                Bitmap widgetBitmap = imageGenerator.generateWidget(
                    coinIcon,
                    coinText,
                    totalSummText,
                    changeText,
                    color,
                    changeIconResId
                );
                
                // updateAppWidget replaces the whole view set, so the click intent is attached
                // again on this new RemoteViews.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                                                            R.layout.portfolio_coin_widget_image);
                remoteViews.setImageViewBitmap(R.id.widgetImage, widgetBitmap);
                
                remoteViews.setOnClickPendingIntent(R.id.appwidget_box,
                        PortfolioActivity.getOpenPortfolioIntent(context, WidgetType.PORTFOLIO_COIN_TYPE, widgetId));
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }
}
