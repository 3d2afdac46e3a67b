/*
 * One-shot screen effect; Finish is its only case.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliocoin

sealed class PortfolioCoinEffect {
    object Finish : PortfolioCoinEffect()
}
