/*
 * Draws a settings screen from the view model's state flow and sends each user action back through
 * processIntent as a PortfolioTotalIntent. The state picks one of three bodies: a spinner, an
 * error message with a retry button, or a scrollable form with a save button and a
 * refresh-interval row. Tapping the row asks the view model to open the interval picker, and the
 * bottom sheet appears once state.activePicker becomes INTERVAL. The screen closes only when the
 * view model emits a Finish effect, which calls onFinish.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliototal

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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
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
import st.brothas.mtgoxwidget.widget.settings.settingsSubtitleText
import st.brothas.mtgoxwidget.widget.settings.settingsTitleText

@Composable
fun PortfolioTotalScreen(
    viewModel: PortfolioTotalViewModel,
    onFinish: () -> Unit,
) {
    // Collects only while the lifecycle is at least started. Each new state causes a
    // recomposition, so every branch below reads the latest flags and selections.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so the collector starts once and is not restarted on recomposition. It is
    // cancelled when this composable leaves the composition.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is PortfolioTotalEffect.Finish -> onFinish()
            }
        }
    }

    // Only the inner bodies apply safeDrawingPadding, so this dark backdrop also paints behind the
    // system bars.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color(0xFF0E0D12))) {

        // The branches are checked in order. A state with both isLoading and isError set shows the
        // spinner, and the form appears only when neither flag is set.
        when {
            state.isLoading -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = settingsAccent)
            }
            state.isError -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = stringResource(R.string.setup_error_load),
                        color = settingsSubtitleText,
                        fontSize = 16.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The button only sends Retry. Clearing the error and loading again is left to
                    // the view model, which drives the screen back through the loading branch by
                    // changing state.
                    TextButton(onClick = { viewModel.processIntent(PortfolioTotalIntent.Retry) }) {
                        Text(stringResource(R.string.setup_retry))
                    }
                }
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                // ── Title bar with save action ─────────────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title all leftover width in the row, which pins the
                    // save button to the trailing edge.
                    Text(
                        text = stringResource(R.string.preference_lbl),
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                        color = settingsTitleText,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Save only sends an intent and does not close anything here. The screen
                    // leaves only if the view model later emits Finish.
                    IconButton(
                        onClick = { viewModel.processIntent(PortfolioTotalIntent.Save) },
                        content = { Icon(Icons.Default.Check, contentDescription = "Save", tint = settingsAccent) },
                    )
                }
                Spacer(Modifier.height(8.dp))

                // ── Interval ───────────────────────────────────────────────────────
                Text(
                    text = stringResource(R.string.setup_category_general).uppercase(),
                    modifier = Modifier.padding(start = 20.dp, bottom = 6.dp),
                    color = settingsAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = settingsCardBg,
                ) {
                    // The subtitle is resolved from the selected interval's displayResId on every
                    // recomposition, so it changes as soon as state.selectedInterval does.
                    SettingsRow(
                        icon = Icons.Outlined.Schedule,
                        title = stringResource(R.string.setup_interval),
                        subtitle = stringResource(state.selectedInterval.displayResId),
                        onClick = { viewModel.processIntent(PortfolioTotalIntent.OpenIntervalPicker) },
                    )
                }

                // Leaves trailing space below the last card so it does not end flush with the
                // bottom of the scroll area.
                Spacer(Modifier.height(32.dp))
            }
        }
    }

    // The sheet is composed after the Box and outside the when, so it sits on top of whichever
    // body is showing, even the spinner or error view. Any activePicker value other than INTERVAL
    // draws nothing.
    if (state.activePicker != null) {
        if (state.activePicker == ActivePicker.INTERVAL) {
            val items = RefreshInterval.values().map {
                // Picker items are keyed by enum name so onSelect can map back with
                // RefreshInterval.valueOf; the name and the valueOf lookup must stay in step or
                // the pick throws.
                PickerItem(it.name, stringResource(it.displayResId))
            }
            // selectedKey uses the same enum name as the item keys, so the current interval is the
            // one marked as selected. Search is turned off, and the sheet is dismissed after a
            // pick, while the view model is told separately through IntervalPicked or
            // DismissPicker.
            PickerBottomSheet(
                title = stringResource(R.string.setup_interval),
                items = items,
                selectedKey = state.selectedInterval.name,
                fuzzySearch = false,
                onSelect = { name -> viewModel.processIntent(PortfolioTotalIntent.IntervalPicked(RefreshInterval.valueOf(name))) },
                onDismiss = { viewModel.processIntent(PortfolioTotalIntent.DismissPicker) },
                dismissOnSelect = true,
            )
        }
    }
}
