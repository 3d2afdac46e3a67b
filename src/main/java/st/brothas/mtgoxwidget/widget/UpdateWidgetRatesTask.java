/*
 * Base class for the per-type widget updaters. It fetches ticker data and the coin icon on a
 * background thread, then hands them to the subclass's updateWidget on the UI thread. Subclasses
 * build their RemoteViews with the shared helpers here: updateViews fills in texts and visibility
 * from the per-widget settings, updateColors applies the theme and marks old data, and
 * updateViewsWithError shows an N/A state. setOptimalTextSize shrinks a text to fit a width given
 * in dp, for the abstract sizing hooks that updateViews calls.
 */
package st.brothas.mtgoxwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.techyourchance.threadposter.UiThreadPoster;

import java.text.SimpleDateFormat;
import java.util.Date;

import st.brothas.mtgoxwidget.CustomBackgroundThreadPoster;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.activity.GraphActivity;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public abstract class UpdateWidgetRatesTask
{
    /**
     * Data whose timestamp is older than this many minutes is colored as old by updateColors.
     */
    protected static final int DATA_IS_CONSIDERED_OLD_AFTER_MINUTES = 60;
    /**
     * The pattern gives the short weekday name and 24-hour time, for example Mon 14:05, in the
     * default locale.
     */
    protected static final SimpleDateFormat SDF = new SimpleDateFormat("E HH:mm");

    /**
     * Posts the second step back to the main thread, where updateWidget runs.
     */
    private final UiThreadPoster uiThreadPoster = new UiThreadPoster();

    protected Context context;

    protected String coinKey;
    protected String currency;
    protected String exchange;
    protected int widgetId;

    protected Theme theme;

    protected AppWidgetManager widgetManager;

    public UpdateWidgetRatesTask(Context context, String coinKey, String exchange, String currency, int widgetId, Theme theme,
            AppWidgetManager widgetManager)
    {
        this.context = context;
        this.coinKey = coinKey;
        this.exchange = exchange;
        this.currency = currency;
        this.widgetId = widgetId;
        this.theme = theme;
        this.widgetManager = widgetManager;
    }

    /**
     * Loads rates in the background and then updates the widget on the UI thread.
     */
    public void updateRates()
    {
        // The load runs first on the background poster so network and file access stay off the UI
        // thread. The result is kept in a final local so the inner runnable can pass it on.
        CustomBackgroundThreadPoster.getInstance().post(new Runnable()
        {
            @Override
            public void run()
            {
                final WidgetData data = loadRates();
                uiThreadPoster.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateWidget(data);
                    }
                });
            }
        });
    }

    private WidgetData loadRates()
    {
        MtGoxTickerData tickerData = TickerNetworkClient.getInstance().getTickerData(coinKey, exchange, currency);
        // getCoinIcon returns null when neither the cache nor the server has an icon; updateViews
        // then leaves the logo image untouched.
        Bitmap icon = BitcoinTickerApplication.getInstance().getWidgetCoinIconProvider().getCoinIcon(coinKey, getWidgetType());
        return new WidgetData(tickerData, icon);
    }

    /**
     * True only when the host reports the keyguard category; a missing option reads as -1 and
     * counts as not on the lock screen.
     */
    protected static boolean isWidgetShownOnLockScreen(AppWidgetManager manager, int widgetId)
    {
        Bundle options = manager.getAppWidgetOptions(widgetId);
        return options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

    /**
     * Example: 60 minutes gives the current time minus 3,600,000 ms.
     */
    protected static Date getDateMinutesAgo(int minutesAgo)
    {
        return new Date(System.currentTimeMillis() - minutesAgo * 60000);
    }


    /**
     * Null and exactly zero both give an empty string, so a missing value shows as a blank field
     * rather than as 0.
     */
    protected static String round(Double value)
    {
        if (value == null || value == 0d)
        {
            return "";
        }

        return Utils.formatWidgetValue(value);
    }

    /**
     * Shows the type's wait layout with the theme's background and text color, before real data is
     * shown.
     */
    public static void updateWidgetWithWaitMessage(Context context, AppWidgetManager widgetManager, int widgetID, Theme theme,
            WidgetType widgetType)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), widgetType.getWaitLayoutId());
        views.setTextColor(R.id.appwidget_info, theme.getServiceNameColor());
        views.setInt(R.id.appwidget_box, "setBackgroundResource", theme.getBgDrawable());
        widgetManager.updateAppWidget(widgetID, views);
    }

    /**
     * Example: 100 dp at density 2.0 gives 200 px.
     */
    public static float pxFromDp(Context context, float dp)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the theme color for a value change: start value, increase or decrease.
     */
    private static int getColorFromValueChange(Double percent, Theme theme)
    {
        if (percent == null || percent == 0d)
        {
            return Theme.getColor(theme, WidgetColor.START_VALUE);
        }
        else if (percent > 0d)
        {
            return Theme.getColor(theme, WidgetColor.INCREASE);
        }
        else
        {
            return Theme.getColor(theme, WidgetColor.DECREASE);
        }
    }

    /**
     * The time shown is the current time, since there is no data timestamp to show.
     */
    protected static void updateViewsWithError(RemoteViews views, Theme theme)
    {
        views.setInt(R.id.appwidget_box, "setBackgroundResource", theme.getBgDrawable());
        views.setTextViewText(R.id.appwidget_last, "N/A");
        views.setTextColor(R.id.appwidget_last, Theme.getColor(theme, WidgetColor.WARNING));
        views.setTextViewText(R.id.appwidget_updated, "@ " + SDF.format(new Date()));
        views.setTextColor(R.id.appwidget_updated, Theme.getColor(theme, WidgetColor.NORMAL));
        views.setTextColor(R.id.appwidget_service_name, theme.getServiceNameColor());
    }

    public static enum WidgetColor
    {
        WARNING,
        START_VALUE,
        INCREASE,
        DECREASE,
        NORMAL
    }

    /**
     * Passing widgetId as the request code keeps each widget's PendingIntent separate, so each
     * widget opens the graph for its own coin, exchange and currency.
     */
    protected PendingIntent getOpenGraphIntent(WidgetType widgetType)
    {
        Intent newIntent = new Intent(context, GraphActivity.class);
        newIntent = Utils.makeRestartActivityTask(newIntent.getComponent());
        newIntent.putExtra("widget_id", widgetId);
        newIntent.putExtra("coin", coinKey);
        newIntent.putExtra("exchange", exchange);
        newIntent.putExtra("currency", currency.toLowerCase());
        newIntent.putExtra("widget_type", widgetType.name());
        newIntent.setAction("dummyAction");
        return PendingIntent.getActivity(context, widgetId, newIntent, Utils.getPendingIntentFlags());
    }

    protected void updateViews(RemoteViews views, MtGoxTickerData data, String currencySymbol, WidgetType widgetType, Bitmap icon)
    {
        String updatedString = "-";
        if (data.getTimestamp() != null)
        {
            updatedString = "@" + SDF.format(data.getTimestamp());
        }

        String lastValue = round(data.getLast());
        String lowValue = round(data.getLow());
        String highValue = round(data.getHigh());

        views.setTextViewText(R.id.appwidget_last, currencySymbol + lastValue);
        // The size is chosen from the full string including the currency symbol, which is the same
        // text that is displayed.
        setOptimalLastTextSize(currencySymbol + lastValue);

        views.setTextViewText(R.id.appwidget_high, highValue);
        views.setTextViewText(R.id.appwidget_low, lowValue);
        views.setTextViewText(R.id.appwidget_updated, updatedString);
        if (icon != null)
        {
            views.setImageViewBitmap(R.id.appwidget_logo, icon);
        }

        // These flags record what is visible, so the exchange name and update time are sized
        // together only when both are shown.
        boolean exchangeNameShown = false;
        boolean updateTimeShown = false;
        boolean showExchangeName = WidgetStore.getShowExchangeName(context, widgetId, widgetType);
        if (!showExchangeName)
        {
            views.setViewVisibility(R.id.appwidget_service_name, View.INVISIBLE);
        }
        else
        {
            views.setViewVisibility(R.id.appwidget_service_name, View.VISIBLE);
            exchangeNameShown = true;
        }

        boolean showHighLow = WidgetStore.getShowHighLow(context, widgetId, widgetType);
        if (!showHighLow)
        {
            // INVISIBLE keeps the row's space in the layout, unlike the GONE used for the update
            // time below.
            views.setViewVisibility(R.id.high_low_layout, View.INVISIBLE);
        }
        else
        {
            views.setViewVisibility(R.id.high_low_layout, View.VISIBLE);
            // Only the low value is measured when sizing the high/low row.
            setOptimalHighLowTextSize(lowValue);
        }

        boolean showUpdateTime = WidgetStore.getShowUpdateTime(context, widgetId, widgetType);
        if (!showUpdateTime)
        {
            views.setViewVisibility(R.id.appwidget_updated, View.GONE);
        }
        else
        {
            views.setViewVisibility(R.id.appwidget_updated, View.VISIBLE);
            updateTimeShown = true;
        }

        if (exchangeNameShown && updateTimeShown)
        {
            setOptimalExchangeNameAndUpdateTimeTextSize(exchange, updatedString);
        }
    }

    /**
     * Tells the icon provider which icon size and file variant to fetch.
     */
    protected abstract WidgetType getWidgetType();

    /**
     * Steps the size down from initialFontSizeSP until the text fits MAX_TEXT_WIDTH_IN_DP or the
     * size reaches 8: by 1 while the size is above 10, then by 0.5. Example from 12 with a text
     * that never fits: 12, 11, 10, 9.5, 9, 8.5, 8, then it stops. The same number is used as the
     * paint's size and is applied to the view in pixels. A width of 0 leaves the view's size
     * unchanged.
     */
    protected final void setOptimalTextSize(String text, RemoteViews views, int viewId, float initialFontSizeSP, float MAX_TEXT_WIDTH_IN_DP)
    {
        float MAX_TEXT_WIDTH_IN_PX = pxFromDp(context, MAX_TEXT_WIDTH_IN_DP);
        float MIN_FONTSIZE = 8f;

        // Short texts are measured against a reference text
        text = getTextToMeasure(text);

        if (MAX_TEXT_WIDTH_IN_PX == 0)
        {
            return;
        }

        TextPaint paint = new TextPaint();
        float fontSize = initialFontSizeSP;
        paint.setTextSize(fontSize);

        float textWidth = paint.measureText(text);

        while (textWidth > MAX_TEXT_WIDTH_IN_PX && fontSize > MIN_FONTSIZE)
        {
            if (fontSize > 10)
            {
                fontSize--;
            }
            else
            {
                fontSize -= 0.5;
            }
            paint.setTextSize(fontSize);
            textWidth = paint.measureText(text);
        }

        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * Texts of 8 or more characters are measured as they are. Shorter ones are replaced by the
     * fixed 8-character reference, so short values all get the same size. Example: $123,45 has 7
     * characters and is measured as the reference.
     */
    private String getTextToMeasure(String text)
    {
        // Reference text used for short values
        if (text.length() > 7)
        {
            return text;
        }
        else
        {
            return "$00000,0";
        }
    }

    protected abstract void setOptimalLastTextSize(String priceToMeasure);

    protected abstract void setOptimalHighLowTextSize(String textToMeasure);

    protected abstract void setOptimalExchangeNameAndUpdateTimeTextSize(String exchangeName, String updateTime);

    /**
     * Called on the UI thread with the result of loadRates.
     */
    protected abstract void updateWidget(WidgetData widgetData);

    /**
     * Example: with the limit of 60 minutes, a timestamp 90 minutes old shows the last price in
     * the theme's decrease color and the update time in the warning color. Otherwise the last
     * price is colored by the 24-hour change.
     */
    protected void updateColors(RemoteViews views, MtGoxTickerData data)
    {
        views.setInt(R.id.appwidget_box, "setBackgroundResource", theme.getBgDrawable());
        views.setTextColor(R.id.appwidget_updated, Theme.getColor(theme, WidgetColor.NORMAL));
        // Data without a timestamp is not taken as old, as updateViews shows it with "-".
        if (data.getTimestamp() != null && data.getTimestamp().before(getDateMinutesAgo(DATA_IS_CONSIDERED_OLD_AFTER_MINUTES)))
        {
            views.setTextColor(R.id.appwidget_last, theme.getDecreaseColor());
            views.setTextColor(R.id.appwidget_updated, Theme.getColor(theme, WidgetColor.WARNING));
        }
        else
        {
            views.setTextColor(R.id.appwidget_last, getColorFromValueChange(data.getChange24(), theme));
        }
        views.setTextColor(R.id.appwidget_service_name, theme.getServiceNameColor());
        views.setTextColor(R.id.appwidget_low, theme.getHighLowColor());
        views.setTextColor(R.id.appwidget_high, theme.getHighLowColor());
    }
}
