/*
 * Stores notification channels keyed by a String id, each with a name, vibration and light flags
 * and a sound URI string. It can also create a default channel and report whether any channels
 * exist.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin;

import java.util.List;

import st.brothas.mtgoxwidget.app.entity.NotificationChannel;

public interface LocalNotificationProvider {

  void createDefaultNotificationChannel();

  List<NotificationChannel> getAllNotificationChannels();

  NotificationChannel getNotificationChannel(String id);

  boolean haveNotificationChannels();

  void addNotificationChannel(String id, String name, boolean vibration, boolean rgbLight, String strUri);

  void removeNotificationChannel(String id);
}
