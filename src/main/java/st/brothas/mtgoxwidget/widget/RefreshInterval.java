/*
 * Lists the widget refresh intervals, each pairing a string resource for its label with its length
 * in milliseconds. It turns them into two parallel arrays for a settings list: getLabels gives the
 * localized labels and getValues the constant names, both in declaration order. A stored value can
 * therefore be turned back into its interval with valueOf.
 */
package st.brothas.mtgoxwidget.widget;

import android.content.Context;

import st.brothas.mtgoxwidget.R;

public enum RefreshInterval
{
    ONE_MIN(R.string.ri_one_min, 60000L),
    FIVE_MIN(R.string.ri_five_min, 300000L),
    TEN_MIN(R.string.ri_ten_min, 600000L),
    TWENTY_MIN(R.string.ri_twenty_min, 1200000L),
    THIRTY_MIN(R.string.ri_thirty_min, 1800000L),
    ONE_HOUR(R.string.ri_hour, 3600000L),
    THREE_HOURS(R.string.ri_three_hours, 10800000L),
    TWELVE_HOURS(R.string.ri_twelve_hours, 43200000L),
    DAY(R.string.ri_day, 86400000L);

    private int displayResId;
    private long intervalInMillis;

    RefreshInterval(int displayResId, long intervalInMillis)
    {
        this.displayResId = displayResId;
        this.intervalInMillis = intervalInMillis;
    }

    public int getDisplayResId()
    {
        return displayResId;
    }

    public long getIntervalInMillis()
    {
        return intervalInMillis;
    }

    /**
     * Needs a Context only to resolve the label resources; index i matches index i of getValues.
     */
    public static String[] getLabels(Context context)
    {
        String[] labels = new String[RefreshInterval.values().length];
        int i = 0;
        for (RefreshInterval val : RefreshInterval.values())
        {
            labels[i++] = context.getString(val.getDisplayResId());
        }
        return labels;
    }

    public static String[] getValues()
    {
        String[] values = new String[RefreshInterval.values().length];
        int i = 0;
        for (RefreshInterval val : RefreshInterval.values())
        {
            values[i++] = val.name();
        }
        return values;
    }
}
