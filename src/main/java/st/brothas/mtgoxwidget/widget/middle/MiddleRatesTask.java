/*
 * Renders the 2x1 rate widget once background loading finishes. It picks a lock-screen or
 * home-screen layout and fills it from the fresh ticker data. When the fetch gave none, it uses
 * the previously saved data, or shows an error if there is none. It then pushes the views and
 * schedules the next update. The constructor reads the widget width once, and the text-size
 * overrides scale it by fixed fractions, writing into the RemoteViews that onPostExecute builds.
 */
package st.brothas.mtgoxwidget.widget.middle;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;
import st.brothas.mtgoxwidget.widget.RatesAsyncTask;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.WidgetData;
import st.brothas.mtgoxwidget.widget.WidgetStore;

public class MiddleRatesTask extends RatesAsyncTask {

    /**
     * Base for every text width limit here; it is only set in the constructor, so a resize after
     * this task is created is not seen by it.
     */
    private int minWidgetWidth;
    /**
     * Assigned anew in each onPostExecute; the text-size overrides write into whichever instance
     * is current, so they have a target only after that assignment.
     */
    private RemoteViews views;

    public MiddleRatesTask(Context context, String coinKey, String exchange,
                           String currency, int widgetId,
                           Theme theme, AppWidgetManager manager ) {
        super(context, coinKey, exchange, currency, widgetId, theme, manager);
        // getAppWidgetOptions needs API 16; below that minWidgetWidth stays 0, so every width
        // passed to setOptimalTextSize is 0.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            Bundle appWidgetOptions = manager.getAppWidgetOptions(widgetId);
            // The minimum width option is read, so text is sized for the narrowest the widget may
            // be drawn.
            minWidgetWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPostExecute(WidgetData widgetData) {
        Logger.getInstance().info(getClass(), "onPostExecute");
        MtGoxTickerData data = widgetData.getData();
        // The click intent and texts below use the same view ids whichever of the two layouts is
        // chosen.
        if( isWidgetShownOnLockScreen(widgetManager, widgetId) ) {
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_lock_screen);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.middle_layout);
        }
        views.setOnClickPendingIntent(R.id.appwidget_box, getOpenGraphIntent(WidgetType.TWO_X_ONE));
        views.setTextViewText(R.id.appwidget_service_name, exchange);
        // Read before branching so it can stand in when this fetch returned no data.
        MtGoxTickerData savedData = WidgetStore.getPrevData(context, widgetId, WidgetType.TWO_X_ONE);
        String currencySign = BitcoinTickerApplication.getInstance().getCoinDataManager()
                .getLocalCoinDataProvider().getCurrencyProvider().getSignByKey(currency);
        // Fresh data is shown and then saved, becoming the fallback for a later failed fetch;
        // saved data is only shown, never saved again.
        if (data != null) {
            updateViews(views, data, currencySign, WidgetType.TWO_X_ONE,
                    widgetData.getIcon());
            updateColors(views, data);
            WidgetStore.savePrevData(context, widgetId, data, WidgetType.TWO_X_ONE);
        } else {
            if (savedData != null) {
                updateViews(views, savedData, currencySign,
                        WidgetType.TWO_X_ONE, widgetData.getIcon());
                updateColors(views, savedData);
            } else {
                // Nothing fresh and nothing saved, so the widget shows its error state rather than
                // empty numbers.
                updateViewsWithError(views, theme);
            }
        }
        // A failure pushing the views is logged instead of thrown, so setupNextUpdate below still
        // runs and the widget keeps refreshing.
        try {
            widgetManager.updateAppWidget(widgetId, views);
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
        }
        setupNextUpdate(WidgetType.TWO_X_ONE);
    }

    @Override
    protected void setOptimalLastTextSize(String last) {
        // The last price may take 53% of the minimum width, truncated to int; a width of 300 gives
        // 159.
        setOptimalTextSize(last, views, R.id.appwidget_last,
                context.getResources().getDimension(R.dimen.widget_middle_text_last),
                (int) (minWidgetWidth * 0.53));
    }

    @Override
    protected void setOptimalHighLowTextSize(String text) {
        // Low and high get the same text and 48% of the width each; a width of 300 gives 144
        // apiece.
        setOptimalTextSize(text, views, R.id.appwidget_low,
                context.getResources().getDimension(R.dimen.widget_middle_text_high_low),
                (int) ((minWidgetWidth * 0.48)));
        setOptimalTextSize(text, views, R.id.appwidget_high,
                context.getResources().getDimension(R.dimen.widget_middle_text_high_low),
                (int) (minWidgetWidth * 0.48));
    }
    @Override
    protected void setOptimalExchangeNameAndUpdateTimeTextSize(String serviceName, String updateTime) {
        // Exchange name and update time are each capped at 60% of the width, 180 for a width of
        // 300, but start from different base dimensions.
        setOptimalTextSize(serviceName, views, R.id.appwidget_service_name,
                context.getResources().getDimension(R.dimen.widget_middle_text_high_low),
                (int) (minWidgetWidth * 0.6));
        setOptimalTextSize(updateTime, views, R.id.appwidget_updated,
                context.getResources().getDimension(R.dimen.widget_middle_text_time_provider),
                (int) (minWidgetWidth * 0.6));
    }

    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.TWO_X_ONE;
    }

}
