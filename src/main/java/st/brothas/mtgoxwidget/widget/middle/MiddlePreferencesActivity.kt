/*
 * Runs the configuration screen for a 2x1 app widget. It reads the widget id from the launching
 * intent and reports a cancelled result until the user finishes. Meanwhile it builds a
 * SettingsViewModel from the intent extras with WidgetType.TWO_X_ONE and shows SettingsScreen. The
 * screen's onFinish callback returns the widget id to the host.
 */
package st.brothas.mtgoxwidget.widget.middle

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import st.brothas.mtgoxwidget.WidgetType
import st.brothas.mtgoxwidget.widget.settings.SettingsTheme
import st.brothas.mtgoxwidget.widget.settings.main.SettingsScreen
import st.brothas.mtgoxwidget.widget.settings.main.SettingsViewModel
import st.brothas.mtgoxwidget.widget.settings.main.SettingsViewModelFactory

class MiddlePreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window draw behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // If the extra is missing, this is INVALID_APPWIDGET_ID, and that value is still echoed
        // back in the result.
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        }
        // This is set before any UI exists, so closing the screen by back or any other route
        // reports a cancel, which tells the widget host to discard the new widget.
        setResult(RESULT_CANCELED)

        setContent {
            SettingsTheme {
                // The factory runs only when no SettingsViewModel exists yet for this activity, so
                // recompositions and configuration changes reuse the same instance.
                val viewModel: SettingsViewModel = viewModel(
                    factory = SettingsViewModelFactory(
                        app = application,
                        intentExtras = intent.extras,
                        widgetType = WidgetType.TWO_X_ONE
                    )
                )
                // Only onFinish turns the result into RESULT_OK with the widget id, then closes the
                // screen.
                SettingsScreen(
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
