/*
 * Drives the widget settings screen by turning user intents into new SettingsState values on one
 * StateFlow, and by sending one-off SettingsEffect signals for a failed or finished save. Initial
 * values come from the SavedStateHandle first and WidgetStore second. Once the repository reports
 * its data ready, the coin, exchange and currency lists load in that order, because each list
 * needs the key chosen before it. Each chosen key is also written to the handle, so a recreated
 * view model starts from it. Saving writes the state to WidgetStore, asks the widget to update,
 * then emits Finish.
 */
package st.brothas.mtgoxwidget.widget.settings.main

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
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
import st.brothas.mtgoxwidget.widget.Theme
import st.brothas.mtgoxwidget.widget.UpdateWidgetRatesTask
import st.brothas.mtgoxwidget.widget.WidgetStore
import st.brothas.mtgoxwidget.widget.settings.ActivePicker
import st.brothas.mtgoxwidget.widget.settings.PickerItem
import st.brothas.mtgoxwidget.widget.settings.data.CoinDataEvent
import st.brothas.mtgoxwidget.widget.settings.data.CoinDataRepository

/**
 * Keys for picked values kept in the SavedStateHandle. Interval and theme are stored as enum names
 * and read back with valueOf.
 */
private const val KEY_COIN = "vm_coin"
private const val KEY_EXCHANGE = "vm_exchange"
private const val KEY_CURRENCY = "vm_currency"
private const val KEY_INTERVAL = "vm_interval"
private const val KEY_THEME = "vm_theme"
/**
 * Public so that SettingsViewModelFactory can write the widget type's enum name under this key
 * before the view model is built.
 */
const val KEY_WIDGET_TYPE = "widget_type"

public class SettingsViewModel(
    app: Application,
    private val handle: SavedStateHandle,
) : AndroidViewModel(app) {

    /**
     * Supplies the readiness event and the coin, exchange and currency lists. A null result from
     * any load call is treated as an error.
     */
    private val repository = CoinDataRepository(app)
    /**
     * Only the loads started by onCoinPicked and onExchangePicked are kept here. A new pick
     * cancels the running one, so an older result cannot overwrite a newer selection.
     */
    private var activeLoadJob: Job? = null

    /**
     * The factory fills this key from the launching intent, falling back to INVALID_APPWIDGET_ID.
     */
    private val widgetId: Int =
        handle.get<Int>(AppWidgetManager.EXTRA_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * This must be declared, like widgetId, before _state, because buildInitialState reads both
     * and property initializers run in declaration order. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private val widgetType: WidgetType =
        handle.get<String>(KEY_WIDGET_TYPE)
            ?.let { WidgetType.valueOf(it) }
            ?: WidgetType.SMALL

    /**
     * Built synchronously with isLoading true, so the screen shows a loading state until
     * loadCoinChain finishes or fails.
     */
    private val _state = MutableStateFlow(buildInitialState())

    // Public read-only flow
    public val state: StateFlow<SettingsState> = _state.asStateFlow()

    /**
     * Without replay, an effect emitted while nothing collects is dropped. The one-slot buffer
     * lets emit return without waiting for a slow collector.
     */
    private val _effects = MutableSharedFlow<SettingsEffect>(extraBufferCapacity = 1)
    public val effects: SharedFlow<SettingsEffect> = _effects.asSharedFlow()

    /**
     * This block runs after _state is initialized, which loadInitialData needs because it reads
     * and updates the state.
     */
    init {
        loadInitialData()
    }

    /**
     * Single entry point for UI events. Each branch replaces state through update, and only the
     * pick branches also persist their value to the handle.
     */
    public fun processIntent(intent: SettingsIntent) {
        when (intent) {
            is SettingsIntent.OpenCoinPicker ->
                _state.update {
                    it.copy(
                        activePicker = ActivePicker.COIN,
                    )
                }

            is SettingsIntent.OpenExchangePicker ->
                if (_state.value.exchanges.isNotEmpty()) {
                    _state.update {
                        it.copy(
                            activePicker = ActivePicker.EXCHANGE,
                        )
                    }
                }

            is SettingsIntent.OpenCurrencyPicker ->
                if (_state.value.currencies.isNotEmpty()) {
                    _state.update {
                        it.copy(
                            activePicker = ActivePicker.CURRENCY,
                        )
                    }
                }

            is SettingsIntent.OpenIntervalPicker ->
                _state.update {
                    it.copy(
                        activePicker = ActivePicker.INTERVAL,
                    )
                }

            is SettingsIntent.OpenThemePicker ->
                _state.update {
                    it.copy(
                        activePicker = ActivePicker.THEME,
                    )
                }

            is SettingsIntent.OpenPicker ->
                processIntent(
                    when (intent.picker) {
                        // The generic picker intent is routed back through the specific intents,
                        // so the same empty-list guards apply to it.
                        ActivePicker.COIN -> SettingsIntent.OpenCoinPicker
                        ActivePicker.EXCHANGE -> SettingsIntent.OpenExchangePicker
                        ActivePicker.CURRENCY -> SettingsIntent.OpenCurrencyPicker
                        ActivePicker.INTERVAL -> SettingsIntent.OpenIntervalPicker
                        ActivePicker.THEME -> SettingsIntent.OpenThemePicker
                    },
                )

            is SettingsIntent.DismissPicker ->
                _state.update {
                    it.copy(
                        activePicker = null,
                    )
                }

            is SettingsIntent.CoinPicked -> onCoinPicked(intent.key)

            is SettingsIntent.ExchangePicked -> onExchangePicked(intent.key)

            is SettingsIntent.CurrencyPicked -> {
                // Picking a currency triggers no reload, because nothing downstream depends on it.
                _state.update {
                    it.copy(
                        currencyKey = intent.key,
                        activePicker = null,
                    )
                }
                handle[KEY_CURRENCY] = intent.key
            }

            is SettingsIntent.IntervalPicked -> {
                _state.update {
                    it.copy(
                        selectedInterval = intent.interval,
                        activePicker = null,
                    )
                }
                // The name is stored so that buildInitialState can rebuild the enum with valueOf
                // after recreation.
                handle[KEY_INTERVAL] = intent.interval.name
            }

            is SettingsIntent.ThemePicked -> {
                _state.update {
                    it.copy(
                        selectedTheme = intent.theme,
                        activePicker = null,
                    )
                }
                handle[KEY_THEME] = intent.theme.name
            }

            is SettingsIntent.ShowExchangeToggled -> {
                // The toggles are not written to the handle, so after recreation they are read
                // again from WidgetStore.
                _state.update {
                    it.copy(
                        showExchangeName = intent.checked,
                    )
                }
            }

            is SettingsIntent.ShowHighLowToggled -> {
                _state.update {
                    it.copy(
                        showHighLow = intent.checked,
                    )
                }
            }

            is SettingsIntent.ShowTimeToggled -> {
                _state.update {
                    it.copy(
                        showUpdateTime = intent.checked,
                    )
                }
            }

            is SettingsIntent.Save -> performSave()

            is SettingsIntent.Retry -> {
                // Loading is set and the error cleared before reloading. loadInitialData then
                // takes the keys already in state, so earlier selections are tried again.
                _state.update {
                    it.copy(
                        isLoading = true,
                        isError = false,
                    )
                }
                loadInitialData()
            }
        }
    }

    @Suppress("CyclomaticComplexMethod")
    private fun buildInitialState(): SettingsState {
        val app = getApplication<Application>()

        val coinKey =
            handle.get<String>(KEY_COIN)
                ?: WidgetStore.getCoin(app, widgetId, widgetType)
        val exchangeKey = handle.get<String>(KEY_EXCHANGE)
        val currencyKey = handle.get<String>(KEY_CURRENCY)
        val interval =
            handle.get<String>(KEY_INTERVAL)
                ?.let { RefreshInterval.valueOf(it) }
                ?: WidgetStore.getRefreshInterval(app, widgetId, widgetType)

        val theme =
            handle.get<String>(KEY_THEME)?.let { Theme.valueOf(it) }
                ?: runCatching {
                    WidgetStore.getTheme(app, widgetId, widgetType)
                }.getOrDefault(Theme.LIGHT)

        val showExchangeName = WidgetStore.getShowExchangeName(app, widgetId, widgetType)
        val showHighLow = WidgetStore.getShowHighLow(app, widgetId, widgetType)
        val showTime = WidgetStore.getShowUpdateTime(app, widgetId, widgetType)

        return SettingsState(
            isLoading = true,
            widgetId = widgetId,
            widgetType = widgetType,
            coinKey = coinKey,
            exchangeKey = exchangeKey,
            currencyKey = currencyKey,
            selectedInterval = interval,
            selectedTheme = theme,
            showExchangeName = showExchangeName,
            showHighLow = showHighLow,
            showUpdateTime = showTime,
        )
    }

    /**
     * Waits only for the first event from waitForData. An Error event ends loading with isError
     * set, and any other event starts the chain with the keys held in state. This job is not kept
     * in activeLoadJob.
     */
    private fun loadInitialData() {
        viewModelScope.launch {
            val event = repository.waitForData().first()
            if (event is CoinDataEvent.Error) {
                _state.update { it.copy(isLoading = false, isError = true) }
                return@launch
            }
            val savedCoinKey = _state.value.coinKey
            val savedExchangeKey = _state.value.exchangeKey
            val savedCurrencyKey = _state.value.currencyKey

            loadCoinChain(savedCoinKey, savedExchangeKey, savedCurrencyKey)
        }
    }

    /**
     * Three dependent stages. A null result or an empty list at the coin or exchange stage ends
     * with isLoading false and isError true, keeping whatever the earlier stages had set. A saved
     * key is used as is, without being looked up in the loaded list.
     */
    private suspend fun loadCoinChain(
        savedCoinKey: String?,
        savedExchangeKey: String?,
        savedCurrencyKey: String?,
    ) {
        // coins
        val coinsResult =
            repository.loadCoins()
                ?: run {
                    _state.update { it.copy(isLoading = false, isError = true) }
                    return
                }
        // zip pairs keys with captions by position and stops at the shorter list, so 3 keys and 2
        // captions give 2 items.
        val coins = coinsResult.keys.zip(coinsResult.captions).map { (k, c) -> PickerItem(k, c) }
        // A saved key wins; otherwise the first coin is chosen. For example, a null saved key with
        // coins [A, B] gives A.
        val coinKey = savedCoinKey ?: coins.firstOrNull()?.key
        _state.update { it.copy(coinKey = coinKey, coins = coins) }
        // The coin key is written to the handle before the null check, so a null is stored when
        // the list is empty.
        handle[KEY_COIN] = coinKey
        coinKey ?: run {
            _state.update { it.copy(isLoading = false, isError = true) }
            return
        }

        // exchanges
        val exchangesResult =
            repository.loadExchanges(coinKey)
                ?: run {
                    _state.update { it.copy(isLoading = false, isError = true) }
                    return
                }
        val exchanges =
            exchangesResult.keys.zip(exchangesResult.captions).map { (k, c) -> PickerItem(k, c) }
        // The exchange key resolves the same way: the saved key if present, otherwise the first
        // exchange.
        val exchangeKey = savedExchangeKey ?: exchanges.firstOrNull()?.key
        _state.update { it.copy(exchangeKey = exchangeKey, exchanges = exchanges) }
        handle[KEY_EXCHANGE] = exchangeKey
        exchangeKey ?: run {
            _state.update { it.copy(isLoading = false, isError = true) }
            return
        }

        // currencies
        val currenciesResult =
            repository.loadCurrencies(coinKey, exchangeKey)
                ?: run {
                    _state.update { it.copy(isLoading = false, isError = true) }
                    return
                }
        val currencies =
            currenciesResult.keys.zip(
                currenciesResult.captions,
            ).map { (k, c) -> PickerItem(k, c) }
        // An empty currency list leaves currencyKey null without setting isError. In that case
        // performSave emits SaveError instead of saving.
        val currencyKey = savedCurrencyKey ?: currencies.firstOrNull()?.key
        _state.update {
            it.copy(
                isLoading = false,
                isError = false,
                currencyKey = currencyKey,
                currencies = currencies,
            )
        }
        handle[KEY_CURRENCY] = currencyKey
    }

    /**
     * A new coin invalidates both lower levels, so exchange and currency are cleared in state and
     * in the handle before their lists reload.
     */
    private fun onCoinPicked(key: String) {
        _state.update {
            it.copy(
                isLoading = true,
                coinKey = key,
                exchangeKey = null,
                currencyKey = null,
                activePicker = null,
            )
        }
        handle[KEY_COIN] = key
        handle.remove<String>(KEY_EXCHANGE)
        handle.remove<String>(KEY_CURRENCY)

        // Cancelling first keeps a slower, older load from finishing after this one and
        // overwriting its lists.
        activeLoadJob?.cancel()
        activeLoadJob =
            viewModelScope.launch {
                val er =
                    repository.loadExchanges(key)
                        ?: run {
                            _state.update { it.copy(isLoading = false, isError = true) }
                            return@launch
                        }
                val exchanges = er.keys.zip(er.captions).map { (k, c) -> PickerItem(k, c) }
                // After a coin pick, the first exchange is always taken, not a saved one.
                val exchangeKey = exchanges.firstOrNull()?.key
                _state.update { it.copy(exchangeKey = exchangeKey, exchanges = exchanges) }
                handle[KEY_EXCHANGE] = exchangeKey

                exchangeKey ?: run {
                    _state.update { it.copy(isLoading = false, isError = true) }
                    return@launch
                }

                val cr =
                    repository.loadCurrencies(key, exchangeKey)
                        ?: run {
                            _state.update { it.copy(isLoading = false, isError = true) }
                            return@launch
                        }
                val currencies = cr.keys.zip(cr.captions).map { (k, c) -> PickerItem(k, c) }
                // The first currency is likewise taken for the new exchange.
                val currencyKey = currencies.firstOrNull()?.key
                _state.update {
                    it.copy(
                        isLoading = false,
                        isError = false,
                        currencyKey = currencyKey,
                        currencies = currencies,
                    )
                }
                handle[KEY_CURRENCY] = currencyKey
            }
    }

    /**
     * This does nothing while no coin is selected. Otherwise it reloads only the currency list for
     * the picked coin and exchange.
     */
    private fun onExchangePicked(key: String) {
        val coinKey = _state.value.coinKey ?: return
        _state.update {
            it.copy(
                isLoading = true,
                exchangeKey = key,
                currencyKey = null,
                activePicker = null,
            )
        }
        handle[KEY_EXCHANGE] = key
        handle.remove<String>(KEY_CURRENCY)

        activeLoadJob?.cancel()
        activeLoadJob =
            viewModelScope.launch {
                val cr =
                    repository.loadCurrencies(coinKey, key)
                        ?: run {
                            _state.update { it.copy(isLoading = false, isError = true) }
                            return@launch
                        }
                val currencies = cr.keys.zip(cr.captions).map { (k, c) -> PickerItem(k, c) }
                // The pick cleared currencyKey, so this normally resolves to the first currency. A
                // currency picked while loading is kept.
                val currencyKey = _state.value.currencyKey ?: currencies.firstOrNull()?.key
                _state.update {
                    it.copy(
                        isLoading = false,
                        isError = false,
                        currencyKey = currencyKey,
                        currencies = currencies,
                    )
                }
                handle[KEY_CURRENCY] = currencyKey
            }
    }

    /**
     * Saving needs a non-null currencyKey; without one, only SaveError is emitted. The WidgetStore
     * writes happen before the update broadcast, and Finish comes last.
     */
    private fun performSave() {
        val st = _state.value
        if (st.currencyKey == null) {
            viewModelScope.launch { _effects.emit(SettingsEffect.SaveError) }
            return
        }

        val app = getApplication<Application>()
        WidgetStore.setCoin(app, st.widgetId, st.coinKey, st.widgetType)
        WidgetStore.setExchange(app, st.widgetId, st.exchangeKey, st.widgetType)
        WidgetStore.setCurrency(app, st.widgetId, st.currencyKey, st.widgetType)
        WidgetStore.setRefreshInterval(app, st.widgetId, st.selectedInterval, st.widgetType)
        WidgetStore.setTheme(app, st.widgetId, st.selectedTheme, st.widgetType)
        // The light theme always stores fixed display options
        if (st.selectedTheme == Theme.LIGHT) {
            WidgetStore.setShowExchangeName(app, st.widgetId, true, st.widgetType)
            WidgetStore.setShowHighLow(app, st.widgetId, false, st.widgetType)
            WidgetStore.setShowUpdateTime(app, st.widgetId, true, st.widgetType)
        } else {
            WidgetStore.setShowExchangeName(app, st.widgetId, st.showExchangeName, st.widgetType)
            WidgetStore.setShowHighLow(app, st.widgetId, st.showHighLow, st.widgetType)
            WidgetStore.setShowUpdateTime(app, st.widgetId, st.showUpdateTime, st.widgetType)
        }

        // The broadcast is addressed explicitly to the class given by widgetType.aClass, and it
        // lists only this widget's id.
        val updateIntent =
            Intent(app, st.widgetType.aClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(st.widgetId))
            }
        app.sendBroadcast(updateIntent)

        UpdateWidgetRatesTask.updateWidgetWithWaitMessage(
            app,
            AppWidgetManager.getInstance(app),
            st.widgetId,
            st.selectedTheme,
            st.widgetType,
        )
        // Emitted last, after every WidgetStore write and the broadcast have been issued.
        viewModelScope.launch { _effects.emit(SettingsEffect.Finish) }
    }

    /**
     * These private constants hold the same strings as the file-level ones.
     */
    public companion object {
        private const val KEY_WIDGET_TYPE = "widget_type"

        private const val KEY_COIN = "vm_coin"
        private const val KEY_EXCHANGE = "vm_exchange"
        private const val KEY_CURRENCY = "vm_currency"
        private const val KEY_INTERVAL = "vm_interval"
        private const val KEY_THEME = "vm_theme"
    }
}
