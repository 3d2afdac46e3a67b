/*
 * Handles lifecycle broadcasts for the two-by-one widget type. On update, each widget id's stored
 * coin, currency, exchange and theme are read; configured widgets get a rates refresh and then
 * have their next update scheduled, while the rest show a placeholder layout tinted with the
 * theme's service name color. On deletion, each id has its scheduled updates cancelled and its
 * stored settings cleared.
 */
package st.brothas.mtgoxwidget.widget.middle;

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

public class MiddleWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        IdUpdater.getInstance().checkIdSent(context);
        Logger.getInstance().info(getClass(), "onUpdate");

        for (int id : appWidgetIds) {
            String coin = WidgetStore.getCoin(context, id, WidgetType.TWO_X_ONE);
            String currencyCode = WidgetStore.getCurrency(context, id, WidgetType.TWO_X_ONE);
            String exchangeCode = WidgetStore.getExchange(context, id, WidgetType.TWO_X_ONE);
            Theme theme = WidgetStore.getTheme(context, id, WidgetType.TWO_X_ONE);

            // All three values must be non-null; if any one is null, the widget falls to the
            // placeholder even when the others are set.
            if (coin != null && currencyCode != null && exchangeCode != null) {
                // Update rates for existing widget
                new UpdateMiddleWidgetRatesTask(context, coin, exchangeCode, currencyCode, id, theme, appWidgetManager).updateRates();
                // Scheduling happens only in the configured branch, so placeholder widgets get no
                // scheduled refresh from this method.
                WidgetUtils.setupNextUpdate(context, Logger.getInstance(), WidgetType.TWO_X_ONE, id);
            } else {
                // Widget not yet configured
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.middle_replace_me);
                views.setTextColor(R.id.appwidget_info, theme.getServiceNameColor());
                appWidgetManager.updateAppWidget(id, views);
            }

            Logger.getInstance().info(getClass(), "updateWidget: id: " + id + " " + coin + " | " + currencyCode + " | " + exchangeCode);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.getInstance().info(getClass(), "onDeleted");
        for (int id : appWidgetIds) {
            WidgetUtils.cancelUpdatingWidget(context, WidgetType.TWO_X_ONE, id);
            WidgetStore.clean(context, id, WidgetType.TWO_X_ONE);
        }
    }
}
