/*
 * Android widget provider for single-coin portfolio widgets. Each update reads the widget's stored
 * coin and the app-wide currency, starts a PortfolioCoinAsyncTask to render the widget, and
 * schedules the next update. Deleting a widget cancels its schedule and clears its stored data.
 */
package st.brothas.mtgoxwidget.widget.portfolio.coin;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.widget.WidgetStore;
import st.brothas.mtgoxwidget.widget.WidgetUtils;

public class PortfolioCoinWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Public and static so that other code can refresh a single widget id.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String coinKey = WidgetStore.getCoin(context, appWidgetId, WidgetType.PORTFOLIO_COIN_TYPE);
        String currency = AppStore.getCurrency(context);
        Logger.getInstance().info(PortfolioCoinWidgetProvider.class.getSimpleName(), "updateWidget: id: " + appWidgetId  + " " + coinKey + " | " + currency);
        // The next update is scheduled only when a coin and a currency exist. Without either one,
        // the widget shows the loading layout in white text and no new update is scheduled.
        if (coinKey != null && currency != null) {
            PortfolioCoinAsyncTask task = new PortfolioCoinAsyncTask(context,  coinKey, currency, appWidgetManager, appWidgetId);
            task.execute();
            WidgetUtils.setupNextUpdate(context, Logger.getInstance(), WidgetType.PORTFOLIO_COIN_TYPE,appWidgetId);

        } else {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.middle_loading);
            remoteViews.setTextColor(R.id.appwidget_info, Color.WHITE);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Cancelling the schedule before cleaning the store stops a pending update from running
        // after the widget's data has been removed.
        for (int appWidgetId : appWidgetIds) {
            WidgetUtils.cancelUpdatingWidget(context, WidgetType.PORTFOLIO_COIN_TYPE, appWidgetId);
            WidgetStore.clean(context, appWidgetId, WidgetType.PORTFOLIO_COIN_TYPE);
        }
    }

}
