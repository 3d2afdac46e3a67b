package st.brothas.mtgoxwidget.widget.settings.main

/**
 * One-shot effects of the settings screen.
 */
sealed class SettingsEffect {
    /** Configuration saved; the screen can close. */
    object Finish : SettingsEffect()

    /** Configuration could not be saved. */
    object SaveError : SettingsEffect()
}
