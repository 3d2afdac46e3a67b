/*
 * Turns Firebase Cloud Messaging data messages into a price-alert notification and reports
 * refreshed push tokens to the ticker server. onMessageReceived passes a non-empty data map to
 * sendNotification, which builds a notification only for type "0". getNotificationBuilder reads
 * the alert options from the map, resolves a channel through getNotificationChanel and wraps a
 * GraphActivity intent. getBuilder then applies the text, vibration, light and sound settings.
 * onNewToken forwards a new token together with the device uid to TickerNetworkClient.
 */
package st.brothas.mtgoxwidget.app.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.activity.GraphActivity;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Every alert is posted under this one id, so a new alert replaces the one still shown instead
     * of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 56;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log("From: " + remoteMessage.getFrom());

        // A message with an empty data map is logged by sender only and produces no notification.
        if (remoteMessage.getData().size() > 0) {
            log(remoteMessage.getData().toString());
            sendNotification(remoteMessage.getData());
        }

    }

    private void sendNotification(Map<String, String> data) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null){
            Notification notification = null;
            // A missing type or any value other than "0" leaves notification null, so nothing is
            // posted.
            if("0".equals(data.get("type"))){
                NotificationCompat.Builder notificationBuilder = getNotificationBuilder(data, notificationManager);
                notification = notificationBuilder != null ? notificationBuilder.build() : null;
            }
            if(notification != null){
                // FLAG_SHOW_LIGHTS is set on every posted notification, even when the data did not
                // ask for a LED pattern.
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder(Map<String,String> data, NotificationManager notificationManager){

        String message = data.get("message");
        // Flags accept either "1" or "true"; any other value, or a missing key, means off.
        boolean vibrate = "1".equals(data.get("vibrate")) || "true".equals(data.get("vibrate"));
        boolean led = "1".equals(data.get("led")) || "true".equals(data.get("led"));
        String sound = data.get("sound");
        String notificationChanel = getNotificationChanel(data.get("notification_channel"), notificationManager);

        Intent intent = new Intent(this, GraphActivity.class);
        // The extras are added after Utils.makeRestartActivityTask has replaced the intent, so
        // they ride on the intent that is actually launched, with from_alert always true.
        intent = Utils.makeRestartActivityTask(intent.getComponent());
        intent.putExtra("coin", data.get("coin"));
        intent.putExtra("exchange", data.get("exchange"));
        intent.putExtra("currency", data.get("currency"));
        intent.putExtra("from_alert", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, Utils.getPendingIntentFlags());

        return getBuilder(message,contentIntent, vibrate, led, sound, notificationChanel);
    }

    private NotificationCompat.Builder getBuilder(String message, PendingIntent contentIntent, boolean vibrate, boolean led, String sound, String notificationChanel){
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChanel)
                .setSmallIcon(R.drawable.btc_logo_two_x_one)
                .setContentTitle("Bitcoin Ticker")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true);

        notificationBuilder.setContentIntent(contentIntent);

        if(vibrate){
            // Android reads the first value as the delay before vibrating and the second as the
            // vibration length: wait 1 s, then vibrate 1 s.
            notificationBuilder.setVibrate(new long[] {1000, 1000});
        }

        if(led){
            notificationBuilder.setLights(Color.WHITE, 2000, 2000);
        }

        if(sound == null || Constants.DEFAULT_SOUND_NUMBER.equals(sound) || notificationChanel != null){
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }else  if(sound.startsWith("content:")){
            notificationBuilder.setSound(Uri.parse(sound));
        }else{
            notificationBuilder.setSound(Uri.parse("content://media/internal/audio/media/" + sound));
        }

        return notificationBuilder;

    }

    private String getNotificationChanel(String chanelId, NotificationManager notificationManager){
        // On Android O and later an id without a matching channel is replaced by "1"; on older
        // versions the requested id is returned unchanged, possibly null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Utils.checkOrCreateDefaultNotificationChanel(this, BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getLocalNotificationProvider());

            NotificationChannel chanel = notificationManager.getNotificationChannel(chanelId);
            if(chanel == null){
                Logger.getInstance().info(getClass(), "Chanel with ID = " + chanelId + " NOT available. Notification chanel count = " + notificationManager.getNotificationChannels().size());
                // fall back to the default channel
                return "1";
            }
        }
        return chanelId;
    }

    private void log(String message){
        Logger.getInstance().info(getClass(), message);
    }

    @Override
    public void onNewToken(String token) {
        Logger.getInstance().info(getClass(), "token refreshed");

        updateTokenOnServer(token);
    }

    private void updateTokenOnServer(String token) {
        String uid = UidCreator.getUid(getApplicationContext());
        // Without a uid the refreshed token is not sent to the server.
        if(uid != null) {
            TickerNetworkClient.getInstance().updateUser(uid, token);
        }
    }
}
