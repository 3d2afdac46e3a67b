/*
 * Two singleton outcomes of a data load: available or failed.
 */
package st.brothas.mtgoxwidget.widget.settings.data

sealed class CoinDataEvent {
    object Available : CoinDataEvent()
    object Error : CoinDataEvent()
}
