/*
 * Turns incoming GCM push intents into one system notification. onHandleIntent keeps only regular
 * GCM messages and releases the receiver's wake lock in every case. sendNotification picks a
 * builder from the push's "type" extra: a price alert whose tap opens GraphActivity with the
 * alert's coin, exchange and currency, or a forecast notice that opens ForecastActivity.
 * getBuilder then applies the shared vibration, light and sound options. Every notification uses
 * NOTIFICATION_ID, so a new push replaces the one already shown instead of stacking.
 */
package st.brothas.mtgoxwidget.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.activity.ForecastActivity;
import st.brothas.mtgoxwidget.app.activity.GraphActivity;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class GcmIntentService extends IntentService {

    /**
     * Sound value that means use the system default sound rather than a specific media entry;
     * getBuilder compares against it.
     */
    public static String DEFAULT_SOUND_NUMBER = "-1";

    /**
     * One fixed id for both notification kinds, so each notify call replaces whatever this service
     * posted before.
     */
    public static final int NOTIFICATION_ID = 56;

    public GcmIntentService() {
        // IntentService uses this name for its worker thread, on which onHandleIntent runs one
        // intent at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only regular GCM messages are posted as notifications; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Type "0" builds a price alert and "1" a forecast notice; any other value, or a missing key,
     * leaves builder null and nothing is posted.
     */
    private void sendNotification(Bundle bundle) {
        NotificationCompat.Builder builder = null;
        String type = bundle.getString("type");
        if ("0".equals(type)) {
            builder = getNotificationBuilder(bundle);
        } else if ("1".equals(type)) {
            builder = getForecastBuilder(bundle);
        }
        if (builder != null) {
            Notification notification = builder.build();
            // The light flag is set on every posted notification; the LED colour and timing are
            // only configured when getBuilder was asked for lights.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * The alert's tap target restarts the task at GraphActivity, carrying coin, exchange and
     * currency from the push plus a from_alert flag set to true.
     */
    private NotificationCompat.Builder getNotificationBuilder(Bundle bundle) {
        String message = bundle.getString("message");
        // Each option is on only for the exact strings "1" or "true"; any other value or a missing
        // key turns it off.
        boolean vibrate = "1".equals(bundle.getString("vibrate")) || "true".equals(bundle.getString("vibrate"));
        boolean led = "1".equals(bundle.getString("led")) || "true".equals(bundle.getString("led"));
        String sound = bundle.getString("sound");

        Intent invokingMain = new Intent(this, GraphActivity.class);
        ComponentName cn = invokingMain.getComponent();
        // makeRestartActivityTask gives the intent NEW_TASK and CLEAR_TASK flags, so tapping
        // discards the app's existing back stack and starts fresh at this activity.
        Intent mainIntent = Utils.makeRestartActivityTask(cn);
        mainIntent.putExtra("coin", bundle.getString("coin"));
        mainIntent.putExtra("exchange", bundle.getString("exchange"));
        mainIntent.putExtra("currency", bundle.getString("currency"));
        mainIntent.putExtra("from_alert", true);
        // With FLAG_UPDATE_CURRENT and request code 0, a newer alert's extras overwrite those of a
        // pending GraphActivity intent still held by an older notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, Utils.getPendingIntentFlags());

        return getBuilder(message, contentIntent, vibrate, led, sound);
    }

    /**
     * Forecast notices read the same option keys as alerts, but their tap intent opens
     * ForecastActivity with no extras.
     */
    private NotificationCompat.Builder getForecastBuilder(Bundle bundle) {
        String message = bundle.getString("message");
        boolean vibrate = "1".equals(bundle.getString("vibrate")) || "true".equals(bundle.getString("vibrate"));
        boolean led = "1".equals(bundle.getString("led")) || "true".equals(bundle.getString("led"));
        String sound = bundle.getString("sound");
        Logger.getInstance().info(this.getClass(), "getForecastBuilder message = " + message + "vibrate = " + vibrate + " led = " + led + " sound = " + sound);

        Intent invokingMain = new Intent(this, ForecastActivity.class);
        ComponentName cn = invokingMain.getComponent();
        Intent mainIntent = Utils.makeRestartActivityTask(cn);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, Utils.getPendingIntentFlags());

        return getBuilder(message, contentIntent, vibrate, led, sound);
    }

    /**
     * Common look for both notification kinds: the same icon and title, the message as both
     * collapsed text and expanded big text, and auto-cancel so a tap dismisses it.
     */
    private NotificationCompat.Builder getBuilder(String message, PendingIntent contentIntent, boolean vibrate,
                                                  boolean led, String sound) {
        // From Android 8 a notification shows only on a channel: the default one, made if missing.
        Utils.checkOrCreateDefaultNotificationChanel(this, BitcoinTickerApplication.getInstance().getCoinDataManager()
                .getLocalCoinDataProvider().getLocalNotificationProvider());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.btc_logo_two_x_one)
                .setContentTitle("Bitcoin Ticker")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        if (vibrate) {
            // In a vibration pattern the first value is a pause, so this waits 1000 ms and then
            // vibrates for 1000 ms.
            mBuilder.setVibrate(new long[]{1000, 1000});
        }
        if (led) {
            // White LED, on for 2000 ms and then off for 2000 ms.
            mBuilder.setLights(Color.WHITE, 2000, 2000);
        }
        if (sound != null && !DEFAULT_SOUND_NUMBER.equals(sound)) {
            if (sound.startsWith("content:")) {
                mBuilder.setSound(Uri.parse(sound));
            } else {
                mBuilder.setSound(Uri.parse("content://media/internal/audio/media/" + sound));
            }
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }
        return mBuilder;
    }
}
