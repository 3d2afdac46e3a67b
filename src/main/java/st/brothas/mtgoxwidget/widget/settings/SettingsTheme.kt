package st.brothas.mtgoxwidget.widget.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Colours of the dark widget settings screens, drawn on their Color(0xFF0E0D12) backdrop. */
val settingsAccent = Color(0xFFF7931A)
val settingsCardBg = Color(0xFF1C1A22)
val settingsDivider = Color(0xFF34313C)
val settingsTitleText = Color(0xFFF2F0F5)
val settingsSubtitleText = Color(0xFF9E99A8)

/** The dark Material theme the widget settings screens are drawn in. */
@Composable
fun SettingsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = settingsAccent,
            surface = settingsCardBg,
            surfaceContainerLow = settingsCardBg,
            background = Color(0xFF0E0D12),
            onSurface = settingsTitleText,
            onSurfaceVariant = settingsSubtitleText,
        ),
        content = content,
    )
}
