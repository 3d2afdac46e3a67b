package st.brothas.mtgoxwidget.widget.settings.main

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import st.brothas.mtgoxwidget.WidgetType

/**
 * Provides [SettingsViewModel] with a pre-populated [SavedStateHandle].
 *
 * The widget ID (only if not already present) and the widget type are
 * written into the saved state before the ViewModel is created.
 */
class SettingsViewModelFactory(
    private val app: Application,
    private val intentExtras: Bundle?,
    private val widgetType: WidgetType,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val savedState = extras.createSavedStateHandle()
        // Missing extras or a missing key both yield the invalid ID rather than null.
        val widgetId = intentExtras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Only write the ID when absent, so after process death the restored ID wins over whatever
        // the relaunch intent carries.
        if (!savedState.contains(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            savedState[AppWidgetManager.EXTRA_APPWIDGET_ID] = widgetId
        }
        // The type is overwritten on every creation, so the factory argument always takes
        // precedence over any restored value.
        savedState[KEY_WIDGET_TYPE] = widgetType.name
        @Suppress("UNCHECKED_CAST")
        return SettingsViewModel(app, savedState) as T
    }
}
