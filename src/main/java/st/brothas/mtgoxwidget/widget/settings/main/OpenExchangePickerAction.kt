/*
 * Turns a no-argument click callback into the view model's OpenExchangePicker intent.
 */
package st.brothas.mtgoxwidget.widget.settings.main

internal class OpenExchangePickerAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.processIntent(SettingsIntent.OpenExchangePicker)
}
