/*
 * Turns a no-argument click callback into the view model's OpenIntervalPicker intent.
 */
package st.brothas.mtgoxwidget.widget.settings.main

internal class OpenIntervalPickerAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.processIntent(SettingsIntent.OpenIntervalPicker)
}
