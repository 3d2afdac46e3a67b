/*
 * Holds the whole portfolio coin settings screen as one immutable value. Its defaults describe the
 * first frame: loading, no error, no coin chosen, a thirty-minute interval and no picker open.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliocoin

import st.brothas.mtgoxwidget.WidgetType
import st.brothas.mtgoxwidget.widget.RefreshInterval
import st.brothas.mtgoxwidget.widget.settings.ActivePicker
import st.brothas.mtgoxwidget.widget.settings.PickerItem

/**
 * A null coinKey means no coin is chosen yet.
 */
data class PortfolioCoinState(
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val widgetId: Int = 0,
    val widgetType: WidgetType = WidgetType.PORTFOLIO_COIN_TYPE,
    val coinKey: String? = null,
    val selectedInterval: RefreshInterval = RefreshInterval.THIRTY_MIN,
    val coins: List<PickerItem> = emptyList(),
    val activePicker: ActivePicker? = null
)
