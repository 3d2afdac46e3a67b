/*
 * Renders the group of display toggles inside an animated visibility region. Each toggle row is
 * preceded by a thin indented divider, reads its checked value from the SettingsState, and sends
 * changes to the view model through its own action object. The update-time toggle and its divider
 * appear only when the widget type is not TWO_X_ONE.
 */
package st.brothas.mtgoxwidget.widget.settings.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ShowChart
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import st.brothas.mtgoxwidget.R
import st.brothas.mtgoxwidget.WidgetType
import st.brothas.mtgoxwidget.widget.settings.settingsDivider

/**
 * Keeps the state and view model passed at construction, and invoke reads the state fields from
 * this instance rather than observing them.
 */
internal class AnimatedSettingsContent(
    private val state: SettingsState,
    private val viewModel: SettingsViewModel
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column {
            // Every divider uses the same 68.dp start indent, 0.5.dp thickness and colour, so
            // change all three copies together to keep the rows aligned.
            HorizontalDivider(
                modifier = Modifier.padding(start = 68.dp),
                thickness = 0.5.dp,
                color = settingsDivider
            )
            ToggleRow(
                icon = Icons.Outlined.Business,
                label = stringResource(R.string.setup_displ_name),
                checked = state.showExchangeName,
                onCheckedChange = ShowExchangeToggleAction(viewModel)
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 68.dp),
                thickness = 0.5.dp,
                color = settingsDivider
            )
            ToggleRow(
                icon = Icons.AutoMirrored.Outlined.ShowChart,
                label = stringResource(R.string.setup_displ_hilo),
                checked = state.showHighLow,
                onCheckedChange = ShowHighLowToggleAction(viewModel)
            )
            // For TWO_X_ONE the column ends after the high/low row, with no trailing divider.
            if (state.widgetType != WidgetType.TWO_X_ONE) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 68.dp),
                    thickness = 0.5.dp,
                    color = settingsDivider
                )
                ToggleRow(
                    icon = Icons.Outlined.AccessTime,
                    label = stringResource(R.string.setup_displ_upd_time),
                    checked = state.showUpdateTime,
                    onCheckedChange = ShowTimeToggleAction(viewModel)
                )
            }
        }
    }
}
