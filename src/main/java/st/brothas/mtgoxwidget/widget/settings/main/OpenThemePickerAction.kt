/*
 * Turns a no-argument click callback into the view model's OpenThemePicker intent.
 */
package st.brothas.mtgoxwidget.widget.settings.main

internal class OpenThemePickerAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.processIntent(SettingsIntent.OpenThemePicker)
}
