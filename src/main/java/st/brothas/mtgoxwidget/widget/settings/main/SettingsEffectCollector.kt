/*
 * Collects settings effects and calls onFinish only for a Finish effect; it ignores every other
 * effect.
 */
package st.brothas.mtgoxwidget.widget.settings.main

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsEffectCollector(private val onFinish: () -> Unit) : FlowCollector<SettingsEffect> {
    override suspend fun emit(value: SettingsEffect) {
        (value as? SettingsEffect.Finish)?.let { onFinish() }
    }
}
