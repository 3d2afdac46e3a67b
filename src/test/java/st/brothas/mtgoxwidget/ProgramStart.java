package st.brothas.mtgoxwidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program as Android would (see README): the Application, then the launcher activity,
 * or the activity or widget provider named by -Dstart, against the replacement server; an
 * activity that the started one opens is shown in its turn. Writes a screenshot of what shows and
 * prints its path. Not a test: run it with -Dtest=ProgramStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        TestHost.server();
        TestHost.createProviders();
        Context app = RuntimeEnvironment.getApplication();
        // As a user allowing notifications when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long wait = Long.getLong("start.wait", 5000);
        String name = System.getProperty("start", "");
        View shown;
        if (name.isEmpty() || Activity.class.isAssignableFrom(Class.forName(name))) {
            Intent intent = name.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, name);
            Activity activity = launch(intent, wait);
            for (int i = 0; i < 3; i++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                if (next.getComponent() == null) {
                    // A system screen such as a permission request: not the app's to show.
                    continue;
                }
                activity = launch(next, wait);
            }
            shown = activity.getWindow().getDecorView();
            name = activity.getClass().getSimpleName();
        } else {
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) Class.forName(name);
            int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, android.R.layout.simple_list_item_1);
            TestHost.settle(wait);
            shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
            name = provider.getSimpleName();
        }
        File file = TestHost.screenshot(shown, name);
        System.out.println("Screenshot: " + file);
    }

    private static Activity launch(Intent intent, long wait) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        TestHost.settle(wait);
        return activity;
    }
}
