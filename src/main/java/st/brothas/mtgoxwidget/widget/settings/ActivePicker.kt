/*
 * Lists the five kinds of picker the settings code can select.
 */
package st.brothas.mtgoxwidget.widget.settings

enum class ActivePicker {
    COIN,
    EXCHANGE,
    CURRENCY,
    INTERVAL,
    THEME,
}
