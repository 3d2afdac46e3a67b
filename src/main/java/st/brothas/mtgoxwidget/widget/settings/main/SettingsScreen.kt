/*
 * Builds the Compose settings screen for a price widget and routes every user action to the view
 * model as a SettingsIntent through processIntent. The screen reads the view model's state flow
 * and shows a spinner, an error view with a retry button, or the settings content, in that order
 * of priority. A separate collector handles one-shot effects: it closes the screen or shows a
 * toast when saving fails. The picker bottom sheet is chosen only by state.activePicker and is
 * emitted outside the main Box, so it does not depend on the loading or error branch. ToggleRow is
 * a reusable labelled switch with internal visibility.
 */
package st.brothas.mtgoxwidget.widget.settings.main

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.MonetizationOn
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import st.brothas.mtgoxwidget.R
import st.brothas.mtgoxwidget.WidgetType
import st.brothas.mtgoxwidget.widget.RefreshInterval
import st.brothas.mtgoxwidget.widget.Theme
import st.brothas.mtgoxwidget.widget.settings.ActivePicker
import st.brothas.mtgoxwidget.widget.settings.PickerBottomSheet
import st.brothas.mtgoxwidget.widget.settings.PickerItem
import st.brothas.mtgoxwidget.widget.settings.SettingsRow
import st.brothas.mtgoxwidget.widget.settings.settingsAccent
import st.brothas.mtgoxwidget.widget.settings.settingsCardBg
import st.brothas.mtgoxwidget.widget.settings.settingsDivider
import st.brothas.mtgoxwidget.widget.settings.settingsSubtitleText
import st.brothas.mtgoxwidget.widget.settings.settingsTitleText

/**
 * Keeps no state of its own. Each change goes to the view model, and the screen redraws from the
 * next state it emits. onFinish is called only when the view model sends a Finish effect, never
 * directly from a click.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onFinish: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // emitted in the background is picked up on return. Each new value triggers recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keying on Unit starts this collector once, on first composition, and recomposition does not
    // restart it. It is cancelled when the screen leaves composition. Effects travel apart from
    // state so that a Finish or a toast is handled once and is not replayed on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is SettingsEffect.Finish -> onFinish()
                is SettingsEffect.SaveError ->
                    Toast.makeText(context, R.string.setup_save_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // A fixed opaque background fills the whole window. Each branch below then applies its own
    // safe-drawing padding, so the background also runs behind the system bars.
    Box(Modifier.fillMaxSize().background(Color(0xFF0E0D12))) {
        when {
            // isLoading is checked before isError, so the spinner wins if both flags are set. Only
            // when neither is set does the content render.
            state.isLoading -> Box(
                Modifier.fillMaxSize().safeDrawingPadding(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = settingsAccent)
            }

            state.isError -> Box(
                Modifier.fillMaxSize().safeDrawingPadding(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.setup_error_load), color = settingsSubtitleText, fontSize = 16.sp)
                    Spacer(Modifier.height(12.dp))
                    // Retry hands the reload back to the view model. The screen leaves this branch
                    // once the next state clears isError.
                    TextButton(onClick = { viewModel.processIntent(SettingsIntent.Retry) }) {
                        Text(stringResource(R.string.setup_retry), color = settingsAccent, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            else -> SettingsContent(state, viewModel)
        }
    }

    // This is evaluated on every composition next to the main Box, so a sheet can show over any
    // branch. A null or any other picker value matches the else branch and shows no sheet. Both
    // onSelect and onDismiss report back through intents, so closing the sheet depends on the view
    // model resetting activePicker.
    when (state.activePicker) {
        ActivePicker.COIN -> PickerBottomSheet(
            title = stringResource(R.string.setup_coin),
            items = state.coins,
            selectedKey = state.coinKey,
            fuzzySearch = true,
            onSelect = { viewModel.processIntent(SettingsIntent.CoinPicked(it)) },
            onDismiss = { viewModel.processIntent(SettingsIntent.DismissPicker) },
        )
        ActivePicker.EXCHANGE -> PickerBottomSheet(
            title = stringResource(R.string.setup_exchange),
            items = state.exchanges,
            selectedKey = state.exchangeKey,
            fuzzySearch = true,
            onSelect = { viewModel.processIntent(SettingsIntent.ExchangePicked(it)) },
            onDismiss = { viewModel.processIntent(SettingsIntent.DismissPicker) },
        )
        ActivePicker.CURRENCY -> PickerBottomSheet(
            title = stringResource(R.string.setup_currency),
            items = state.currencies,
            selectedKey = state.currencyKey,
            fuzzySearch = true,
            onSelect = { viewModel.processIntent(SettingsIntent.CurrencyPicked(it)) },
            onDismiss = { viewModel.processIntent(SettingsIntent.DismissPicker) },
        )
        // Interval items use each enum entry's name as the key, and valueOf turns the chosen key
        // back into the entry. For example, a RefreshInterval entry named X gives key "X", and
        // valueOf("X") returns that entry. The selected key is built the same way from the current
        // interval.
        ActivePicker.INTERVAL -> PickerBottomSheet(
            title = stringResource(R.string.setup_interval),
            items = RefreshInterval.entries.map { PickerItem(it.name, stringResource(it.displayResId)) },
            selectedKey = state.selectedInterval.name,
            fuzzySearch = false,
            onSelect = { viewModel.processIntent(SettingsIntent.IntervalPicked(RefreshInterval.valueOf(it))) },
            onDismiss = { viewModel.processIntent(SettingsIntent.DismissPicker) },
            true,
        )
        ActivePicker.THEME -> {
            // Any widget type other than TWO_X_ONE counts as the one-by-one case, including a null
            // widgetType. That choice decides which set of themes and labels is offered.
            val isOneXOne = state.widgetType != WidgetType.TWO_X_ONE
            val values = Theme.getValues(isOneXOne)
            val labels = Theme.getLabels(context, isOneXOne)
            // values and labels are read as parallel lists indexed by the labels' indices, so
            // values needs at least as many entries as labels. Each value is passed to
            // Theme.valueOf on select and compared with selectedTheme.name, so values are expected
            // to be Theme entry names.
            PickerBottomSheet(
                title = stringResource(R.string.setup_theme),
                items = labels.indices.map { PickerItem(values[it], labels[it]) },
                selectedKey = state.selectedTheme.name,
                fuzzySearch = false,
                onSelect = { viewModel.processIntent(SettingsIntent.ThemePicked(Theme.valueOf(it))) },
                onDismiss = { viewModel.processIntent(SettingsIntent.DismissPicker) },
            )
        }
        else -> Unit
    }
}

// ── Main Content ──────────────────────────────────────────────────────────────

@Composable
private fun SettingsContent(state: SettingsState, model: SettingsViewModel) {
    // Each current item is found by matching its key in the loaded lists. If there is no match,
    // the row subtitle falls back to the raw key and then to an empty string.
    val currentCoin = state.coins.firstOrNull { it.key == state.coinKey }
    val currentExchange = state.exchanges.firstOrNull { it.key == state.exchangeKey }
    val currentCurrency = state.currencies.firstOrNull { it.key == state.currencyKey }
    Column(
        Modifier.fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Header ────────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.preference_lbl),
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                color = settingsTitleText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // The check button only sends Save and does not close the screen itself. The outcome
            // comes back through the effects collector as either Finish or a SaveError toast.
            IconButton(onClick = { model.processIntent(SettingsIntent.Save) }) {
                Icon(Icons.Filled.Check, contentDescription = "Save", tint = settingsAccent, modifier = Modifier.size(26.dp))
            }
        }

        Spacer(Modifier.height(8.dp))

        // ── General Section ───────────────────────────────────────────────
        Text(
            text = stringResource(R.string.setup_category_general).uppercase(Locale.ROOT),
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
                SettingsRow(
                    icon = Icons.Outlined.MonetizationOn,
                    title = stringResource(R.string.setup_coin),
                    subtitle = currentCoin?.label ?: state.coinKey ?: "",
                    onClick = { model.processIntent(SettingsIntent.OpenPicker(ActivePicker.COIN)) },
                )
                // The 68dp start inset equals ToggleRow's 16dp horizontal padding plus its 40dp
                // icon box plus its 12dp text gap. The divider therefore starts where row text
                // starts, not under the icon.
                HorizontalDivider(modifier = Modifier.padding(start = 68.dp), thickness = 0.5.dp, color = settingsDivider)
                SettingsRow(
                    icon = Icons.Outlined.SwapHoriz,
                    title = stringResource(R.string.setup_exchange),
                    subtitle = currentExchange?.label ?: state.exchangeKey ?: "",
                    onClick = { model.processIntent(SettingsIntent.OpenPicker(ActivePicker.EXCHANGE)) },
                )
                HorizontalDivider(modifier = Modifier.padding(start = 68.dp), thickness = 0.5.dp, color = settingsDivider)
                SettingsRow(
                    icon = Icons.Outlined.AttachMoney,
                    title = stringResource(R.string.setup_currency),
                    subtitle = currentCurrency?.label ?: state.currencyKey ?: "",
                    onClick = { model.processIntent(SettingsIntent.OpenPicker(ActivePicker.CURRENCY)) },
                )
                HorizontalDivider(modifier = Modifier.padding(start = 68.dp), thickness = 0.5.dp, color = settingsDivider)
                SettingsRow(
                    icon = Icons.Outlined.Schedule,
                    title = stringResource(R.string.setup_interval),
                    subtitle = stringResource(state.selectedInterval.displayResId),
                    onClick = { model.processIntent(SettingsIntent.OpenPicker(ActivePicker.INTERVAL)) },
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // ── View Section ──────────────────────────────────
        Text(
            text = stringResource(R.string.setup_category_view).uppercase(Locale.ROOT),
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
                SettingsRow(
                    icon = Icons.Outlined.Palette,
                    title = stringResource(R.string.setup_theme),
                    subtitle = stringResource(state.selectedTheme.displayResId),
                    onClick = { model.processIntent(SettingsIntent.OpenPicker(ActivePicker.THEME)) },
                )

                // The extra view options appear only when the selected theme is not LIGHT.
                // Switching to or from LIGHT animates this block in or out instead of snapping.
                AnimatedVisibility(visible = state.selectedTheme != Theme.LIGHT) {
                    with(AnimatedSettingsContent(state, model)) { invoke() }
                }
            }
        }

        // The bottom spacer leaves room after the last card, so the scrolled end is not flush with
        // the screen edge.
        Spacer(Modifier.height(32.dp))
    }
}

// ── Toggle Row ────────────────────────────────────────────────────────────────

@Composable
internal fun ToggleRow(
    icon: ImageVector,
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The state is hoisted. A tap anywhere on the row sends the inverse of checked, and the Switch
    // reports its own changes through the same callback. The visible value changes only when the
    // caller passes a new checked. Placing clickable before padding makes the padded area part of
    // the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            // The icon has no content description because the label Text next to it already names
            // the row for accessibility.
            Icon(icon, null, modifier = Modifier.size(22.dp), tint = settingsAccent)
        }
        Text(label, modifier = Modifier.weight(1f).padding(start = 12.dp), color = settingsTitleText, fontSize = 15.sp)
        // Fixed thumb and track colours keep the switch matching the dark settings palette in both
        // positions, rather than following the default theme colours.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = settingsAccent,
                uncheckedThumbColor = Color.Gray,
                uncheckedTrackColor = Color(0xFF3A3540),
            ),
        )
    }
}
