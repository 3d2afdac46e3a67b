/*
 * Handles update and delete broadcasts for the small widget type. On each update it reads the
 * stored coin, currency, exchange and theme for every widget id. If any of the first three is
 * missing it shows a placeholder layout; otherwise it runs a rate update and schedules the next
 * one. On deletion it stops scheduled updates and removes stored settings.
 */
package st.brothas.mtgoxwidget.widget.small;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import st.brothas.mtgoxwidget.IdUpdater;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.WidgetStore;
import st.brothas.mtgoxwidget.widget.WidgetUtils;

public class MtGoxWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Called once per update batch, before any widget in it is handled.
        IdUpdater.getInstance().checkIdSent(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            String coin = WidgetStore.getCoin(context, appWidgetId, WidgetType.SMALL);
            String currency = WidgetStore.getCurrency(context, appWidgetId, WidgetType.SMALL);
            String exchange = WidgetStore.getExchange(context, appWidgetId, WidgetType.SMALL);
            Theme theme = WidgetStore.getTheme(context, appWidgetId, WidgetType.SMALL);

            // Theme is not part of this check; only the coin, currency and exchange selections
            // decide between the placeholder and a real update.
            if (coin == null || currency == null || exchange == null) {
                RemoteViews noCurrenciesSelectedView = new RemoteViews(context.getPackageName(), R.layout.appwidget_replace_me);
                appWidgetManager.updateAppWidget(appWidgetId, noCurrenciesSelectedView);
            } else {
                UpdateSmallWidgetRatesTask updateTask = new UpdateSmallWidgetRatesTask(
                        context, coin, exchange, currency, appWidgetId, theme, appWidgetManager);
                // The next update is scheduled only in this branch, so a widget showing the
                // placeholder gets no scheduled refresh from here.
                updateTask.updateRates();
                WidgetUtils.setupNextUpdate(context, Logger.getInstance(), WidgetType.SMALL, appWidgetId);
            }
            // Logs every id, including unconfigured ones, whose missing values print as null.
            Logger.getInstance().info(getClass(), "updateWidget: id: " + appWidgetId + " " + coin + " | " + currency + " | " + exchange);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Scheduled updates are cancelled before the stored settings are removed for each
            // deleted id.
            WidgetUtils.cancelUpdatingWidget(context, WidgetType.SMALL, appWidgetId);
            WidgetStore.clean(context, appWidgetId, WidgetType.SMALL);
        }
    }

}
