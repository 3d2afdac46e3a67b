/*
 * Small-widget version of the shared rate task. When the base class passes it fetched data, it
 * builds fresh RemoteViews from the image layout, sets the click intent and themed background, and
 * fills image views with bitmaps from MtGoxWidgetImageGenerator. It then pushes the result to the
 * widget manager. Fresh data is saved as previous data; if no data arrived, the saved previous
 * data is drawn; if neither exists, placeholder images are shown. The helper methods write into
 * the views field, which updateWidget assigns first, so they are only valid after that assignment.
 * The three text-size hooks are empty because sizing happens inside the bitmap renderer.
 */
package st.brothas.mtgoxwidget.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.UpdateWidgetRatesTask;
import st.brothas.mtgoxwidget.widget.WidgetData;
import st.brothas.mtgoxwidget.widget.WidgetStore;

public class UpdateSmallWidgetRatesTask extends UpdateWidgetRatesTask {

    /**
     * Replaced with a new RemoteViews on every updateWidget call, so nothing set on an earlier
     * call carries over.
     */
    private RemoteViews views;

    public UpdateSmallWidgetRatesTask(Context context, String coin, String exchange, String currency, int widgetId, Theme theme, AppWidgetManager widgetManager) {
        super(context, coin, exchange, currency, widgetId, theme, widgetManager);
    }

    @Override
    protected void updateWidget(WidgetData widgetData) {
        MtGoxTickerData tickerData = widgetData.getData();
        // The theme is read again from the store for this widget rather than taken from the
        // constructor argument.
        Theme theme = WidgetStore.getTheme(context, widgetId, WidgetType.SMALL);
        views = new RemoteViews(context.getPackageName(), R.layout.small_widget_image);
        
        PendingIntent pendingIntent = getOpenGraphIntent(WidgetType.SMALL);
        views.setOnClickPendingIntent(R.id.appwidget_box, pendingIntent);
        
        views.setInt(R.id.appwidget_box, "setBackgroundResource", theme.getBgDrawable());

        // Read before the new data is saved below, so it holds the data from the last successful
        // update.
        MtGoxTickerData prevTickerData = WidgetStore.getPrevData(context, widgetId, WidgetType.SMALL);

        String currencySign = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getCurrencyProvider().getSignByKey(this.currency);
        
        // Fresh data takes precedence and replaces the saved copy; older data is only redrawn,
        // never saved again.
        if (tickerData != null) {
            generateAndSetWidgetImages(tickerData, currencySign, widgetData.getIcon(), theme);
            WidgetStore.savePrevData(context, widgetId, tickerData, WidgetType.SMALL);
        } else if(prevTickerData != null) {
            generateAndSetWidgetImages(prevTickerData, currencySign, widgetData.getIcon(), theme);
        } else {
            generateAndSetErrorImages(theme);
        }

        try {
            // Any exception from the push is recorded to Crashlytics and swallowed, so the widget
            // keeps its previous content.
            widgetManager.updateAppWidget(widgetId, views);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void generateAndSetWidgetImages(MtGoxTickerData tickerData, String currencySign, Bitmap icon, Theme theme) {
        // "-" is shown when the data has no timestamp.
        String updateTime = tickerData.getTimestamp() != null ? "@" + SDF.format(tickerData.getTimestamp()) : "-";
        String lastPrice = currencySign + round(tickerData.getLast());
        String low = round(tickerData.getLow());
        String high = round(tickerData.getHigh());

        // Data older than an hour is shown in the decrease color
        int valueColor = tickerData.getTimestamp() != null && tickerData.getTimestamp().before(getDateMinutesAgo(DATA_IS_CONSIDERED_OLD_AFTER_MINUTES))
                ? theme.getDecreaseColor()
                : getColorFromValueChange(tickerData.getChange24(), theme);

        int highLowColor = theme.getHighLowColor();
        int textColor = getTextColorForTheme(theme);

        // The bitmap sizes come from 30% of the screen width. Example: 1080 px gives 324, so high
        // and low are 162x64, last price is 324x81, exchange is 324x162 and update time is 324x54.
        int widgetWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.3f);

        MtGoxWidgetImageGenerator imageGenerator = new MtGoxWidgetImageGenerator(context);

        // The light theme never shows high and low, whatever the stored setting.
        if (theme != Theme.LIGHT && WidgetStore.getShowHighLow(context, widgetId, WidgetType.SMALL)) {
            
            int highLowWidth = widgetWidth / 2;
            int highLowHeight = widgetWidth / 5;
            
            Bitmap lowImage = imageGenerator.generateLowImage(low, highLowColor, highLowWidth, highLowHeight);
            Bitmap highImage = imageGenerator.generateHighImage(high, highLowColor, highLowWidth, highLowHeight);
            
            views.setImageViewBitmap(R.id.lowImage, lowImage);
            views.setImageViewBitmap(R.id.highImage, highImage);
            views.setViewVisibility(R.id.highLowContainer, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.highLowContainer, View.GONE);
        }

        Bitmap lastPriceImage = imageGenerator.generateLastPriceImage(lastPrice, valueColor, widgetWidth, widgetWidth / 4);
        views.setImageViewBitmap(R.id.lastPriceImage, lastPriceImage);

        // Each optional image is set to GONE when its setting is off, so the layout closes up
        // around it.
        if (WidgetStore.getShowExchangeName(context, widgetId, WidgetType.SMALL)) {
            Bitmap exchangeImage = imageGenerator.generateExchangeImage(exchange, icon, textColor, widgetWidth, widgetWidth / 2);
            views.setImageViewBitmap(R.id.exchangeImage, exchangeImage);
            views.setViewVisibility(R.id.exchangeImage, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.exchangeImage, View.GONE);
        }

        if (WidgetStore.getShowUpdateTime(context, widgetId, WidgetType.SMALL)) {
            Bitmap updateTimeImage = imageGenerator.generateUpdateTimeImage(updateTime, textColor, widgetWidth, widgetWidth / 6);
            views.setImageViewBitmap(R.id.updateTimeImage, updateTimeImage);
            views.setViewVisibility(R.id.updateTimeImage, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.updateTimeImage, View.GONE);
        }
    }

    private int getTextColorForTheme(Theme theme) {
        // Only the WHITE theme gets black text; every other theme gets white.
        return theme == Theme.WHITE ? Color.BLACK : Color.WHITE;
    }

    /**
     * Placeholder images for when no data exists. The update time uses the current clock, and the
     * price shows "N/A" in the warning colour. Exchange and update time ignore their show settings
     * and keep the layout's default visibility, and the heights differ from the normal path: last
     * price is width / 2 and exchange is width / 3.
     */
    private void generateAndSetErrorImages(Theme theme) {
        String updateTime = "@ " + SDF.format(new Date());
        int textColor = Theme.getColor(theme, WidgetColor.WARNING);
        int highLowColor = theme.getHighLowColor();
        int mainTextColor = getTextColorForTheme(theme);

        int widgetWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.3f);

        MtGoxWidgetImageGenerator imageGenerator = new MtGoxWidgetImageGenerator(context);
        
        if (theme != Theme.LIGHT) {
            int highLowWidth = widgetWidth / 2;
            int highLowHeight = widgetWidth / 5;
            
            Bitmap lowImage = imageGenerator.generateLowImage("-", highLowColor, highLowWidth, highLowHeight);
            Bitmap highImage = imageGenerator.generateHighImage("-", highLowColor, highLowWidth, highLowHeight);
            
            views.setImageViewBitmap(R.id.lowImage, lowImage);
            views.setImageViewBitmap(R.id.highImage, highImage);
            views.setViewVisibility(R.id.highLowContainer, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.highLowContainer, View.GONE);
        }

        Bitmap lastPriceImage = imageGenerator.generateLastPriceImage("N/A", textColor, widgetWidth, widgetWidth / 2);
        views.setImageViewBitmap(R.id.lastPriceImage, lastPriceImage);

        // A null icon makes the generator draw only the exchange name.
        Bitmap exchangeImage = imageGenerator.generateExchangeImage(exchange, null, mainTextColor, widgetWidth, widgetWidth / 3);
        views.setImageViewBitmap(R.id.exchangeImage, exchangeImage);

        Bitmap updateTimeImage = imageGenerator.generateUpdateTimeImage(updateTime, mainTextColor, widgetWidth, widgetWidth / 6);
        views.setImageViewBitmap(R.id.updateTimeImage, updateTimeImage);
    }

    private int getColorFromValueChange(Double valueChange, Theme theme) {
        // Null or zero uses the start colour; for example, 1.5 uses the increase colour and -0.2
        // the decrease colour.
        if (valueChange == null || valueChange == 0) {
            return Theme.getColor(theme, WidgetColor.START_VALUE);
        }
        return valueChange > 0 ? Theme.getColor(theme, WidgetColor.INCREASE) 
                              : Theme.getColor(theme, WidgetColor.DECREASE);
    }

    /**
     * No-op, because text size is chosen by the image generator when each bitmap is drawn.
     */
    @Override
    protected void setOptimalLastTextSize(String last) {
    }

    @Override
    protected void setOptimalHighLowTextSize(String highLow) {
    }

    @Override
    protected void setOptimalExchangeNameAndUpdateTimeTextSize(String exchangeName, String updateTime) {
    }

    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.SMALL;
    }
}
