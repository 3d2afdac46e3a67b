/*
 * Drives one GCM price alert from the broadcast to the tapped notification. The receiver is
 * expected to hand the intent to GcmIntentService while a wake lock is held. The service must
 * release that lock and post a notification with the pushed message. Tapping the notification must
 * open GraphActivity for the pushed coin.
 */
package st.brothas.mtgoxwidget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import st.brothas.mtgoxwidget.app.activity.GraphActivity;

/** The older push path: a GCM message received by GcmBroadcastReceiver and shown by GcmIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    @Test
    public void gcmPriceAlertIsShownAndOpensThePair() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only the message, read back as content text, and the coin, read back on the opened
        // screen, are checked; the type, exchange and currency extras complete the push.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "0")
                .putExtra("message", "ETH is below 3000 USD").putExtra("coin", "eth")
                .putExtra("exchange", "Kraken").putExtra("currency", "usd");
        // The package name as category addresses the receiver; idling the main looper afterwards
        // is what lets the broadcast reach it.
        app.sendOrderedBroadcast(push.addCategory(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
        // The latest wake lock is taken to be the one the receiver acquired for this push.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // onHandleIntent is called directly with the handed intent, so the work runs on the test
        // thread and is finished when the call returns.
        Robolectric.buildIntentService(GcmIntentService.class, handed).create().get().onHandleIntent(handed);
        assertFalse(wakeLock.isHeld());

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("ETH is below 3000 USD", shadowOf(shown).getContentText().toString());
        // Sending the content intent records the activity start on the application's shadow, where
        // the next line reads it.
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("eth", opened.getStringExtra("coin"));
    }
}
