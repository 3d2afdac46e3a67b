/*
 * Builds PortfolioCoinViewModel with a SavedStateHandle seeded from the launching intent's extras.
 * The view model then reads the widget id and type from the handle by key.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliocoin

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import st.brothas.mtgoxwidget.WidgetType

class PortfolioCoinViewModelFactory(
    private val app: Application,
    private val intentExtras: Bundle?,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val handle = extras.createSavedStateHandle()
        // A null bundle or a missing key both yield INVALID_APPWIDGET_ID.
        val intentWidgetId = intentExtras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // A value already restored into the handle is kept rather than replaced by the intent's.
        if (!handle.contains(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            handle[AppWidgetManager.EXTRA_APPWIDGET_ID] = intentWidgetId
        }
        // This key must match KEY_WIDGET_TYPE in the view model. It is overwritten on every
        // creation.
        handle["widget_type"] = WidgetType.PORTFOLIO_COIN_TYPE.name
        @Suppress("UNCHECKED_CAST")
        return PortfolioCoinViewModel(app, handle) as T
    }
}
