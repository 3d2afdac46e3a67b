/*
 * Fetches ticker data and a coin icon off the main thread, then offers helpers that subclasses use
 * to fill a widget's RemoteViews: text, visibility, colors, fitted text sizes and a tap intent
 * that opens the graph screen. doInBackground gets the data for coinKey, exchange and currency and
 * wraps it with the icon in a WidgetData. Subclasses supply the widget type and the three
 * text-size hooks that updateViews calls. setupNextUpdate books the next refresh for the same
 * widget id: through WidgetUpdateJob on Android 7.0 and later, and through a one-shot alarm before
 * that.
 */
package st.brothas.mtgoxwidget.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.activity.GraphActivity;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;
import st.brothas.mtgoxwidget.widget.UpdateWidgetRatesTask.WidgetColor;

public abstract class RatesAsyncTask extends AsyncTask<Void, Void, WidgetData> {

    protected static final int DATA_IS_CONSIDERED_OLD_AFTER_MINUTES = 60;

    /**
     * Prints the day-of-week abbreviation and 24-hour time; in English, a Monday at 14:05 gives
     * "Mon 14:05". It is shared by the update-time label and the error label.
     */
    protected static final SimpleDateFormat SDF = new SimpleDateFormat("E HH:mm");

    protected Context context;
    protected String coinKey;
    protected int widgetId;
    protected String exchange;
    protected String currency;
    protected Theme theme;
    protected AppWidgetManager widgetManager;

    public RatesAsyncTask(Context context,
                          String coinKey,
                          String exchange,
                          String currency,
                          int widgetId,
                          Theme theme,
                          AppWidgetManager widgetManager) {
        super();
        this.context = context;
        this.coinKey = coinKey;
        this.exchange = exchange;
        this.currency = currency;
        this.widgetId = widgetId;
        this.theme = theme;
        this.widgetManager = widgetManager;
    }

    /**
     * Reads the host category from the widget's options. Below Android 4.2 there are no options,
     * so category stays -1 and the result is false. Only a keyguard host gives true.
     */
    protected static boolean isWidgetShownOnLockScreen(AppWidgetManager appWidgetManager, int widgetId) {
        int category = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
        }

        return category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

    /**
     * Subtracts the minutes, converted to milliseconds, from now; for 60 this is 3,600,000 ms, one
     * hour back.
     */
    protected static Date getDateMinutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - 1000 * 60 * minutes);
    }

    /**
     * Null and zero both give an empty string, so a zero price shows as blank rather than as a
     * formatted 0.
     */
    protected static String round(Double value) {
        String result = "";

        if (value != null && value != 0) {
            result = Utils.formatWidgetValue(value);
        }

        return result;
    }

    /**
     * Puts the widget type's wait layout in place at once, with the theme's background and text
     * color, before any data is fetched.
     */
    public static void updateWidgetWithWaitMessage(final Context context, final AppWidgetManager appWidgetManager, final int widgetId,
                                                   final Theme theme, final WidgetType widgetType) {
        RemoteViews views = new RemoteViews(context.getPackageName(), widgetType.getWaitLayoutId());
        views.setTextColor(R.id.appwidget_info, theme.getServiceNameColor());
        views.setInt(R.id.appwidget_box, "setBackgroundResource", theme.getBgDrawable());
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Divides by the display density; at density 2.0, 48 px gives 24 dp. pxFromDp below multiplies
     * instead.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Picks the last-price color from the 24-hour change. Null or 0 gives the start color, above 0
     * gives the increase color, and below 0 gives the decrease color.
     */
    private static int getColorFromValueChange(Double change, Theme theme) {
        int color;

        if (change == null || change == 0) {
            color = Theme.getColor(theme, WidgetColor.START_VALUE);
        } else if (change > 0) {
            color = Theme.getColor(theme, WidgetColor.INCREASE);
        } else {
            color = Theme.getColor(theme, WidgetColor.DECREASE);
        }
        return color;
    }

    /**
     * Fills the views for a failed fetch. It shows N/A in the warning color, and the update label
     * shows the current time rather than a data timestamp.
     */
    protected static void updateViewsWithError(RemoteViews views, Theme theme) {
        views.setInt(R.id.appwidget_box, "setBackgroundResource", theme.getBgDrawable());
        views.setTextViewText(R.id.appwidget_last, "N/A");
        views.setTextColor(R.id.appwidget_last, Theme.getColor(theme, WidgetColor.WARNING));
        views.setTextViewText(R.id.appwidget_updated, "@ " + SDF.format(new Date()));
        views.setTextColor(R.id.appwidget_updated, Theme.getColor(theme, WidgetColor.NORMAL));

        views.setTextColor(R.id.appwidget_service_name, theme.getServiceNameColor());
    }

    @Override
    protected WidgetData doInBackground(Void... dummy) {
        MtGoxTickerData mgtData = TickerNetworkClient.getInstance().getTickerData(coinKey, exchange, currency);
        Bitmap coinIcon = BitcoinTickerApplication.getInstance().getWidgetCoinIconProvider().getCoinIcon(coinKey, getWidgetType());
        return new WidgetData(mgtData, coinIcon);
    }

    protected PendingIntent getOpenGraphIntent(final WidgetType type) {
        Intent intent = new Intent(context, GraphActivity.class);
        // intent is replaced by the one built from the component, so every extra must be added
        // after this line.
        intent = Utils.makeRestartActivityTask(intent.getComponent());
        intent.putExtra("widget_id", widgetId);
        intent.putExtra("coin", coinKey);
        intent.putExtra("exchange", exchange);
        // The currency is lower-cased before it is passed on.
        intent.putExtra("currency", currency.toLowerCase());
        intent.putExtra("widget_type", type.name());
        // The dummy action makes the intent distinct. widgetId is used as the request code, so
        // each widget gets its own PendingIntent, and FLAG_UPDATE_CURRENT (with FLAG_IMMUTABLE, which
        // Android 12 and later require) refreshes its extras.
        intent.setAction("dummyAction");
        return PendingIntent.getActivity(context, widgetId, intent, Utils.getPendingIntentFlags());
    }

    protected void setupNextUpdate(final WidgetType type) {
        Logger.getInstance().info(getClass(), "setupNextUpdate");
        // The interval is read per widget id and type, so each widget can refresh at its own rate.
        RefreshInterval refreshInterval = WidgetStore.getRefreshInterval(context, widgetId, type);
        Logger.getInstance().info(getClass(), context.getResources().getString(refreshInterval.getDisplayResId()));
        // A daily interval books nothing here, neither a job nor an alarm.
        if (RefreshInterval.DAY.equals(refreshInterval)) return;

        // From Android 7.0 a job keyed by the widget id is booked. WidgetUpdateJob leaves things
        // as they are if a job with that id is already pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.getInstance().info(getClass(), "Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");
            PersistableBundle extras = new PersistableBundle();
            extras.putInt(Constants.WIDGET_ID, this.widgetId);
            extras.putString(Constants.WIDGET_TYPE, type.name());
            WidgetUpdateJob.setupNextUpdateJob(context, extras, widgetId, refreshInterval.getIntervalInMillis());
        } else {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(Constants.WIDGET_ID, this.widgetId);
            intent.putExtra(Constants.WIDGET_TYPE, type.name());
            // Before 7.0 a single RTC_WAKEUP alarm fires once after the interval. The widget id is
            // its request code, so each widget has its own alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + refreshInterval.getIntervalInMillis(), pendingIntent);
            SimpleDateFormat sdfFull = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Logger.getInstance().info(getClass(), "Next update widget (alarm) " + type.getIconSuffix() + " in "
                    + sdfFull.format(System.currentTimeMillis() + refreshInterval.getIntervalInMillis()));
        }
    }


    /**
     * Texts are formatted first, then written to the views, then visibility is set from the
     * widget's stored settings. The size hooks run only for parts that are shown.
     */
    protected void updateViews(final RemoteViews views, final MtGoxTickerData mgtData, final String currencySymbol, final WidgetType type, Bitmap coinIcon) {
        // Prepare data
        boolean showExchange = true, showUpdateTime = true;
        String update = "-";
        if (mgtData.getTimestamp() != null) {
            // Without a timestamp the update label stays "-".
            update = '@' + SDF.format(mgtData.getTimestamp());
        }
        String last = round(mgtData.getLast());
        String low = round(mgtData.getLow());
        String high = round(mgtData.getHigh());

        // Set data
        views.setTextViewText(R.id.appwidget_last, currencySymbol + last);
        // The hook measures the currency symbol and the price together.
        setOptimalLastTextSize(currencySymbol + last);
        views.setTextViewText(R.id.appwidget_high, high);
        views.setTextViewText(R.id.appwidget_low, low);
        views.setTextViewText(R.id.appwidget_updated, update);

        if (coinIcon != null) {
            views.setImageViewBitmap(R.id.appwidget_logo, coinIcon);
        }

        // Show or hide stuff depending on settings
        if (WidgetStore.getShowExchangeName(context, widgetId, type)) {
            views.setViewVisibility(R.id.appwidget_service_name, View.VISIBLE);
        } else {
            // INVISIBLE keeps the space of a hidden exchange name or high/low row, while the
            // update time below uses GONE and gives its space up.
            views.setViewVisibility(R.id.appwidget_service_name, View.INVISIBLE);
            showExchange = false;
        }
        if (WidgetStore.getShowHighLow(context, widgetId, type)) {
            views.setViewVisibility(R.id.high_low_layout, View.VISIBLE);
            // Only the low value is measured to size the high/low row.
            setOptimalHighLowTextSize(low);
        } else {
            views.setViewVisibility(R.id.high_low_layout, View.INVISIBLE);
        }
        if (WidgetStore.getShowUpdateTime(context, widgetId, type)) {
            views.setViewVisibility(R.id.appwidget_updated, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.appwidget_updated, View.GONE);
            showUpdateTime = false;
        }

        // The shared size for the exchange name and update time is fitted only when both are
        // shown.
        if (showExchange && showUpdateTime) {
            setOptimalExchangeNameAndUpdateTimeTextSize(exchange, update);
        }
    }

    /**
     * Subclasses supply these three hooks. They receive only text, so the views they resize come
     * from the subclass.
     */
    protected abstract void setOptimalExchangeNameAndUpdateTimeTextSize(String exchangeName, String updateTime);

    protected abstract void setOptimalHighLowTextSize(String textToMeasure);

    protected abstract void setOptimalLastTextSize(String priceToMeasure);


    /**
     * Shrinks textSize until the measured width fits requiredSizeDp or the size reaches 8,
     * stepping by 1 above 10 and by 0.5 below. From 14, with a width that never fits, it goes 13,
     * 12, 11, 10, 9.5, 9, 8.5, 8 and stops. The final size is applied in pixels, the same unit the
     * TextPaint measured in.
     */
    protected final void setOptimalTextSize(final String textToMeasure, final RemoteViews views, int resId, float textSize, float requiredSizeDp) {
        // Convert the dps to pixels
        final float requiredSizePx = pxFromDp(context, requiredSizeDp);

        // Get the text
        final String text = getTextToMeasure(textToMeasure);

        // Below Android 4.1, or with a zero target width, this returns before any size is set, so
        // the layout keeps its own size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (requiredSizePx == 0) {
            // We have nothing to layout against.
            return;
        }
        // Get the current size of the across our text is
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        float currentSizePx = textPaint.measureText(text);
        while (currentSizePx > requiredSizePx && textSize > 8f) {
            if (textSize > 10f) {
                textSize -= 1f;
            } else {
                textSize -= 0.5f;
            }

            textPaint.setTextSize(textSize);
            currentSizePx = textPaint.measureText(text);
        }
        views.setTextViewTextSize(resId, TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Measures a fixed eight-character sample unless the price is at least that long. Short prices
     * such as "$12.5" are sized for the sample's width and so do not grow past it.
     */
    private String getTextToMeasure(String price) {
        String toMeasure = "$00000,0";
        if (price.length() >= toMeasure.length()) {
            toMeasure = price;
        }
        return toMeasure;
    }

    protected void updateColors(RemoteViews views, MtGoxTickerData mgtData) {
        // We indicate that data is considered old if we didn't manage to get new one for last 60 minutes
        views.setInt(R.id.appwidget_box, "setBackgroundResource", theme.getBgDrawable());
        // Set to normal first, so that only the old-data branch below turns it to warning.
        views.setTextColor(R.id.appwidget_updated, Theme.getColor(theme, WidgetColor.NORMAL));
        // Data with a timestamp older than 60 minutes is shown in the decrease colour and its time
        // in the warning colour. Data without a timestamp is not taken as old.
        if (mgtData.getTimestamp() != null && mgtData.getTimestamp().before(getDateMinutesAgo(DATA_IS_CONSIDERED_OLD_AFTER_MINUTES))) {
            // Considered old data
            views.setTextColor(R.id.appwidget_last, theme.getDecreaseColor());
            views.setTextColor(R.id.appwidget_updated, Theme.getColor(theme, WidgetColor.WARNING));
        } else {
            // Normal data
            views.setTextColor(R.id.appwidget_last, getColorFromValueChange(mgtData.getChange24(), theme));
        }

        views.setTextColor(R.id.appwidget_service_name, theme.getServiceNameColor());
        views.setTextColor(R.id.appwidget_low, theme.getHighLowColor());
        views.setTextColor(R.id.appwidget_high, theme.getHighLowColor());
    }

    /**
     * doInBackground uses this to pick the coin icon for the subclass's widget type.
     */
    protected abstract WidgetType getWidgetType();
}
