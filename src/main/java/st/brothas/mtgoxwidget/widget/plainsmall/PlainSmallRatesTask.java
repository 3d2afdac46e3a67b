/*
 * Fetches and renders rates for the small plain widget. The constructor works out a usable width
 * from the host's size options. onPostExecute then builds the RemoteViews, fills them from new
 * data, cached data or an error state, pushes them to the widget manager and schedules the next
 * update. The overridden text-size hooks shrink text to fit a fraction of that width. They use the
 * views field, so they only have views to work on once onPostExecute has created it.
 */
package st.brothas.mtgoxwidget.widget.plainsmall;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;
import st.brothas.mtgoxwidget.widget.RatesAsyncTask;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.WidgetData;
import st.brothas.mtgoxwidget.widget.WidgetStore;

public class PlainSmallRatesTask extends RatesAsyncTask {

    /**
     * Created anew on each onPostExecute and shared with the text-size hooks.
     */
    private RemoteViews views;
    /**
     * Scratch value that each hook overwrites before using it, so nothing carries over between
     * calls.
     */
    private float widthCoefficient;
    /**
     * Width in dp taken from the host's options; it stays 0 below Jelly Bean, so the target width
     * handed to setOptimalTextSize is then 0.
     */
    private int widgetWidth;

    public PlainSmallRatesTask(Context context,
                               String coinKey,
                               String exchange,
                               String currency,
                               int mAppWidgetId,
                               Theme theme,
                               AppWidgetManager widgetManager
    ) {
        super(context, coinKey, exchange, currency, mAppWidgetId, theme, widgetManager);

        // getAppWidgetOptions is only available from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle appWidgetOptions = widgetManager.getAppWidgetOptions(mAppWidgetId);

            int minWidgetWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxWidgetWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int currentOrientation = context.getResources().getConfiguration().orientation;
            // Landscape takes the max width and portrait the min width, e.g. bounds of 110 and 180
            // give 180 in landscape and 110 in portrait.
            if (Configuration.ORIENTATION_LANDSCAPE == currentOrientation) {
                widgetWidth = maxWidgetWidth;
            } else {
                widgetWidth = minWidgetWidth;
            }
        }
    }

    @Override
    protected void onPostExecute(WidgetData widgetData) {
        final MtGoxTickerData newData = widgetData.getData();
        // Lock-screen hosts get a separate layout; both layouts are then filled through the same
        // view ids below.
        if (isWidgetShownOnLockScreen(widgetManager, widgetId)) {
            // on the lock screen
            views = new RemoteViews(
                    context.getPackageName(),
                    R.layout.appwidget_provider_lock_screen
            );
        } else {
            views = new RemoteViews(
                    context.getPackageName(),
                    R.layout.plain_small_widget_layout
            );
        }
        views.setOnClickPendingIntent(R.id.plain_small_box, getOpenGraphIntent(WidgetType.PLAIN_SMALL));
        views.setTextViewText(R.id.appwidget_service_name, exchange);

        // Read up front so it can stand in when the fetch returned nothing.
        final MtGoxTickerData prevData = WidgetStore.getPrevData(context, widgetId, WidgetType.PLAIN_SMALL);

        final String sign = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider()
                .getCurrencyProvider().getSignByKey(currency);

        // Fresh data wins and replaces the cache; otherwise the last saved data is shown again,
        // and only when neither exists does the widget show an error.
        if (newData != null) {
            // new data is available
            updateViews(views, newData, sign, WidgetType.PLAIN_SMALL, widgetData.getIcon());
            WidgetStore.savePrevData(context, widgetId, newData, WidgetType.PLAIN_SMALL);
        } else if (prevData != null) {
            // we have cached data
            updateViews(views, prevData, sign, WidgetType.PLAIN_SMALL, widgetData.getIcon());
        } else {
            // no current data and no cached data
            updateViewsWithError(views, theme);
        }
        // The views are pushed before the next run is scheduled, so each run leaves the widget
        // showing whatever data was available.
        widgetManager.updateAppWidget(widgetId, views);
        setupNextUpdate(WidgetType.PLAIN_SMALL);
    }

    @Override
    protected void setOptimalLastTextSize(String sLast) {
        // The last price may fill 95% of the width, e.g. a 110 dp widget gives a 104.5 dp target.
        widthCoefficient = .95f;
        setOptimalTextSize(
                sLast,
                views,
                R.id.appwidget_last,
                context.getResources().getDimension(R.dimen.widget_middle_text_last),
                widgetWidth * widthCoefficient);
    }

    /**
     * Left empty, so the high/low text is not resized here.
     */
    @Override
    protected void setOptimalHighLowTextSize(String sHigh) {
    }

    @Override
    protected void setOptimalExchangeNameAndUpdateTimeTextSize(String sExchangeName, String updateTime) {
        widthCoefficient = .8f;
        // Names longer than 10 characters get a tighter 70% bound instead of 80%: at 110 dp that
        // is 77 dp rather than 88 dp.
        if (sExchangeName.length() > 10) {
            widthCoefficient = .7f;
        }
        setOptimalTextSize(
                sExchangeName,
                views,
                R.id.appwidget_service_name,
                context.getResources().getDimension(R.dimen.widget_small_text_high_low),
                widgetWidth * widthCoefficient);
    }

    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.PLAIN_SMALL;
    }
}
