package st.brothas.mtgoxwidget.widget.settings.portfoliocoin

import st.brothas.mtgoxwidget.widget.RefreshInterval

/**
 * Every user action on the portfolio coin settings screen. Opening a picker and dismissing it only
 * change which picker is shown, while the picked coin is passed by its key.
 */
sealed class PortfolioCoinIntent {
    /** User opened the coin picker. */
    object OpenCoinPicker : PortfolioCoinIntent()

    /** User opened the interval picker. */
    object OpenIntervalPicker : PortfolioCoinIntent()

    /** User dismissed the open picker. */
    object DismissPicker : PortfolioCoinIntent()

    /** User selected a coin. */
    data class CoinPicked(val key: String) : PortfolioCoinIntent()

    /** User selected a refresh interval. */
    data class IntervalPicked(val interval: RefreshInterval) : PortfolioCoinIntent()

    /** User saved the settings. */
    object Save : PortfolioCoinIntent()

    /** User asked to retry after an error. */
    object Retry : PortfolioCoinIntent()
}
