/*
 * Immutable state whose defaults describe a loading, error-free start with an invalid widget id,
 * the portfolio total type and a thirty-minute interval.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliototal

import android.appwidget.AppWidgetManager

import st.brothas.mtgoxwidget.WidgetType
import st.brothas.mtgoxwidget.widget.RefreshInterval
import st.brothas.mtgoxwidget.widget.settings.ActivePicker

/**
 * activePicker defaults to null, so no picker is set until one is assigned through copy.
 */
data class PortfolioTotalState(
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID,
    val widgetType: WidgetType = WidgetType.PORTFOLIO_TOTAL_TYPE,
    val selectedInterval: RefreshInterval = RefreshInterval.THIRTY_MIN,
    val activePicker: ActivePicker? = null,
)
