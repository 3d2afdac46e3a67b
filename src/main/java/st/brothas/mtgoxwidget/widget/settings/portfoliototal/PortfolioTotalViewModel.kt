/*
 * Drives the settings screen for the portfolio-total widget. It reads the widget id and type from
 * the SavedStateHandle and builds an initial state with the refresh interval. The screen stays in
 * loading until the coin data repository reports its first event. processIntent turns user intents
 * into copies of the state in the StateFlow, and a picked interval is also written back to the
 * handle. Save is refused while loading. Otherwise it stores the interval, asks the widget to
 * update and emits a one-shot Finish effect.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliototal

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
import st.brothas.mtgoxwidget.widget.portfolio.total.PortfolioTotalWidgetProvider
import st.brothas.mtgoxwidget.widget.settings.ActivePicker
import st.brothas.mtgoxwidget.widget.settings.data.CoinDataEvent
import st.brothas.mtgoxwidget.widget.settings.data.CoinDataRepository

/**
 * These are keys into the SavedStateHandle, and the widget-type key must match the literal the
 * factory writes.
 */
private const val KEY_INTERVAL    = "pt_interval"
private const val KEY_WIDGET_TYPE = "widget_type"

class PortfolioTotalViewModel(
    app: Application,
    private val handle: SavedStateHandle,
) : AndroidViewModel(app) {

    private val repository = CoinDataRepository(app)

    /**
     * If the handle has no id, this falls back to INVALID_APPWIDGET_ID, and that id is what Save
     * then uses.
     */
    private val widgetId: Int = handle[AppWidgetManager.EXTRA_APPWIDGET_ID] ?: AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * The stored name is parsed with valueOf, which throws if it names no WidgetType constant, and
     * an absent value gives PORTFOLIO_TOTAL_TYPE.
     */
    private val widgetType: WidgetType = handle.get<String>(KEY_WIDGET_TYPE)
        ?.let { WidgetType.valueOf(it) } ?: WidgetType.PORTFOLIO_TOTAL_TYPE

    /**
     * buildInitialState reads widgetId and widgetType, so those properties must be declared above
     * this one to be initialized first.
     */
    private val _state = MutableStateFlow(buildInitialState())
    val state: StateFlow<PortfolioTotalState> = _state.asStateFlow()

    /**
     * The single buffered slot lets the Finish emit return without waiting on a slow collector.
     */
    private val _effects = MutableSharedFlow<PortfolioTotalEffect>(extraBufferCapacity = 1)
    val effects: SharedFlow<PortfolioTotalEffect> = _effects.asSharedFlow()

    init {
        // The wait runs on viewModelScope, so it is cancelled when the ViewModel is cleared.
        waitForCoinData()
    }

    fun processIntent(intent: PortfolioTotalIntent) {
        when (intent) {
            is PortfolioTotalIntent.OpenIntervalPicker ->
                _state.update { it.copy(activePicker = ActivePicker.INTERVAL) }

            is PortfolioTotalIntent.DismissPicker ->
                _state.update { it.copy(activePicker = null) }

            is PortfolioTotalIntent.IntervalPicked -> {
                _state.update { it.copy(selectedInterval = intent.interval, activePicker = null) }
                handle[KEY_INTERVAL] = intent.interval.name
            }

            is PortfolioTotalIntent.Save -> {
                // A Save that arrives while loading is dropped, not queued.
                if (!_state.value.isLoading) performSave()
            }

            is PortfolioTotalIntent.Retry -> {
                // The state returns to loading before a fresh wait, so the old error is cleared at
                // once.
                _state.update { it.copy(isLoading = true, isError = false) }
                waitForCoinData()
            }
        }
    }

    private fun waitForCoinData() {
        viewModelScope.launch {
            // Only the first event counts, and any event other than Error clears both flags.
            val event = repository.waitForData().first()
            if (event is CoinDataEvent.Error) {
                _state.update { it.copy(isLoading = false, isError = true) }
            } else {
                _state.update { it.copy(isLoading = false, isError = false) }
            }
        }
    }

    private fun buildInitialState(): PortfolioTotalState {
        val context = getApplication<Application>()
        // An interval name saved in the handle wins over the stored setting, so an unsaved pick
        // lasts until Save.
        val interval = handle.get<String>(KEY_INTERVAL)
            ?.let { RefreshInterval.valueOf(it) }
            ?: WidgetStore.getRefreshInterval(context, widgetId, widgetType)

        return PortfolioTotalState(
            widgetId         = widgetId,
            widgetType       = widgetType,
            isLoading        = true,
            selectedInterval = interval!!,
        )
    }

    private fun performSave() {
        val s       = _state.value
        val context = getApplication<Application>()
        // The interval is written before the widget update, and Finish is emitted last.
        WidgetStore.setRefreshInterval(context, s.widgetId, s.selectedInterval, s.widgetType)
        PortfolioTotalWidgetProvider.updateWidget(
            context,
            AppWidgetManager.getInstance(context),
            s.widgetId,
        )
        viewModelScope.launch { _effects.emit(PortfolioTotalEffect.Finish) }
    }
}
