/*
 * App widget provider for the portfolio total widget. On each update it starts a
 * PortfolioTotalAsyncTask for every widget id in the stored currency and schedules that widget's
 * next update; with no stored currency it shows a loading layout instead. On deletion it cancels
 * each widget's scheduled updates and clears its stored values.
 */
package st.brothas.mtgoxwidget.widget.portfolio.total;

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

public class PortfolioTotalWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, widgetManager, appWidgetId);
        }
    }

    /**
     * Public and static, so one widget can be refreshed without a provider instance.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String currency = AppStore.getCurrency(context);

        Logger.getInstance().info("PortfolioTotalWidgetProvider", "updateWidget: id: " + appWidgetId + " " + currency);

        // With no stored currency no task runs and no next update is scheduled, so the loading
        // view stays until something else triggers an update.
        if (currency != null) {

            new PortfolioTotalAsyncTask(context, currency, appWidgetManager, appWidgetId).execute();
            // Scheduled at once, while the task is still running in the background.
            WidgetUtils.setupNextUpdate(context, Logger.getInstance(), WidgetType.PORTFOLIO_TOTAL_TYPE, appWidgetId);
        } else {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.middle_loading);
            updateViews.setTextColor(R.id.appwidget_info, Color.WHITE);
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            // Cancelling first stops a pending update, and clean then drops the stored cost and
            // difference, so a reused id does not show old totals.
            WidgetUtils.cancelUpdatingWidget(context, WidgetType.PORTFOLIO_TOTAL_TYPE, appWidgetId);
            WidgetStore.clean(context, appWidgetId, WidgetType.PORTFOLIO_TOTAL_TYPE);
        }
    }

}
