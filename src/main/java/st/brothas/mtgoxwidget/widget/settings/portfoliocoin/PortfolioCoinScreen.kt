/*
 * Shows a settings screen for choosing a portfolio coin and a refresh interval, driven by a view
 * model's state flow and a separate effects flow. Depending on state, it shows a spinner, an error
 * with a retry button, or the settings content. Every user action is sent to the view model as an
 * intent through processIntent. The view model answers by updating state, such as which picker is
 * open and the chosen values, or by emitting a Finish effect, which calls onFinish. The bottom
 * sheet for the open picker is drawn after the main box, so it sits above it.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliocoin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import st.brothas.mtgoxwidget.R
import st.brothas.mtgoxwidget.widget.RefreshInterval
import st.brothas.mtgoxwidget.widget.settings.ActivePicker
import st.brothas.mtgoxwidget.widget.settings.PickerBottomSheet
import st.brothas.mtgoxwidget.widget.settings.PickerItem
import st.brothas.mtgoxwidget.widget.settings.SettingsRow
import st.brothas.mtgoxwidget.widget.settings.settingsAccent
import st.brothas.mtgoxwidget.widget.settings.settingsCardBg
import st.brothas.mtgoxwidget.widget.settings.settingsDivider
import st.brothas.mtgoxwidget.widget.settings.settingsSubtitleText
import st.brothas.mtgoxwidget.widget.settings.settingsTitleText

@Composable
fun PortfolioCoinScreen(viewModel: PortfolioCoinViewModel, onFinish: () -> Unit) {
    // Collection is tied to the lifecycle, so the UI recomposes on each new state only while the
    // lifecycle is at least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so the effect starts once when the screen enters composition, is not
    // restarted by recomposition, and its collector is cancelled when the screen leaves
    // composition.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is PortfolioCoinEffect.Finish -> onFinish()
            }
        }
    }

    // One fixed background color fills the whole screen under the loading, error and content
    // states alike.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color(0xFF0E0D12))) {
        // The branches are checked in order, so a state that is both loading and in error shows
        // the spinner, and content appears only when neither flag is set.
        when {
            state.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = settingsAccent)
                }
            }
            state.isError -> {
                Box(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = stringResource(R.string.setup_error_load),
                            color = settingsSubtitleText,
                            fontSize = 16.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Sends a Retry intent; the screen leaves the error branch only when the
                        // view model publishes a state with isError cleared.
                        TextButton(
                            onClick = { viewModel.processIntent(PortfolioCoinIntent.Retry) },
                            content = { Text("Retry") },
                        )
                    }
                }
            }
            else -> {
                PortfolioCoinContent(state = state, viewModel = viewModel)
            }
        }
    }

    // Sheets are emitted outside the Box and after it, so they overlay whichever state is showing.
    // Any activePicker value other than COIN or INTERVAL shows no sheet.
    when (state.activePicker) {
        ActivePicker.COIN -> {
            // The coin sheet filters state.coins with fuzzy search and sends the picked item's
            // key. Unlike the interval sheet, it leaves dismissOnSelect at its default.
            PickerBottomSheet(
                title = stringResource(R.string.setup_coin),
                items = state.coins,
                selectedKey = state.coinKey,
                fuzzySearch = true,
                onSelect = { viewModel.processIntent(PortfolioCoinIntent.CoinPicked(it)) },
                onDismiss = { viewModel.processIntent(PortfolioCoinIntent.DismissPicker) },
            )
        }
        ActivePicker.INTERVAL -> {
            // The keys are the enum constant names, which lets onSelect map a key back with
            // RefreshInterval.valueOf. An entry named X gets key "X", and valueOf("X") returns
            // that same entry.
            val intervalItems = RefreshInterval.values().map {
                PickerItem(key = it.name, label = stringResource(it.displayResId))
            }
            PickerBottomSheet(
                title = stringResource(R.string.setup_interval),
                items = intervalItems,
                selectedKey = state.selectedInterval.name,
                fuzzySearch = false,
                onSelect = { viewModel.processIntent(PortfolioCoinIntent.IntervalPicked(RefreshInterval.valueOf(it))) },
                onDismiss = { viewModel.processIntent(PortfolioCoinIntent.DismissPicker) },
                dismissOnSelect = true,
            )
        }
        else -> {}
    }
}

@Composable
private fun PortfolioCoinContent(state: PortfolioCoinState, viewModel: PortfolioCoinViewModel) {
    // safeDrawingPadding comes before verticalScroll, so the scrolling area stays clear of system
    // bars and cutouts. The whole page scrolls when it is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.preference_lbl),
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                color = settingsTitleText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // Saving is only requested here; the screen closes only if the view model then emits
            // the Finish effect.
            IconButton(
                onClick = { viewModel.processIntent(PortfolioCoinIntent.Save) },
                content = {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = "Save",
                        tint = settingsAccent,
                    )
                },
            )
        }

        Spacer(Modifier.height(8.dp))

        // General section
        Text(
            text = stringResource(R.string.setup_category_general).uppercase(),
            modifier = Modifier.padding(start = 20.dp, bottom = 6.dp),
            color = settingsAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )

        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(16.dp),
            color = settingsCardBg,
        ) {
            Column {
                // The subtitle is the label of the coin whose key equals coinKey. If no entry
                // matches, for example before coins load, the raw key is shown instead, so coinKey
                // "abc" with no match shows "abc". A null coinKey shows an empty string.
                SettingsRow(
                    icon = Icons.Outlined.MonetizationOn,
                    title = stringResource(R.string.setup_coin),
                    subtitle = state.coins.find { it.key == state.coinKey }?.label ?: state.coinKey.orEmpty(),
                    onClick = { viewModel.processIntent(PortfolioCoinIntent.OpenCoinPicker) },
                )
                // The divider starts 68dp in from the leading edge and is 0.5dp thick.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 68.dp),
                    thickness = 0.5.dp,
                    color = settingsDivider,
                )
                // This uses the same displayResId as the interval sheet's labels, so the row and
                // the sheet show matching text for the selected interval.
                SettingsRow(
                    icon = Icons.Outlined.Schedule,
                    title = stringResource(R.string.setup_interval),
                    subtitle = stringResource(state.selectedInterval.displayResId),
                    onClick = { viewModel.processIntent(PortfolioCoinIntent.OpenIntervalPicker) },
                )
            }
        }

        // Leaves 32dp of empty space after the card at the bottom of the scrolled content.
        Spacer(Modifier.height(32.dp))
    }
}
