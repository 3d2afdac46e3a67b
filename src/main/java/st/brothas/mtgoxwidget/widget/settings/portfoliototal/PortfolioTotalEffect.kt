/*
 * Sealed set of one-off effects, with Finish as its only case.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliototal

sealed class PortfolioTotalEffect {
    object Finish : PortfolioTotalEffect()
}
