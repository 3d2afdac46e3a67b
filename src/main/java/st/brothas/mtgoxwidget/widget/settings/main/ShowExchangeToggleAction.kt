/*
 * Turns a Boolean switch callback into a ShowExchangeToggled intent that carries the new checked
 * value.
 */
package st.brothas.mtgoxwidget.widget.settings.main

internal class ShowExchangeToggleAction(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.processIntent(SettingsIntent.ShowExchangeToggled(value))
}
