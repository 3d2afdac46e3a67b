/*
 * Defines the widget color themes, each with a label resource, a background drawable and text
 * colors, plus a per-state color table in getColor that the widget update code uses. A static map
 * built at class load lets a theme be found again from its label resource id. getLabels and
 * getValues build parallel arrays over the four picker themes for a settings list, with an option
 * to leave out the first.
 */
package st.brothas.mtgoxwidget.widget;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import st.brothas.mtgoxwidget.R;

public enum Theme
{
    LIGHT(R.string.theme_light, R.drawable.my_border_transparent, Color.WHITE),
    BLACK(R.string.theme_black, R.drawable.my_border_black, Color.WHITE, Color.GRAY, Color.WHITE),
    WHITE(R.string.theme_white, R.drawable.my_border_white, Color.BLACK, Color.parseColor("#565656"), Color.BLACK),
    TRANSPARENT(R.string.theme_transparent, R.drawable.my_border_transparent, Color.WHITE, Color.RED, Color.WHITE),
    /**
     * The plain small widget's fixed theme, set by its configure screen and offered by no picker.
     */
    PLAIN_TRANSPARENT(R.string.theme_plain_transparent, R.drawable.my_border_transparent, Color.WHITE, Color.RED, Color.WHITE);

    /**
     * Keyed by each theme's label resource id and filled once by the static block below, so the
     * ids must be distinct or a later theme would replace an earlier one.
     */
    private static final Map<Integer, Theme> map = new HashMap<Integer, Theme>();

    /**
     * The themes the settings pickers offer, in declaration order; PLAIN_TRANSPARENT is left out.
     */
    private static final Theme[] PICKER_THEMES = {LIGHT, BLACK, WHITE, TRANSPARENT};

    static
    {
        for (Theme t : Theme.values())
        {
            map.put(t.getDisplayResId(), t);
        }
    }

    private int displayResId;
    private int bgDrawable;
    private int serviceNameColor;
    private int decreaseColor;
    private int highLowColor;

    Theme(int displayResId, int bgDrawable, int serviceNameColor, int decreaseColor, int highLowColor)
    {
        this.displayResId = displayResId;
        this.bgDrawable = bgDrawable;
        this.serviceNameColor = serviceNameColor;
        this.decreaseColor = decreaseColor;
        this.highLowColor = highLowColor;
    }

    /**
     * Used by LIGHT only; its decreaseColor and highLowColor keep the int default of 0.
     */
    Theme(int displayResId, int bgDrawable, int serviceNameColor)
    {
        this.displayResId = displayResId;
        this.bgDrawable = bgDrawable;
        this.serviceNameColor = serviceNameColor;
    }

    public int getDisplayResId()
    {
        return displayResId;
    }

    public int getBgDrawable()
    {
        return bgDrawable;
    }

    public int getServiceNameColor()
    {
        return serviceNameColor;
    }

    public int getDecreaseColor()
    {
        return decreaseColor;
    }

    public int getHighLowColor()
    {
        return highLowColor;
    }


    /**
     * showDefault false skips index 0 of PICKER_THEMES, which is LIGHT. With four picker themes
     * that gives three labels, for BLACK, WHITE and TRANSPARENT. Index i matches index i of
     * getValues called with the same flag.
     */
    public static String[] getLabels(Context context, boolean showDefault)
    {
        int totalValuesToTake = PICKER_THEMES.length - (showDefault ? 0 : 1);
        String[] labels = new String[totalValuesToTake];
        int i = 0;
        int startIndex = showDefault ? 0 : 1;
        for (int j = startIndex; j < PICKER_THEMES.length; j++)
        {
            labels[i++] = context.getString(PICKER_THEMES[j].getDisplayResId());
        }
        return labels;
    }

    /**
     * Returns constant names, so a stored choice can be turned back into a theme with
     * Theme.valueOf.
     */
    public static String[] getValues(boolean showDefault)
    {
        int totalValuesToTake = PICKER_THEMES.length - (showDefault ? 0 : 1);
        String[] values = new String[totalValuesToTake];
        int i = 0;
        int startIndex = showDefault ? 0 : 1;
        for (int j = startIndex; j < PICKER_THEMES.length; j++)
        {
            values[i++] = PICKER_THEMES[j].name();
        }
        return values;
    }

    /**
     * Picks the color for a widget state by theme. LIGHT returns white for every state,
     * TRANSPARENT and PLAIN_TRANSPARENT share one table, and BLACK and WHITE each have their own.
     * A null theme fails at the first equals call with a NullPointerException.
     */
    public static int getColor(Theme theme, UpdateWidgetRatesTask.WidgetColor widgetColor)
    {
        if (theme.equals(Theme.BLACK))
        {
            switch (widgetColor)
            {
                case WARNING:
                    return Color.parseColor("#ff3030");
                case START_VALUE:
                    return Color.YELLOW;
                case NORMAL:
                    return Color.WHITE;
                case INCREASE:
                    return Color.GREEN;
                case DECREASE:
                    return Color.parseColor("#ff3030");
                default:
                    throw new IllegalArgumentException("No color defined for " + widgetColor);
            }
        }
        else if (theme.equals(Theme.TRANSPARENT) || theme.equals(Theme.PLAIN_TRANSPARENT))
        {
            switch (widgetColor)
            {
                case WARNING:
                    return Color.BLACK;
                case START_VALUE:
                case NORMAL:
                    return Color.WHITE;
                case INCREASE:
                    return Color.GREEN;
                case DECREASE:
                    return Color.RED;
                default:
                    throw new IllegalArgumentException("No color defined for " + widgetColor);
            }
        }
        else if (theme.equals(Theme.WHITE))
        {
            switch (widgetColor)
            {
                case WARNING:
                case START_VALUE:
                case NORMAL:
                    return Color.BLACK;
                case INCREASE:
                    return Color.parseColor("#007F00");
                case DECREASE:
                    return Color.GRAY;
                default:
                    throw new IllegalArgumentException("No color defined for " + widgetColor);
            }
        }
        else if (theme.equals(Theme.LIGHT))
        {
            return Color.WHITE;
        }
        else
        {
            throw new IllegalArgumentException("No color defined for " + widgetColor);
        }
    }

    /**
     * Looks up a theme by its label resource id through the map; an id that no theme uses returns
     * null.
     */
    public static Theme valueFor(Integer value)
    {
        return map.get(value);
    }
}
