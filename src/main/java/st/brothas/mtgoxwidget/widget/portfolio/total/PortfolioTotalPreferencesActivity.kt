/*
 * Hosts the setup screen for a portfolio-total widget. It reads the widget id from the launching
 * intent and reports the result as cancelled up front. It then builds a Compose settings screen
 * whose view model is made from the application and the intent extras. Only when that screen calls
 * onFinish does it return RESULT_OK with the same widget id and close.
 */
package st.brothas.mtgoxwidget.widget.portfolio.total

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import st.brothas.mtgoxwidget.widget.settings.SettingsTheme
import st.brothas.mtgoxwidget.widget.settings.portfoliototal.PortfolioTotalScreen
import st.brothas.mtgoxwidget.widget.settings.portfoliototal.PortfolioTotalViewModel
import st.brothas.mtgoxwidget.widget.settings.portfoliototal.PortfolioTotalViewModelFactory

class PortfolioTotalPreferencesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content draw behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Falls back to INVALID_APPWIDGET_ID when the extra is missing, and that value is sent
        // back unchanged in the OK result.
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )

        // Set before any UI so that leaving by back, or any way other than onFinish, reports a
        // cancelled setup to the widget host.
        setResult(RESULT_CANCELED)

        setContent {
            SettingsTheme {
                val viewModel: PortfolioTotalViewModel = viewModel(
                    factory = PortfolioTotalViewModelFactory(application, intent?.extras),
                )
                PortfolioTotalScreen(
                    viewModel = viewModel,
                    onFinish = {
                        val resultValue = Intent().apply {
                            putExtra(
                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                appWidgetId,
                            )
                        }
                        setResult(RESULT_OK, resultValue)
                        finish()
                    },
                )
            }
        }
    }
}
