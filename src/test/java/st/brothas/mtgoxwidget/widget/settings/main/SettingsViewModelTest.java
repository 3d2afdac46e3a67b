/*
 * Checks which display toggles the 2x1 widget's settings model saves for two themes. It places a
 * widget per theme, opens its settings activity, and takes the screen's own SettingsViewModel.
 * With the same toggle picks for both (name off, high/low on, time off), the LIGHT theme must
 * store name on, high/low off and time on regardless. WHITE must store the user's picks unchanged.
 */
package st.brothas.mtgoxwidget.widget.settings.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.widget.HomeScreen;
import st.brothas.mtgoxwidget.widget.Theme;
import st.brothas.mtgoxwidget.widget.WidgetStore;
import st.brothas.mtgoxwidget.widget.middle.MiddlePreferencesActivity;
import st.brothas.mtgoxwidget.widget.middle.MiddleWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewModelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lightThemeSavesFixedTogglesOtherThemesTheUsersOnes() throws Exception {
        // Started inside the test rather than in a setup method; both must run before any widget
        // is placed.
        TestHost.server();
        TestHost.createProviders();
        // Each call places its own widget, so the two themes' settings are stored under different
        // ids.
        int light = saveWithToggles(Theme.LIGHT);
        int white = saveWithToggles(Theme.WHITE);
        // LIGHT ignores the toggles: it stores name shown, no high/low, time shown.
        assertEquals(true, WidgetStore.getShowExchangeName(app, light, WidgetType.TWO_X_ONE));
        assertEquals(false, WidgetStore.getShowHighLow(app, light, WidgetType.TWO_X_ONE));
        assertEquals(true, WidgetStore.getShowUpdateTime(app, light, WidgetType.TWO_X_ONE));
        // WHITE keeps exactly the toggles picked: name off, high/low on, time off.
        assertEquals(false, WidgetStore.getShowExchangeName(app, white, WidgetType.TWO_X_ONE));
        assertEquals(true, WidgetStore.getShowHighLow(app, white, WidgetType.TWO_X_ONE));
        assertEquals(false, WidgetStore.getShowUpdateTime(app, white, WidgetType.TWO_X_ONE));
    }

    /** Sets up a 2x1 widget: name off, high/low on, time off, then the theme, and saves. */
    private int saveWithToggles(Theme theme) {
        int id = HomeScreen.place(MiddleWidgetProvider.class);
        Activity screen = Robolectric.buildActivity(MiddlePreferencesActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Scoped to the activity, this is the model instance the settings screen uses.
        SettingsViewModel model = new ViewModelProvider((ComponentActivity) screen).get(SettingsViewModel.class);
        // Toggles are sent only after the first load ends.
        TestHost.waitUntil(() -> !model.getState().getValue().isLoading());
        model.processIntent(new SettingsIntent.ShowExchangeToggled(false));
        model.processIntent(new SettingsIntent.ShowHighLowToggled(true));
        model.processIntent(new SettingsIntent.ShowTimeToggled(false));
        // The theme is picked after the toggles, so any fixed values LIGHT stores replace the
        // toggled ones at save time.
        model.processIntent(new SettingsIntent.ThemePicked(theme));
        model.processIntent(SettingsIntent.Save.INSTANCE);
        // Save finishes the screen with RESULT_OK once settings are stored.
        TestHost.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return id;
    }
}
