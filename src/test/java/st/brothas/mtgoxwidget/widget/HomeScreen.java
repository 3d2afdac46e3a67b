package st.brothas.mtgoxwidget.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import st.brothas.mtgoxwidget.R;

/** The home screen's part in the widget tests. */
public final class HomeScreen {

    private HomeScreen() {
    }

    /**
     * Creates a widget of the provider as the home screen does. Robolectric hands an explicit
     * broadcast to every receiver whose filter matches it, Android to the named one alone: the
     * other widget providers stop listening, so each update reaches its own provider as on a
     * device.
     */
    public static int place(Class<? extends AppWidgetProvider> provider) {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider && receiver.broadcastReceiver.getClass() != provider) {
                app.unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, R.layout.appwidget_loading);
    }
}
