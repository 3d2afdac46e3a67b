/*
 * Settings screen for a small widget: it reads the widget id from the launching intent, marks the
 * result as cancelled up front, and shows a Compose settings screen whose view model is built from
 * the intent extras. Success is reported, with the widget id, only when the screen calls its
 * finish callback.
 */
package st.brothas.mtgoxwidget.widget.small

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import st.brothas.mtgoxwidget.WidgetType
import st.brothas.mtgoxwidget.widget.settings.SettingsTheme
import st.brothas.mtgoxwidget.widget.settings.main.SettingsScreen
import st.brothas.mtgoxwidget.widget.settings.main.SettingsViewModel
import st.brothas.mtgoxwidget.widget.settings.main.SettingsViewModelFactory

class MtGoxPreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars, so the Compose UI is responsible for handling
        // insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val appWidgetId: Int = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        // Set before any UI appears, so leaving without saving returns RESULT_CANCELED.
        setResult(RESULT_CANCELED)

        setContent {
            SettingsTheme {
                val viewModel: SettingsViewModel = viewModel(
                    factory = SettingsViewModelFactory(
                        app = application,
                        intentExtras = intent.extras,
                        widgetType = WidgetType.SMALL,
                    )
                )
                // Keyed on the activity and widget id, so recompositions reuse the same callback.
                val saveAndFinish = remember(this, appWidgetId) {
                    {
                        val resultValue = Intent()
                        // If the intent had no id, this returns INVALID_APPWIDGET_ID.
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        setResult(RESULT_OK, resultValue)
                        finish()
                    }
                }
                SettingsScreen(
                    viewModel = viewModel,
                    onFinish = saveAndFinish
                )
            }
        }
    }
}
