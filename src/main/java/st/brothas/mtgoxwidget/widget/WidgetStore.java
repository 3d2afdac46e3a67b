/*
 * Keeps per-widget settings and portfolio figures in the "SD-store" store through AbstractStore's
 * static helpers, keyed by a setting prefix plus the widget id plus the widget type's suffix.
 * Besides the settings it shares with WidgetRootStore, it adds flags for showing the exchange name
 * and the high/low values, a PLAIN_SMALL theme fallback, and Double entries for the portfolio
 * widgets: coin quantity, last coin price, total sum, cost and difference. WidgetUtils reads the
 * refresh interval from here to schedule updates. savePrevData and getPrevData round-trip a
 * MtGoxTickerData snapshot, and clean clears currency, exchange and three of the portfolio values.
 */
package st.brothas.mtgoxwidget.widget;

import android.content.Context;

import java.util.Date;

import st.brothas.mtgoxwidget.AbstractStore;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;

public class WidgetStore extends AbstractStore {

    /**
     * Same store name and key strings as WidgetRootStore, so both classes pass identical arguments
     * for a given widget.
     */
    private static final String STORE_KEY = "SD-store";
    
    private static final String CURRENCY = "currency";
    /**
     * Prefix of the legacy integer coin entry, which getCoin checks ahead of COIN.
     */
    private static final String COIN_OLD = "coin";
    private static final String COIN_QUANTUTY = "coin_quantity";
    private static final String TOTAL_SUMM = "total_summ";
    private static final String TOTAL_COST = "total_cost";
    private static final String TOTAL_DIFFERENCE = "total_difference";
    private static final String COIN_LAST_PRICE = "coin_last_price";
    private static final String COIN = "coin_key";
    private static final String EXCHANGE = "exchange";
    private static final String REFRESH_INTERVAL = "refresh_interval";
    private static final String THEME = "theme";
    private static final String SHOW_EXCHANGE_NAME = "show_exchange_name";
    private static final String SHOW_HI_LO = "show_high_low";
    private static final String PREV_LAST_VALUE = "prev_last_value";
    private static final String PREV_LOW_VALUE = "prev_low_value";
    private static final String PREV_HIGH_VALUE = "prev_high_value";
    private static final String PREV_BUY_VALUE = "prev_buy_value";
    private static final String PREV_SELL_VALUE = "prev_sell_value";
    private static final String PREV_TIME = "prev_time";
    private static final String SHOW_UPDATE_TIME = "show_update_time";
    private static final String CHART_PERIOD = "chart_period";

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

    // This hack manange convertion from old int coin type (BTC/LTC) to string key and keep compability
    public static String getCoin(Context context, int widgetId, WidgetType widgetType) {
        // -1 is the not-stored marker. 0 maps to "btc" and any positive value maps to "ltc". Only
        // a negative result reads the string key written by setCoin, so a legacy entry, once
        // present, wins over later setCoin calls.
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

    public static void setRefreshInterval(Context context, int widgetId, RefreshInterval value, WidgetType widgetType) {
        // value must be non-null; its name() is what getRefreshInterval parses back.
        putString(context, STORE_KEY, REFRESH_INTERVAL + widgetId + widgetType.getSuffix(), value.name());
    }

    public static RefreshInterval getRefreshInterval(Context context, int widgetId, WidgetType widgetType) {
        // WidgetUtils.setupNextUpdate uses this as the delay before the next update. It returns
        // THIRTY_MIN when nothing is stored, and valueOf throws IllegalArgumentException for a
        // name that matches no constant.
        String value = getString(context, STORE_KEY, REFRESH_INTERVAL + widgetId + widgetType.getSuffix(), null);

        return value == null ? RefreshInterval.THIRTY_MIN : RefreshInterval.valueOf(value);
    }

    public static void setTheme(Context context, int widgetId, Theme value, WidgetType widgetType) {
        putString(context, STORE_KEY, THEME + widgetId + widgetType.getSuffix(), value.name());
    }

    public static Theme getTheme(Context context, int widgetId, WidgetType widgetType) {
        String theme = getString(context, STORE_KEY, THEME + widgetId + widgetType.getSuffix(), null);
        // Only SMALL, TWO_X_ONE and PLAIN_SMALL have fallback themes; an unset theme on any other
        // type reaches valueOf(null) and throws.
        if(theme == null && widgetType.equals(WidgetType.SMALL)) {
            return Theme.LIGHT;
        }

        if(theme == null && widgetType.equals(WidgetType.TWO_X_ONE)) {
            return Theme.BLACK;
        }

        if(theme == null && widgetType.equals(WidgetType.PLAIN_SMALL)) {
            return Theme.PLAIN_TRANSPARENT;
        }

        return Theme.valueOf(theme);
    }

    public static void setShowExchangeName(Context context, int widgetId, Boolean value, WidgetType widgetType) {
        // value is unboxed, so null throws NullPointerException; true is stored as 1 and false as
        // 0.
        putInt(context, STORE_KEY, SHOW_EXCHANGE_NAME + widgetId + widgetType.getSuffix(), value?1:0);
    }

    public static Boolean getShowExchangeName(Context context, int widgetId, WidgetType widgetType) {
        // Defaults to 1, so the exchange name is shown until it is switched off; only an exact 1
        // reads as true.
        int value = getInt(context, STORE_KEY, SHOW_EXCHANGE_NAME + widgetId + widgetType.getSuffix(), 1);

        return value == 1;
    }

    public static void setShowHighLow(Context context, int widgetId, Boolean value, WidgetType widgetType) {
        putInt(context, STORE_KEY, SHOW_HI_LO + widgetId + widgetType.getSuffix(), value?1:0);
    }

    public static Boolean getShowHighLow(Context context, int widgetId, WidgetType widgetType) {
        // Same encoding as the exchange-name flag: an unset entry reads as 1, which means true.
        int value = getInt(context, STORE_KEY, SHOW_HI_LO + widgetId + widgetType.getSuffix(), 1);

        return value == 1;
    }

    public static Boolean getShowUpdateTime(Context context, int widgetId, WidgetType widgetType) {
        // The default int comes from the widget type, and only an exact 1 counts as shown.
        int value = getInt(context, STORE_KEY, SHOW_UPDATE_TIME + widgetId + widgetType.getSuffix(), widgetType.getDefaultShowTime());
        return value == 1;
    }

    public static void setShowUpdateTime(Context context, int widgetId, Boolean value, WidgetType widgetType) {
        putInt(context, STORE_KEY, SHOW_UPDATE_TIME + widgetId + widgetType.getSuffix(), value?1:0);
    }
    // =========================GETTERS/SETTERS=========================//


    public static void clean(Context context, int widgetId, WidgetType widgetType) {
        // Writes null to currency, exchange, coin quantity, last coin price and total sum; cost,
        // difference, coin, theme, interval and the previous snapshot keep their stored values.
        setCurrency(context, widgetId, null, widgetType);
        setExchange(context, widgetId, null, widgetType);
        setCoinQuantity(context, widgetId, widgetType, null);
        setCoinLastPrice(context, widgetId, widgetType, null);
        setTotalSumm(context, widgetId, widgetType, null);
    }


    public static void savePrevData(Context context, int widgetId, MtGoxTickerData data, WidgetType widgetType) {
        String finalWidgetId = widgetId + widgetType.getSuffix();
        // A null snapshot nulls the five price entries and writes Long.MIN_VALUE as the time, so
        // getPrevData returns null for it.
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
            // A null timestamp is stored as the Long.MIN_VALUE sentinel, which getPrevData turns
            // back into null.
            long timestamp = data.getTimestamp() != null ? data.getTimestamp().getTime():Long.MIN_VALUE;
            putLong(context, STORE_KEY, PREV_TIME + finalWidgetId, timestamp);
        }
    }

    public static MtGoxTickerData getPrevData(Context context, int widgetId, WidgetType widgetType) {
        String finalWidgetId = widgetId + widgetType.getSuffix();

        // Only the last price decides whether a snapshot exists; the high, low, sell and buy
        // entries are then read without any presence check of their own.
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
        // Long.MIN_VALUE means the saved snapshot had no timestamp; any other value is taken as
        // epoch milliseconds for a Date.
        if(timestamp == Long.MIN_VALUE) {
            prevData.setTimestamp(null);
        } else {
             prevData.setTimestamp(new Date(timestamp));
        }

        return prevData;
    }

    public static ChartPeriod getChartPeriod(Context context, int widgetId, WidgetType widgetType) {
        String finalWidgetId = widgetId + widgetType.getSuffix();
        // Stored as the ordinal, with DAY's ordinal as the default; getFromOrdinal maps the int
        // back, so the declaration order of ChartPeriod is part of the stored format.
        return ChartPeriod.getFromOrdinal(getInt(context, STORE_KEY, CHART_PERIOD + finalWidgetId, ChartPeriod.DAY.ordinal()));
    }

    public static void setChartPeriod(Context context, int widgetId, ChartPeriod chartPeriod, WidgetType widgetType) {
        // A null period or type returns without writing, so the previous period remains.
        if(chartPeriod == null || widgetType == null) {
            return;
        }

        String finalWidgetId = widgetId + widgetType.getSuffix();
        putInt(context, STORE_KEY, CHART_PERIOD + finalWidgetId, chartPeriod.ordinal());
    }

    // =========================FOR PORTFOLIO WIDGET=========================//

    public static void setCoinQuantity(Context context, int widgetId, WidgetType widgetType, Double value) {
        // Portfolio values are nullable Doubles passed straight to putDouble; clean passes null
        // here to reset the quantity.
        putDouble(context, STORE_KEY, COIN_QUANTUTY + widgetId + widgetType.getSuffix(), value);
    }

    public static Double getCoinQuantity(Context context, int widgetId, WidgetType widgetType) {
        return getDouble(context, STORE_KEY, COIN_QUANTUTY + widgetId + widgetType.getSuffix());
    }

    public static void setCoinLastPrice(Context context, int widgetId, WidgetType widgetType, Double value) {
        putDouble(context, STORE_KEY, COIN_LAST_PRICE + widgetId + widgetType.getSuffix(), value);
    }

    public static Double getCoinLastPrice(Context context, int widgetId, WidgetType widgetType) {
        return getDouble(context, STORE_KEY, COIN_LAST_PRICE + widgetId + widgetType.getSuffix());
    }

    public static void setTotalSumm(Context context, int widgetId, WidgetType widgetType, Double value) {
        // clean resets this together with quantity and last price.
        putDouble(context, STORE_KEY, TOTAL_SUMM + widgetId + widgetType.getSuffix(), value);
    }

    public static Double getTotalSumm(Context context, int widgetId, WidgetType widgetType) {
        return getDouble(context, STORE_KEY, TOTAL_SUMM + widgetId + widgetType.getSuffix());
    }

    /**
     * clean does not touch cost or difference, so they survive a reset until they are set again.
     */
    public static void setCost(Context context, int widgetId, WidgetType widgetType, Double value) {
        putDouble(context, STORE_KEY, TOTAL_COST + widgetId + widgetType.getSuffix(), value);
    }

    public static Double getCost(Context context, int widgetId, WidgetType widgetType) {
        return getDouble(context, STORE_KEY, TOTAL_COST + widgetId + widgetType.getSuffix());
    }

    public static void setDifference(Context context, int widgetId, WidgetType widgetType, Double value) {
        putDouble(context, STORE_KEY, TOTAL_DIFFERENCE + widgetId + widgetType.getSuffix(), value);
    }

    public static Double getDifference(Context context, int widgetId, WidgetType widgetType) {
        return getDouble(context, STORE_KEY, TOTAL_DIFFERENCE + widgetId + widgetType.getSuffix());
    }
}
