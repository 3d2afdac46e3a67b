/*
 * Keeps two composable lambdas for the settings screen as vals in nested objects, so each is built
 * once and the same instance is reused: a RowScope retry label that fits a button's content slot,
 * and a check-mark save icon, both colored with settingsAccent.
 */
package st.brothas.mtgoxwidget.widget.settings.main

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

/**
 * Shared composable lambdas used by the settings screen.
 */
object ComposableSingletons {
    object SettingsScreenKt {
        /**
         * Content of the retry button.
         */
        internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text("Retry", color = settingsAccent)
        }

        /**
         * Save icon.
         */
        internal val saveIcon = @Composable {
            // The content description is read from save_lbl during composition, so it follows the
            // current locale.
            Icon(
                Icons.Default.Check,
                contentDescription = stringResource(R.string.save_lbl),
                tint = settingsAccent,
                modifier = Modifier.size(28.dp)
            )
        }
    }
}
