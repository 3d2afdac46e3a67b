/*
 * Creates PortfolioTotalViewModel with a SavedStateHandle taken from the creation extras. The
 * handle is seeded with the launching intent's widget id and a fixed portfolio-total widget type.
 */
package st.brothas.mtgoxwidget.widget.settings.portfoliototal

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

class PortfolioTotalViewModelFactory(
    private val app: Application,
    private val intentExtras: Bundle?,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val handle = extras.createSavedStateHandle()
        // Null extras and a missing key both give INVALID_APPWIDGET_ID.
        val intentWidgetId = intentExtras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // An id already in a restored handle is kept and not overwritten by the intent's id.
        if (!handle.contains(AppWidgetManager.EXTRA_APPWIDGET_ID))
            handle[AppWidgetManager.EXTRA_APPWIDGET_ID] = intentWidgetId
        // This must equal the ViewModel's widget-type key and a WidgetType constant name, because
        // the value is parsed with valueOf.
        handle["widget_type"] = "PORTFOLIO_TOTAL_TYPE"
        return PortfolioTotalViewModel(app, handle) as T
    }
}
