/*
 * Triggers widget redraws and schedules their periodic refresh. Redraws are explicit
 * ACTION_APPWIDGET_UPDATE broadcasts to the provider class that getWidgetClassByType picks for a
 * WidgetType, carrying either a single id or every id the AppWidgetManager has for that provider.
 * Refreshes are one-time WorkManager requests for UpdateWidgetWorker, delayed by the interval read
 * from WidgetStore and named by a tag built from type and id. cancelUpdatingWidget uses that same
 * tag to remove them.
 */
package st.brothas.mtgoxwidget.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.widget.middle.MiddleWidgetProvider;
import st.brothas.mtgoxwidget.widget.portfolio.coin.PortfolioCoinWidgetProvider;
import st.brothas.mtgoxwidget.widget.portfolio.total.PortfolioTotalWidgetProvider;
import st.brothas.mtgoxwidget.widget.small.MtGoxWidgetProvider;

public final class WidgetUtils {

    public static void updateWidgetByTypeAndId(Context context, WidgetType type, int widgetId) {

        // Types without their own case fall through to MtGoxWidgetProvider.
        Class classToUpdate = getWidgetClassByType(type);

        Intent intent = new Intent(context, classToUpdate);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Only this id goes into EXTRA_APPWIDGET_IDS, so the provider is asked to redraw just one
        // instance.
        int[] appWidgetIds = new int[]{ widgetId };

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    public static void updateWidgetsByType(Context context, WidgetType type) {

        Class classToUpdate = getWidgetClassByType(type);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, classToUpdate);
        // All ids currently bound to this provider; the array can be empty when none is placed.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);

        Intent intent = new Intent(context, classToUpdate);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    public static void updateAllWidgets(Context context) {

        // Types that hit the default branch share MtGoxWidgetProvider with SMALL, so this call
        // already reaches every widget of that provider.
        WidgetUtils.updateWidgetsByType(context, WidgetType.SMALL);

        WidgetUtils.updateWidgetsByType(context, WidgetType.TWO_X_ONE);

        WidgetUtils.updateWidgetsByType(context, WidgetType.PORTFOLIO_COIN_TYPE);

        WidgetUtils.updateWidgetsByType(context, WidgetType.PORTFOLIO_TOTAL_TYPE);
    }

    public static void setupNextUpdate(Context context, Logger logger, WidgetType widgetType, int widgetId) {
        RefreshInterval refreshInterval = WidgetStore.getRefreshInterval(context, widgetId, widgetType);

        logger.info(WidgetUtils.class,"setupNextUpdate widgetType = " + widgetType.name() + " widgetId = " + widgetId
                + " refreshInterval=" + refreshInterval.name());

        String workerTag = getWorkerTag(widgetType, widgetId);

        // The input data carries the widget id and the type's enum name under the Constants keys.
        Data.Builder builder = new Data.Builder();
        builder.putInt(Constants.WIDGET_ID, widgetId);
        builder.putString(Constants.WIDGET_TYPE, widgetType.name());

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(UpdateWidgetWorker.class)
                        .setInitialDelay(refreshInterval.getIntervalInMillis(), TimeUnit.MILLISECONDS)
                        .setInputData(builder.build())
                        .addTag(workerTag)
                        .build();

        // Using REPLACE with the tag as the unique name keeps at most one pending request per
        // widget: scheduling again drops the earlier request and restarts the delay.
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork(workerTag, ExistingWorkPolicy.REPLACE, workRequest);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Computed only for the log line; SimpleDateFormat formats the Long as epoch milliseconds.
        Long nextUpdate = System.currentTimeMillis() + refreshInterval.getIntervalInMillis();
        Logger.getInstance().info(WidgetUtils.class, "Next update widget (alarm) "
                + widgetType.name() + " in " + sdf.format(nextUpdate));
    }

    public static void cancelUpdatingWidget(Context context, WidgetType widgetType, int widgetId) {
        // Uses the same tag that setupNextUpdate attaches, so this cancels that widget's pending
        // request.
        String workerTag = getWorkerTag(widgetType, widgetId);
        WorkManager
                .getInstance(context)
                .cancelAllWorkByTag(workerTag);
    }

    private static String getWorkerTag(WidgetType widgetType, int widgetId) {
        // For example, widget 7 of type SMALL gets the tag "SMALL_7", which is also used as the
        // unique work name.
        return widgetType.name() + "_" + widgetId;
    }

    private static Class getWidgetClassByType(WidgetType type) {
        switch (type) {
            case TWO_X_ONE:
                return MiddleWidgetProvider.class;
            case PORTFOLIO_COIN_TYPE:
                return PortfolioCoinWidgetProvider.class;
            case PORTFOLIO_TOTAL_TYPE:
                return PortfolioTotalWidgetProvider.class;
            default: return MtGoxWidgetProvider.class;
        }
    }


}
