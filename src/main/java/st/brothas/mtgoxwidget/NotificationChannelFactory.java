/*
 * Wraps the platform NotificationChannel constructor in a static factory so callers can create a
 * channel from an id, a title and an importance level.
 */
package st.brothas.mtgoxwidget;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public final class NotificationChannelFactory {

    private NotificationChannelFactory() {}

    public static NotificationChannel create(
            String channelId,
            CharSequence title,
            int importance) {
        return new NotificationChannel(channelId, title, importance);
    }
}
