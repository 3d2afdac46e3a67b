package st.brothas.mtgoxwidget.widget.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A tappable settings row: icon, title and the current value below it. Laid out like ToggleRow
 * (16dp padding, 40dp icon box, 12dp text inset), so the 68dp divider insets line up.
 */
@Composable
fun SettingsRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, modifier = Modifier.size(22.dp), tint = settingsAccent)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = settingsTitleText, fontSize = 15.sp)
            Text(subtitle, color = settingsSubtitleText, fontSize = 13.sp)
        }
    }
}
