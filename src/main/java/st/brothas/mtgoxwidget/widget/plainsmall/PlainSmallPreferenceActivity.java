/*
 * Hosts the setup screen for the small plain widget. It reads the widget id from the launching
 * intent, sets the result to canceled by default, and on first creation adds a settings fragment
 * into the layout's container, preset to the transparent plain theme.
 */
package st.brothas.mtgoxwidget.widget.plainsmall;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.widget.SettingsNoThemeFragment;
import st.brothas.mtgoxwidget.widget.Theme;

public class PlainSmallPreferenceActivity extends AppCompatActivity {
    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or lacks the id, and is passed to
     * the fragment in that state.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_setup);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Set before the fragment runs so that backing out of the screen leaves the host with a
        // canceled result.
        setResult(RESULT_CANCELED);

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            final Integer themeNameId = Theme.PLAIN_TRANSPARENT.getDisplayResId();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SettingsNoThemeFragment.newInstance(
                            appWidgetId,
                            WidgetType.PLAIN_SMALL,
                            themeNameId,
                            true,
                            false,
                            true
                    )).commit();
        }
    }
}
