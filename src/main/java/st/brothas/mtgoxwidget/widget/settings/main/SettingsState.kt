/*
 * Holds one immutable snapshot of the widget settings screen, which the view model replaces
 * through copy on each change and publishes as a whole.
 */
package st.brothas.mtgoxwidget.widget.settings.main

import android.appwidget.AppWidgetManager
import st.brothas.mtgoxwidget.WidgetType
import st.brothas.mtgoxwidget.widget.RefreshInterval
import st.brothas.mtgoxwidget.widget.Theme
import st.brothas.mtgoxwidget.widget.settings.ActivePicker
import st.brothas.mtgoxwidget.widget.settings.PickerItem

/**
 * Defaults start in the loading state with no keys and empty lists. The coin, exchange and
 * currency keys stay null until their lists load, and activePicker names at most one open dialog
 * at a time.
 */
data class SettingsState(
    val isLoading: Boolean = true,
    val isError: Boolean = false,

    // ID and type of widget being configured (immutable)
    val widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID,
    val widgetType: WidgetType = WidgetType.SMALL,

    // User selections
    val coinKey: String? = null,
    val exchangeKey: String? = null,
    val currencyKey: String? = null,
    val selectedInterval: RefreshInterval = RefreshInterval.THIRTY_MIN,
    val selectedTheme: Theme = Theme.LIGHT,

    // Picker lists
    val coins: List<PickerItem> = emptyList(),
    val exchanges: List<PickerItem> = emptyList(),
    val currencies: List<PickerItem> = emptyList(),

    // Visibility toggles
    val showExchangeName: Boolean = true,
    val showHighLow: Boolean = false,
    val showUpdateTime: Boolean = true,

    // Which dialog is open: null = none
    val activePicker: ActivePicker? = null,
)
