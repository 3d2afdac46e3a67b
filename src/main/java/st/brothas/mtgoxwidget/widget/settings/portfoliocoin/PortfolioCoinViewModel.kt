/*
 * Drives the settings screen for one portfolio-coin widget. Input arrives as intents and output is
 * a single StateFlow plus one-shot effects. Initial state prefers values kept in the
 * SavedStateHandle and falls back to WidgetStore. A coroutine then waits for the repository's
 * first data event and fills in the coin list. Picks are mirrored into the handle so they survive
 * process death, and Save writes to WidgetStore, refreshes the widget, then emits Finish.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliocoin

import android.app.Application
import android.appwidget.AppWidgetManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import st.brothas.mtgoxwidget.WidgetType
import st.brothas.mtgoxwidget.widget.RefreshInterval
import st.brothas.mtgoxwidget.widget.WidgetStore
import st.brothas.mtgoxwidget.widget.portfolio.coin.PortfolioCoinWidgetProvider
import st.brothas.mtgoxwidget.widget.settings.ActivePicker
import st.brothas.mtgoxwidget.widget.settings.PickerItem
import st.brothas.mtgoxwidget.widget.settings.data.CoinDataEvent
import st.brothas.mtgoxwidget.widget.settings.data.CoinDataRepository

private const val KEY_COIN = "pc_coin"
private const val KEY_INTERVAL = "pc_interval"
private const val KEY_WIDGET_TYPE = "widget_type"

class PortfolioCoinViewModel(
    app: Application,
    private val handle: SavedStateHandle,
) : AndroidViewModel(app) {

    private val repository = CoinDataRepository(app)
    /**
     * The factory seeds this key from the launching intent, so it is INVALID_APPWIDGET_ID only
     * when the intent carried no id.
     */
    private val widgetId: Int = handle[AppWidgetManager.EXTRA_APPWIDGET_ID] ?: AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * A missing name defaults to PORTFOLIO_COIN_TYPE, but a name that matches no enum constant
     * makes valueOf throw.
     */
    private val widgetType: WidgetType =
        handle.get<String>(KEY_WIDGET_TYPE)?.let { WidgetType.valueOf(it) }
            ?: WidgetType.PORTFOLIO_COIN_TYPE

    /**
     * Property initialisers run in declaration order, so handle, widgetId and widgetType must stay
     * above this line because buildInitialState reads them.
     */
    private val _state = MutableStateFlow(buildInitialState())
    val state: StateFlow<PortfolioCoinState> = _state.asStateFlow()

    /**
     * The extra slot lets an emit finish without suspending while a subscriber is slow. With no
     * subscriber at all the effect is lost, since there is no replay.
     */
    private val _effects = MutableSharedFlow<PortfolioCoinEffect>(extraBufferCapacity = 1)
    val effects: SharedFlow<PortfolioCoinEffect> = _effects.asSharedFlow()

    init {
        loadInitialData()
    }

    fun processIntent(intent: PortfolioCoinIntent) {
        when (intent) {
            is PortfolioCoinIntent.OpenCoinPicker -> {
                // The coin picker stays closed until loadInitialData has filled the coin list.
                if (_state.value.coins.isNotEmpty()) {
                    _state.update { it.copy(activePicker = ActivePicker.COIN) }
                }
            }
            is PortfolioCoinIntent.OpenIntervalPicker -> {
                _state.update { it.copy(activePicker = ActivePicker.INTERVAL) }
            }
            is PortfolioCoinIntent.DismissPicker -> {
                _state.update { it.copy(activePicker = null) }
            }
            is PortfolioCoinIntent.CoinPicked -> {
                _state.update { it.copy(coinKey = intent.key) }
                // Writing to the handle makes buildInitialState pick this coin over the stored one
                // after recreation.
                handle[KEY_COIN] = intent.key
            }
            is PortfolioCoinIntent.IntervalPicked -> {
                _state.update { it.copy(selectedInterval = intent.interval) }
                // The name is stored so buildInitialState can turn it back into an enum with
                // valueOf.
                handle[KEY_INTERVAL] = intent.interval.name
            }
            is PortfolioCoinIntent.Save -> performSave()
            is PortfolioCoinIntent.Retry -> {
                // Flags are reset first so the UI leaves the error view while the new load runs.
                _state.update { it.copy(isLoading = true, isError = false) }
                loadInitialData()
            }
        }
    }

    private fun buildInitialState(): PortfolioCoinState {
        val ctx = getApplication<Application>()
        // A coin chosen before process death wins over the one saved for the widget; both may be
        // null.
        val coinKey = handle.get<String>(KEY_COIN) ?: WidgetStore.getCoin(ctx, widgetId, widgetType)
        val intervalName = handle.get<String>(KEY_INTERVAL)
        val interval = intervalName?.let { RefreshInterval.valueOf(it) }
            ?: WidgetStore.getRefreshInterval(ctx, widgetId, widgetType)
        return PortfolioCoinState(
            isLoading = true,
            widgetId = widgetId,
            widgetType = widgetType,
            coinKey = coinKey,
            selectedInterval = interval,
        )
    }

    private fun loadInitialData() {
        viewModelScope.launch {
            // first() suspends until one event arrives, then stops collecting.
            val event = repository.waitForData().first()
            if (event is CoinDataEvent.Error) {
                _state.update { it.copy(isLoading = false, isError = true) }
                return@launch
            }
            val coinData = repository.loadPortfolioCoins()
            if (coinData == null) {
                _state.update { it.copy(isLoading = false, isError = true) }
                return@launch
            }
            // zip pairs by position and stops at the shorter list, so 3 keys with 2 captions give
            // 2 items.
            val coins = coinData.keys.zip(coinData.captions)
                .map { (key, caption) -> PickerItem(key, caption) }
            // No stored or restored coin: use the first coin
            val selectedKey = _state.value.coinKey ?: coins.firstOrNull()?.key
            _state.update { it.copy(isLoading = false, isError = false, coins = coins, coinKey = selectedKey) }
            // Keep the chosen coin in the saved state
            if (selectedKey != null) {
                handle[KEY_COIN] = selectedKey
            }
        }
    }

    private fun performSave() {
        val current = _state.value
        // Without a coin nothing is written and no Finish is sent.
        if (current.coinKey == null) return
        val ctx = getApplication<Application>()
        WidgetStore.setCoin(ctx, current.widgetId, current.coinKey, current.widgetType)
        WidgetStore.setRefreshInterval(ctx, current.widgetId, current.selectedInterval, current.widgetType)
        // The widget is redrawn at once with the new coin and interval.
        PortfolioCoinWidgetProvider.updateWidget(ctx, AppWidgetManager.getInstance(ctx), current.widgetId)
        // emit is a suspend function, so it is called inside a coroutine.
        viewModelScope.launch { _effects.emit(PortfolioCoinEffect.Finish) }
    }
}
