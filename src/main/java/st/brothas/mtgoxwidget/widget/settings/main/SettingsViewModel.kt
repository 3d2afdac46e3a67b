package st.brothas.mtgoxwidget.widget.settings.main

private const val KEY_COIN = "vm_coin"
private const val KEY_EXCHANGE = "vm_exchange"
private const val KEY_CURRENCY = "vm_currency"
private const val KEY_INTERVAL = "vm_interval"
private const val KEY_THEME = "vm_theme"
/**
 * Public, unlike the other keys, because the factory writes it.
 */
const val KEY_WIDGET_TYPE = "widget_type"
