/*
 * Sealed set of user actions for opening, answering or dismissing the interval picker, saving and
 * retrying; only IntervalPicked carries a value.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliototal

import st.brothas.mtgoxwidget.widget.RefreshInterval

sealed class PortfolioTotalIntent {
    object OpenIntervalPicker : PortfolioTotalIntent()
    data class IntervalPicked(val interval: RefreshInterval) : PortfolioTotalIntent()
    object DismissPicker : PortfolioTotalIntent()
    object Save : PortfolioTotalIntent()
    object Retry : PortfolioTotalIntent()
}
