/*
 * Runs the configuration screen for a portfolio coin widget, in the same order as the other widget
 * setup screens. It reads the widget id and reports a cancelled result up front. It builds a
 * PortfolioCoinViewModel from the application and intent extras, with no widget type, and shows
 * PortfolioCoinScreen. Only that screen's onFinish reports success with the widget id.
 */
package st.brothas.mtgoxwidget.widget.portfolio.coin

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import st.brothas.mtgoxwidget.widget.settings.SettingsTheme
import st.brothas.mtgoxwidget.widget.settings.portfoliocoin.PortfolioCoinScreen
import st.brothas.mtgoxwidget.widget.settings.portfoliocoin.PortfolioCoinViewModel
import st.brothas.mtgoxwidget.widget.settings.portfoliocoin.PortfolioCoinViewModelFactory

class PortfolioCoinPreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // A missing extra yields INVALID_APPWIDGET_ID, which is passed back unchanged in
        // resultValue.
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        }
        // Until onFinish replaces it, any exit leaves this cancel in place, so the host drops the
        // widget being added.
        setResult(RESULT_CANCELED)

        setContent {
            SettingsTheme {
                // The factory is used only on first creation; later recompositions and
                // configuration changes get the existing view model.
                val viewModel: PortfolioCoinViewModel = viewModel(
                    factory = PortfolioCoinViewModelFactory(
                        app = application,
                        intentExtras = intent.extras
                    )
                )
                // onFinish is the only place the result becomes RESULT_OK with the id before the
                // activity closes.
                PortfolioCoinScreen(
                    viewModel = viewModel,
                    onFinish = {
                        setResult(RESULT_OK, resultValue)
                        finish()
                    }
                )
            }
        }
    }
}
