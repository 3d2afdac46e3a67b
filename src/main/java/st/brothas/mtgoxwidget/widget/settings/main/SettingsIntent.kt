/*
 * Lists each action the settings screen can send: retrying, picking a value per setting, toggling
 * display flags, opening or dismissing pickers, and saving. Because the class is sealed, a when
 * over SettingsIntent can cover all cases without an else branch.
 */
package st.brothas.mtgoxwidget.widget.settings.main

import st.brothas.mtgoxwidget.widget.RefreshInterval
import st.brothas.mtgoxwidget.widget.Theme
import st.brothas.mtgoxwidget.widget.settings.ActivePicker

/**
 * User intents of the settings screen.
 */
sealed class SettingsIntent {
    /**
     * Carries no data, so one shared object stands for every retry.
     */
    object Retry : SettingsIntent()

    /** Configuration changes. */
    data class ExchangePicked(val key: String) : SettingsIntent()
    /**
     * Currency and coin picks carry a String key, as exchange picks do.
     */
    data class CurrencyPicked(val key: String) : SettingsIntent()
    data class CoinPicked(val key: String) : SettingsIntent()
    data class IntervalPicked(val interval: RefreshInterval) : SettingsIntent()
    data class ThemePicked(val theme: Theme) : SettingsIntent()

    /**
     * Each toggle carries the switch's checked state to apply.
     */
    data class ShowTimeToggled(val checked: Boolean) : SettingsIntent()
    data class ShowExchangeToggled(val checked: Boolean) : SettingsIntent()
    data class ShowHighLowToggled(val checked: Boolean) : SettingsIntent()

    /** Picker open / dismiss. */
    object OpenExchangePicker : SettingsIntent()
    object OpenCurrencyPicker : SettingsIntent()
    object OpenCoinPicker : SettingsIntent()
    object OpenIntervalPicker : SettingsIntent()
    object OpenThemePicker : SettingsIntent()
    /** Opens the picker of the given setting, as the matching Open*Picker intent does. */
    data class OpenPicker(val picker: ActivePicker) : SettingsIntent()
    /**
     * Unlike OpenPicker, it takes no ActivePicker, so it names no picker to close.
     */
    object DismissPicker : SettingsIntent()

    /** Save action. */
    object Save : SettingsIntent()
}
