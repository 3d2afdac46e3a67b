package st.brothas.mtgoxwidget.widget.settings.portfoliototal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import st.brothas.mtgoxwidget.R
import st.brothas.mtgoxwidget.widget.settings.settingsAccent

// Label of the retry button shown in the error state.
internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Retry", color = settingsAccent)
}

// Save icon in the accent colour.
internal val saveIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = stringResource(R.string.save_lbl),
        modifier = Modifier.size(28.dp),
        tint = settingsAccent,
    )
}
