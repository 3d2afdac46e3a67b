/*
 * Receives widget broadcasts for the small plain widget and starts a rates task for each instance.
 * onUpdate reads each widget's coin, currency, exchange and theme from WidgetStore. An instance
 * missing any of the first three gets a placeholder layout instead of a fetch. onReceive also
 * answers the app's own WIDGET_UPDATE broadcasts, refreshing one widget or all of them. onDeleted
 * cancels scheduled jobs and clears stored settings for removed widgets.
 */
package st.brothas.mtgoxwidget.widget.plainsmall;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.IdUpdater;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.WidgetStore;
import st.brothas.mtgoxwidget.widget.WidgetUpdateJob;

public class PlainSmallWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        IdUpdater.getInstance().checkIdSent(context);
        for (int widgetId : appWidgetIds) {
            final String coinKey = WidgetStore.getCoin(context, widgetId, WidgetType.PLAIN_SMALL);
            final String currency = WidgetStore.getCurrency(context, widgetId, WidgetType.PLAIN_SMALL);
            final String exchange = WidgetStore.getExchange(context, widgetId, WidgetType.PLAIN_SMALL);
            final Theme theme = WidgetStore.getTheme(context, widgetId, WidgetType.PLAIN_SMALL);
            // Theme is not part of this check; only coin, currency and exchange decide between
            // placeholder and fetch.
            if (coinKey == null || currency == null || exchange == null) {
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.plain_small_widget_replace_me);
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            } else {
                final PlainSmallRatesTask ratesTask = new PlainSmallRatesTask(context, coinKey, exchange, currency, widgetId, theme, appWidgetManager);
                // Each widget gets its own task; execute returns at once and the views are set
                // when the task finishes in onPostExecute.
                ratesTask.execute();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget actions, such as APPWIDGET_UPDATE to
        // onUpdate.
        super.onReceive(context, intent);
        final Bundle extras = intent.getExtras();
        // A WIDGET_UPDATE with no type extra, or with type PLAIN_SMALL, is handled here; valueOf
        // needs the type string to be an exact WidgetType constant name.
        if (Constants.WIDGET_UPDATE.equals(intent.getAction()) &&
                (extras == null ||
                        !extras.containsKey(Constants.WIDGET_TYPE) ||
                        WidgetType.PLAIN_SMALL.equals(WidgetType.valueOf(extras.getString(Constants.WIDGET_TYPE))))) {
            AppWidgetManager gm = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), PlainSmallWidgetProvider.class.getName());
            int[] ids;
            // A WIDGET_ID extra narrows the refresh to that single widget; otherwise every
            // instance of this provider is refreshed.
            if (extras != null && extras.containsKey(Constants.WIDGET_ID)) {
                ids = new int[]{intent.getExtras().getInt(Constants.WIDGET_ID)};
            } else {
                ids = gm.getAppWidgetIds(thisAppWidget);
            }
            onUpdate(context, gm, ids);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Job cancellation is guarded to Android N and later, while the stored settings are
            // cleaned on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                WidgetUpdateJob.cancelUpdateJob(context, appWidgetId);
            }
            WidgetStore.clean(context, appWidgetId, WidgetType.PLAIN_SMALL);
        }
    }
}
