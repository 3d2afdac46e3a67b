/*
 * Keeps two composable lambdas as fixed values, so every caller gets the same lambda instance.
 * Both take their color from settingsAccent. retryLabel has a RowScope receiver, so it can fill a
 * Row-based content slot such as a Material 3 button's.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliocoin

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
 * saveIcon takes no receiver, reads its accessibility description from a string resource and draws
 * the icon at 28 dp.
 */
internal object ComposableSingletonsPortfolioCoinScreenKt {
  // Label of the retry button shown on load errors.
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Retry",
      modifier = Modifier,
      color = settingsAccent,
    )
  }

  // Save icon of the settings screen.
  internal val saveIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Check,
      contentDescription = stringResource(R.string.save_lbl),
      modifier = Modifier.size(28.dp),
      tint = settingsAccent,
    )
  }
}
