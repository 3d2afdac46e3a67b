/*
 * Lists the home-screen widget kinds. Each kind carries its provider class, the layout shown while
 * loading, a resource suffix, an icon-name suffix, an icon size and a default show-time value. The
 * rest of the app reads these through the getters to treat every kind the same way.
 */
package st.brothas.mtgoxwidget;

import st.brothas.mtgoxwidget.widget.middle.MiddleWidgetProvider;
import st.brothas.mtgoxwidget.widget.plainsmall.PlainSmallWidgetProvider;
import st.brothas.mtgoxwidget.widget.portfolio.coin.PortfolioCoinWidgetProvider;
import st.brothas.mtgoxwidget.widget.portfolio.total.PortfolioTotalWidgetProvider;
import st.brothas.mtgoxwidget.widget.small.MtGoxWidgetProvider;

public enum WidgetType {
    /**
     * Only TWO_X_ONE has a non-empty suffix. Code that builds names from getSuffix gets the plain
     * name for every other type.
     */
    SMALL("", MtGoxWidgetProvider.class, R.layout.appwidget_loading, 1, "small", 30),
    TWO_X_ONE("two_one", MiddleWidgetProvider.class, R.layout.middle_loading, 0, "two_x_one", 60),
    PORTFOLIO_TOTAL_TYPE("", PortfolioTotalWidgetProvider.class, R.layout.middle_loading, 1, "portfolio_total", 60),
    PLAIN_SMALL("", PlainSmallWidgetProvider.class, R.layout.appwidget_loading, 1, "plain_small", 30),
    PORTFOLIO_COIN_TYPE("", PortfolioCoinWidgetProvider.class, R.layout.middle_loading, 1, "portfolio_coin", 60),;

    private String suffix;

    private Class providerClass;

    private int waitLayoutId;

    private int defaultShowTime;

    private String iconSuffix;

    private int mdpiIconSize;

    /**
     * Arguments in order: suffix, provider class, loading layout id, default show time, icon
     * suffix, icon size at mdpi.
     */
    WidgetType(String suffix, Class providerClass, int waitLayoutId, int defaultShowTime, String iconSuffix, int mdpiIconSize) {
        this.suffix = suffix;
        this.providerClass = providerClass;
        this.waitLayoutId = waitLayoutId;
        this.defaultShowTime = defaultShowTime;
        this.iconSuffix = iconSuffix;
        this.mdpiIconSize = mdpiIconSize;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Returns the AppWidgetProvider subclass for this type as a raw Class.
     */
    public Class getAClass() {
        return providerClass;
    }

    public int getWaitLayoutId() {
        return waitLayoutId;
    }

    public int getDefaultShowTime() {
        return defaultShowTime;
    }

    public String getIconSuffix() {
        return iconSuffix;
    }

    public int getMdpiIconSize() {
        return mdpiIconSize;
    }
}
