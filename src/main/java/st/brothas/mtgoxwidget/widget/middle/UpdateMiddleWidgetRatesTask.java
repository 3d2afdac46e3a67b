package st.brothas.mtgoxwidget.widget.middle;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.UpdateWidgetRatesTask;
import st.brothas.mtgoxwidget.widget.WidgetData;
import st.brothas.mtgoxwidget.widget.WidgetStore;

/**
 * Builds the 2x1 widget from three generated bitmaps instead of text views.
 */
class UpdateMiddleWidgetRatesTask extends UpdateWidgetRatesTask {

    private final int minWidgetWidth;

    private RemoteViews views;

    public UpdateMiddleWidgetRatesTask(Context context, String coin, String exchange, String currencyCode,
                                       int widgetId, Theme theme, AppWidgetManager widgetManager) {
        super(context, coin, exchange, currencyCode, widgetId, theme, widgetManager);
        // Reads the widget's minimum width in dp from its options; it is not used when the images
        // are drawn.
        minWidgetWidth = widgetManager.getAppWidgetOptions(widgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    }

    @Override
    protected void updateWidget(WidgetData widgetData) {
        Logger.getInstance().info(getClass(), "onPostExecute");

        MtGoxTickerData data = widgetData.getData();
        // The theme is read again from the store rather than taken from the constructor, so a
        // theme change made since this task was created takes effect.
        Theme theme = WidgetStore.getTheme(context, widgetId, getWidgetType());

        // Create custom layout with three images
        views = new RemoteViews(context.getPackageName(), R.layout.middle_widget_image);

        // Setup click handler
        PendingIntent pendingIntent = getOpenGraphIntent(WidgetType.TWO_X_ONE);
        // A new RemoteViews replaces the whole previous state, so the click handler and background
        // must be set on every update.
        views.setOnClickPendingIntent(R.id.appwidget_box, pendingIntent);

        // Set background
        views.setInt(R.id.appwidget_box, "setBackgroundResource", theme.getBgDrawable());

        MtGoxTickerData prevData = WidgetStore.getPrevData(context, widgetId, getWidgetType());
        String sign = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider()
                .getCurrencyProvider().getSignByKey(currency);

        // Fresh data is saved as the fallback for later failed fetches. Stale data is shown but
        // never saved again.
        if (data != null) {
            generateAndSetWidgetImages(data, sign, widgetData.getIcon(), theme);
            WidgetStore.savePrevData(context, widgetId, data, getWidgetType());
        } else if (prevData != null) {
            // No fresh data, fall back to the previously saved data
            generateAndSetWidgetImages(prevData, sign, widgetData.getIcon(), theme);
        } else {
            generateAndSetErrorImages(theme);
        }

        try {
            // Failures while pushing the views are recorded and swallowed, so one failing update
            // does not crash the provider broadcast.
            widgetManager.updateAppWidget(widgetId, views);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Generates and sets the widget images based on data and theme
     * @param data The MtGoxTickerData
     * @param sign Currency symbol
     */
    private void generateAndSetWidgetImages(MtGoxTickerData data, String sign, Bitmap icon, Theme theme) {
        // A null timestamp shows "-" instead of a time.
        String updateTime = data.getTimestamp() != null ? "@" + SDF.format(data.getTimestamp()) : "-";
        String last = sign + round(data.getLast());
        String low = round(data.getLow());
        String high = round(data.getHigh());
        // Data older than 60 minutes is coloured with the decrease colour whatever its change, to
        // mark it as stale.
        int valueIncreaseColor = data.getTimestamp() != null && data.getTimestamp().before(getDateMinutesAgo(DATA_IS_CONSIDERED_OLD_AFTER_MINUTES)) ? theme.getDecreaseColor() :
                getColorFromValueChange(data.getChange24(), theme);
        int highLowTextColor = theme.getHighLowColor();
        int neutralTextColor = getTextColorForTheme(theme);

        // Get widget width for image generation
        int widgetWidth = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.6f); // Default to 60% of screen width

        // Create image generator
        MiddleWidgetImageGenerator imageGenerator = new MiddleWidgetImageGenerator(context);

        // Generate and set high/low image
        Bitmap highLowImage;
        // The light theme never shows high/low, even when the setting is on.
        if (theme != Theme.LIGHT && WidgetStore.getShowHighLow(context, widgetId, WidgetType.TWO_X_ONE)) {
            highLowImage = imageGenerator.generateHighLowImage(low, high, highLowTextColor, widgetWidth, widgetWidth / 8);
        } else {
            // Use empty image for light theme or when high/low is disabled
            highLowImage = imageGenerator.generateEmptyImage(widgetWidth, widgetWidth / 8);
        }
        views.setImageViewBitmap(R.id.highLowImage, highLowImage);

        // Generate and set last price image
        Bitmap lastPriceImage = imageGenerator.generateLastPriceImage(last, icon, valueIncreaseColor, widgetWidth, widgetWidth / 4);
        views.setImageViewBitmap(R.id.lastPriceImage, lastPriceImage);

        // Generate and set exchange image
        boolean showLastUpdateTime = WidgetStore.getShowUpdateTime(context, widgetId, WidgetType.TWO_X_ONE);
        boolean showExchangeName = WidgetStore.getShowExchangeName(context, widgetId, WidgetType.TWO_X_ONE);

        // Generate image with whatever elements are enabled
        Bitmap exchangeImage;
        // When only the update time is on, an empty exchange string is passed, so only the
        // right-hand time is drawn.
        if (showExchangeName || showLastUpdateTime) {
            // Generate the image with any enabled components
            exchangeImage = imageGenerator.generateExchangeImage(
                    showExchangeName ? exchange : "",
                    showLastUpdateTime ? updateTime : null,
                    neutralTextColor,
                    widgetWidth,
                    widgetWidth / 8,
                    showLastUpdateTime);
        } else {
            // Both exchange name and update time are disabled, use empty image
            exchangeImage = imageGenerator.generateEmptyImage(widgetWidth, widgetWidth / 8);
        }

        views.setImageViewBitmap(R.id.exchangeImage, exchangeImage);
    }

    /**
     * Generates error state images when data is not available
     */
    private void generateAndSetErrorImages(Theme theme) {
        // The error state shows the current time, not a data timestamp, because no data exists.
        String updateTime = "@ " + SDF.format(new Date());
        int errorColor = Theme.getColor(theme, WidgetColor.WARNING);
        int highLowTextColor = theme.getHighLowColor();
        int neutralTextColor = getTextColorForTheme(theme);

        // Get widget width for image generation
        int widgetWidth = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.6f); // Default to 60% of screen width

        // Create image generator
        MiddleWidgetImageGenerator imageGenerator = new MiddleWidgetImageGenerator(context);

        // Generate and set high/low image with error values
        Bitmap highLowImage;
        // Always show high/low in error state, unless it's light theme
        if (theme != Theme.LIGHT) {
            highLowImage = imageGenerator.generateHighLowImage("-", "-", highLowTextColor, widgetWidth, widgetWidth / 8);
        } else {
            // Use empty image for light theme
            highLowImage = imageGenerator.generateEmptyImage(widgetWidth, widgetWidth / 8);
        }
        views.setImageViewBitmap(R.id.highLowImage, highLowImage);

        // Generate and set last price image with error message
        Bitmap lastPriceImage = imageGenerator.generateLastPriceImage("N/A", null, errorColor, widgetWidth, widgetWidth / 4);
        views.setImageViewBitmap(R.id.lastPriceImage, lastPriceImage);

        // Generate and set exchange image with fallback updateTime
        Bitmap exchangeImage = imageGenerator.generateExchangeImage(exchange, updateTime, neutralTextColor, widgetWidth, widgetWidth / 8, true);
        views.setImageViewBitmap(R.id.exchangeImage, exchangeImage);
    }

    /**
     * Helper method to determine text color based on theme
     */
    private int getTextColorForTheme(Theme theme) {
        // Return black for white theme, white for other themes
        return theme == Theme.WHITE ? Color.BLACK : Color.WHITE;
    }

    /**
     * A null change and a zero change both show as neutral.
     */
    private int getColorFromValueChange(Double change, Theme theme) {
        if (change == null || change == 0) {
            return Theme.getColor(theme, WidgetColor.START_VALUE);
        } else if (change > 0) {
            return Theme.getColor(theme, WidgetColor.INCREASE);
        } else {
            return Theme.getColor(theme, WidgetColor.DECREASE);
        }
    }

    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.TWO_X_ONE;
    }

    /**
     * Text sizing for this widget is done in MiddleWidgetImageGenerator, so the base class hooks
     * for it do nothing here.
     */
    @Override
    protected void setOptimalHighLowTextSize(String highLow) {
        // No-op - handled by MiddleWidgetImageGenerator
    }

    @Override
    protected void setOptimalExchangeNameAndUpdateTimeTextSize(String exchangeName, String updateTime) {
        // No-op - handled by MiddleWidgetImageGenerator
    }

    @Override
    protected void setOptimalLastTextSize(String last) {
        // No-op - handled by MiddleWidgetImageGenerator
    }
}
