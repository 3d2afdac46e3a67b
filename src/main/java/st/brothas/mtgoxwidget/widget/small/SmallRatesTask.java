/*
 * Renders the small rate widget after background loading. It chooses the lock-screen layout, or on
 * the home screen a plain layout under the light theme and the default layout otherwise. It fills
 * that layout from fresh ticker data, from saved previous data, or with an error state, then
 * pushes it and schedules the next update. The constructor fixes the widget width by orientation.
 * The text-size overrides multiply that width by factors that depend on theme and text length,
 * writing into the RemoteViews built in onPostExecute.
 */
package st.brothas.mtgoxwidget.widget.small;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;
import st.brothas.mtgoxwidget.widget.RatesAsyncTask;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.WidgetData;
import st.brothas.mtgoxwidget.widget.WidgetStore;

public class SmallRatesTask extends RatesAsyncTask {

    /**
     * Width behind all text limits: the host's maximum width in landscape, its minimum in
     * portrait; it stays 0 below API 16, making every limit 0.
     */
    private int widgetWidth;
    private RemoteViews views;
    /**
     * Scratch factor shared by the three text-size methods; each assigns it before use, so no
     * value carries over between them.
     */
    private float widthCoefficient;
    /**
     * Only ever set to 0.8, for the update-time line.
     */
    private float widthExtraCoefficient;

    public SmallRatesTask(Context context, String coinKey, String exchange,
                          String currency, int widgetId,
                          Theme theme, AppWidgetManager manager) {
        super(context, coinKey, exchange, currency, widgetId, theme, manager);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            Bundle appWidgetOptions = manager.getAppWidgetOptions(widgetId);
            int minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            if( Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation ) {
                widgetWidth = maxWidth;
            } else {
                widgetWidth = minWidth;
            }
        }
    }

    @SuppressLint("NewApi")
	@Override
	protected void onPostExecute(WidgetData widgetData) {
        MtGoxTickerData data = widgetData.getData();
        if( isWidgetShownOnLockScreen(widgetManager, widgetId) ) {
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_lock_screen);
        } else {
            // The light theme uses the plain layout, whose clickable container has a different id
            // than the default layout's.
            if( WidgetStore.getTheme(context, widgetId, WidgetType.SMALL).equals(Theme.LIGHT) ) {
                views = new RemoteViews(context.getPackageName(), R.layout.plain_small_widget_layout);
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
            }
        }
        // The theme is tested again so the click intent goes to plain_small_box under the light
        // theme and to appwidget_box otherwise.
        if( WidgetStore.getTheme(context, widgetId, WidgetType.SMALL).equals(Theme.LIGHT) ) {
            views.setOnClickPendingIntent(R.id.plain_small_box, getOpenGraphIntent(WidgetType.SMALL));
        } else {
            views.setOnClickPendingIntent(R.id.appwidget_box, getOpenGraphIntent(WidgetType.SMALL));
        }
        views.setTextViewText(R.id.appwidget_service_name, exchange);
        // Loaded up front so it can fill the widget when this fetch brought no data.
        MtGoxTickerData prevData = WidgetStore.getPrevData(context, widgetId, WidgetType.SMALL);
        String currencySign = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider()
                .getCurrencyProvider().getSignByKey(currency);
		// Only fresh data is saved as the new previous data; the fallback copy is shown without
		// saving it again.
		if (data != null) {
			updateViews(views, data, currencySign, WidgetType.SMALL, widgetData.getIcon());
            updateColors(views, data);
            WidgetStore.savePrevData(context, widgetId, data, WidgetType.SMALL);
		} else {
            if( prevData != null ) {
                updateViews(views, prevData, currencySign, WidgetType.SMALL, widgetData.getIcon());
                updateColors(views, prevData);
            } else {
                updateViewsWithError(views, theme);
            }
		}
        // Logging instead of throwing keeps setupNextUpdate running even when the views cannot be
        // pushed.
        try {
            widgetManager.updateAppWidget(widgetId, views);
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
        }
        setupNextUpdate(WidgetType.SMALL);
	}

    @Override
    protected void setOptimalLastTextSize(String last) {
        if( WidgetStore.getTheme(context, widgetId, WidgetType.SMALL).equals(Theme.LIGHT) ) {
            // The light layout leaves less room for the last price; at width 200 the limit is 160,
            // versus 170 for other themes.
            widthCoefficient = 0.80f;
        } else {
            widthCoefficient = 0.85f;
        }
        setOptimalTextSize(last, views, R.id.appwidget_last,
                context.getResources().getDimension(R.dimen.widget_small_text_last),
                widgetWidth * widthCoefficient);
    }

    @Override
    protected void setOptimalHighLowTextSize(String text) {
        // Longer high/low text gets a smaller share. At width 200, a 6-character value such as
        // 123.45 gets 120, and an 8-character one such as 1234.567 gets 100.
        widthCoefficient = 0.6f;
        if( text.length() > 6 )
            widthCoefficient = 0.5f;
        setOptimalTextSize(text, views, R.id.appwidget_low,
                context.getResources().getDimension(R.dimen.widget_small_text_high_low),
                widgetWidth * widthCoefficient);
        setOptimalTextSize(text, views, R.id.appwidget_high,
                context.getResources().getDimension(R.dimen.widget_small_text_high_low),
                widgetWidth * widthCoefficient);
    }
    @Override
    protected void setOptimalExchangeNameAndUpdateTimeTextSize(String serviceName, String updateTime) {
        // The service name gets 75% under the light theme and 85% otherwise, and the update time
        // always gets 80%. At width 200 that is 150 or 170 for the name and 160 for the time.
        if( WidgetStore.getTheme(context, widgetId, WidgetType.SMALL).equals(Theme.LIGHT) ) {
            widthCoefficient = 0.75f;
        } else {
            widthCoefficient = 0.85f;
        }
        widthExtraCoefficient = 0.8f;
        setOptimalTextSize(serviceName, views, R.id.appwidget_service_name,
                context.getResources().getDimension(R.dimen.widget_small_text_high_low),
                widgetWidth * widthCoefficient);
        setOptimalTextSize(updateTime, views, R.id.appwidget_updated,
                context.getResources().getDimension(R.dimen.widget_small_text_time_provider),
                widgetWidth * widthExtraCoefficient);
    }

    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.SMALL;
    }
}
