/*
 * Persists per-widget settings and the last ticker snapshot through the static helpers inherited
 * from AbstractStore, all under the store name "SD-store". Every key is a setting prefix followed
 * by the widget id and the widget type's suffix, so each widget of each type gets its own entries;
 * for example the currency of widget 12 is kept under "currency12" followed by that suffix.
 * Getters supply defaults when nothing is stored. savePrevData and getPrevData write and rebuild a
 * MtGoxTickerData snapshot, and clean resets the currency and exchange. The store name and key
 * strings match those in WidgetStore, so both classes pass identical arguments for the same
 * widget.
 */
package st.brothas.mtgoxwidget.widget;

import android.content.Context;

import java.util.Date;

import st.brothas.mtgoxwidget.AbstractStore;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;

public class WidgetRootStore extends AbstractStore {

    /**
     * Store name passed with every read and write; WidgetStore passes the same one.
     */
    private static final String STORE_KEY = "SD-store";
    private static final String CURRENCY = "currency";
    /**
     * Prefix of the legacy integer coin entry; getCoin checks it before the newer string entry
     * under COIN.
     */
    private static final String COIN_OLD = "coin";
    private static final String COIN = "coin_key";
    private static final String EXCHANGE = "exchange";
    private static final String REFRESH_INTERVAL = "refresh_interval";
    private static final String SHOW_EXCHANGE_NAME = "show_exchange_name";
    private static final String THEME = "theme";
    private static final String PREV_LAST_VALUE = "prev_last_value";
    private static final String PREV_LOW_VALUE = "prev_low_value";
    private static final String PREV_HIGH_VALUE = "prev_high_value";
    private static final String PREV_BUY_VALUE = "prev_buy_value";
    private static final String PREV_SELL_VALUE = "prev_sell_value";
    private static final String PREV_TIME = "prev_time";
    private static final String SHOW_UPDATE_TIME = "show_update_time";
    private static final String CHART_PERIOD = "chart_period";
    private static final String SHOW_HI_LO = "show_high_low";
    // =========================GETTERS/SETTERS=========================//
    public static String getCurrency(Context context, int widgetId, WidgetType widgetType) {
        return getString(context, STORE_KEY, CURRENCY + widgetId + widgetType.getSuffix(), null);
    }

    public static void setCurrency(Context context, int widgetId, String value, WidgetType widgetType) {
        putString(context, STORE_KEY, CURRENCY + widgetId + widgetType.getSuffix(), value);
    }

    public static void setCoin(Context context, int widgetId, String value, WidgetType widgetType) {
        putString(context, STORE_KEY, COIN + widgetId + widgetType.getSuffix(), value);
    }

    /**
     * The legacy int is resolved first, with -1 as the not-stored default: 0 gives "btc" and any
     * positive value gives "ltc". Only a negative value falls through to the string key. Because
     * setCoin writes only the string key, a stored legacy value keeps taking precedence over it.
     */
    public static String getCoin(Context context, int widgetId, WidgetType widgetType) {
        int value = getInt(context, STORE_KEY, COIN_OLD + widgetId + widgetType.getSuffix(), -1);

        if (value >= 0) {
            if(value == 0) {
                return "btc";
            } else {
                return "ltc";
            }
        } else {
            return getString(context, STORE_KEY, COIN + widgetId + widgetType.getSuffix(), null);
        }
    }

    public static String getExchange(Context context, int widgetId, WidgetType widgetType) {
        return getString(context, STORE_KEY, EXCHANGE + widgetId + widgetType.getSuffix(), null);

    }

    public static void setExchange(Context context, int widgetId, String value, WidgetType widgetType) {
        putString(context, STORE_KEY, EXCHANGE + widgetId + widgetType.getSuffix(), value);
    }

    /**
     * value must not be null, since its name() is what gets stored; getRefreshInterval turns that
     * name back into the constant.
     */
    public static void setRefreshInterval(Context context, int widgetId, RefreshInterval value, WidgetType widgetType) {
        putString(context, STORE_KEY, REFRESH_INTERVAL + widgetId + widgetType.getSuffix(), value.name());
    }

    /**
     * With nothing stored the interval is THIRTY_MIN; a stored string that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    public static RefreshInterval getRefreshInterval(Context context, int widgetId, WidgetType widgetType) {
        String value = getString(context, STORE_KEY, REFRESH_INTERVAL + widgetId + widgetType.getSuffix(), null);

        return value == null ? RefreshInterval.THIRTY_MIN : RefreshInterval.valueOf(value);
    }

    public static void setTheme(Context context, int widgetId, Theme value, WidgetType widgetType) {
        putString(context, STORE_KEY, THEME + widgetId + widgetType.getSuffix(), value.name());
    }

    /**
     * Only SMALL (LIGHT) and TWO_X_ONE (BLACK) have fallbacks here; for any other type with no
     * stored theme, valueOf receives null and throws.
     */
    public static Theme getTheme(Context context, int widgetId, WidgetType widgetType) {
        String theme = getString(context, STORE_KEY, THEME + widgetId + widgetType.getSuffix(), null);
        if(theme == null && widgetType.equals(WidgetType.SMALL)) {
            return Theme.LIGHT;
        }

        if(theme == null && widgetType.equals(WidgetType.TWO_X_ONE)) {
            return Theme.BLACK;
        }

        return Theme.valueOf(theme);
    }

    /**
     * The default int comes from the widget type; the result is true only when the stored or
     * default int is exactly 1, so any other number reads as false.
     */
    public static Boolean getShowUpdateTime(Context context, int widgetId, WidgetType widgetType) {
        int value = getInt(context, STORE_KEY, SHOW_UPDATE_TIME + widgetId + widgetType.getSuffix(), widgetType.getDefaultShowTime());
        return value == 1;
    }

    /**
     * value must not be null, because it is unboxed to choose between 1 and 0.
     */
    public static void setShowUpdateTime(Context context, int widgetId, Boolean value, WidgetType widgetType) {
        putInt(context, STORE_KEY, SHOW_UPDATE_TIME + widgetId + widgetType.getSuffix(), value?1:0);
    }
    // =========================GETTERS/SETTERS=========================//


    public static void clean(Context context, int widgetId, WidgetType widgetType) {
        // Only currency and exchange are reset, by writing null; theme, refresh interval, coin,
        // chart period and the previous snapshot keep their stored values.
        setCurrency(context, widgetId, null, widgetType);
        setExchange(context, widgetId, null, widgetType);
    }


    /**
     * A null snapshot writes null into all five price entries and Long.MIN_VALUE into the time
     * entry, which getPrevData then reads as no snapshot.
     */
    public static void savePrevData(Context context, int widgetId, MtGoxTickerData data, WidgetType widgetType) {
        String finalWidgetId = widgetId + widgetType.getSuffix();
        if(data == null) {
            putDouble(context, STORE_KEY, PREV_LAST_VALUE + finalWidgetId, null);
            putDouble(context, STORE_KEY, PREV_LOW_VALUE + finalWidgetId, null);
            putDouble(context, STORE_KEY, PREV_HIGH_VALUE + finalWidgetId, null);
            putDouble(context, STORE_KEY, PREV_BUY_VALUE + finalWidgetId, null);
            putDouble(context, STORE_KEY, PREV_SELL_VALUE + finalWidgetId, null);
            putLong(context, STORE_KEY, PREV_TIME + finalWidgetId, Long.MIN_VALUE);

        } else {
            putDouble(context, STORE_KEY, PREV_LAST_VALUE + finalWidgetId, data.getLast());
            putDouble(context, STORE_KEY, PREV_LOW_VALUE + finalWidgetId, data.getLow());
            putDouble(context, STORE_KEY, PREV_HIGH_VALUE + finalWidgetId, data.getHigh());
            putDouble(context, STORE_KEY, PREV_BUY_VALUE + finalWidgetId, data.getBuy());
            putDouble(context, STORE_KEY, PREV_SELL_VALUE + finalWidgetId, data.getSell());
            // Long.MIN_VALUE marks a missing timestamp, because the time is stored as a primitive
            // long that cannot hold null.
            long timestamp = data.getTimestamp() != null ? data.getTimestamp().getTime():Long.MIN_VALUE;
            putLong(context, STORE_KEY, PREV_TIME + finalWidgetId, timestamp);
        }
    }

    public static MtGoxTickerData getPrevData(Context context, int widgetId, WidgetType widgetType) {
        String finalWidgetId = widgetId + widgetType.getSuffix();

        // The last price doubles as the presence flag: savePrevData nulls it together with the
        // other prices, so null here means there is no usable snapshot.
        Double lastValue = getDouble(context, STORE_KEY, PREV_LAST_VALUE + finalWidgetId);

        // lastValue == null, mean that PrevData missing
        if(lastValue == null ) {
            return null;
        }

        MtGoxTickerData prevData = new MtGoxTickerData();
        prevData.setLast(lastValue);
        prevData.setHigh(getDouble(context, STORE_KEY, PREV_HIGH_VALUE + finalWidgetId));
        prevData.setLow(getDouble(context, STORE_KEY, PREV_LOW_VALUE + finalWidgetId));
        prevData.setSell(getDouble(context, STORE_KEY, PREV_SELL_VALUE + finalWidgetId));
        prevData.setBuy(getDouble(context, STORE_KEY, PREV_BUY_VALUE + finalWidgetId));

        long timestamp = getLong(context, STORE_KEY, PREV_TIME + finalWidgetId);
        // Long.MIN_VALUE is the sentinel savePrevData writes for a missing timestamp; any other
        // value is epoch milliseconds.
        if(timestamp == Long.MIN_VALUE) {
            prevData.setTimestamp(null);
        } else {
             prevData.setTimestamp(new Date(timestamp));
        }

        return prevData;
    }

    public static ChartPeriod getChartPeriod(Context context, int widgetId, WidgetType widgetType) {
        String finalWidgetId = widgetId + widgetType.getSuffix();
        // The chart period is stored as its enum ordinal, with DAY as the default, so reordering
        // the ChartPeriod constants would change what existing stored values mean.
        return ChartPeriod.getFromOrdinal(getInt(context, STORE_KEY, CHART_PERIOD + finalWidgetId, ChartPeriod.DAY.ordinal()));
    }

    public static void setChartPeriod(Context context, int widgetId, ChartPeriod chartPeriod, WidgetType widgetType) {
        // A null period or type is ignored without writing, which leaves any stored period in
        // place.
        if(chartPeriod == null || widgetType == null) {
            return;
        }

        String finalWidgetId = widgetId + widgetType.getSuffix();
        putInt(context, STORE_KEY, CHART_PERIOD + finalWidgetId, chartPeriod.ordinal());
    }
}
