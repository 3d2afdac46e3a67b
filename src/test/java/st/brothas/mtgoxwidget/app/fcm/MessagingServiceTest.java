/*
 * The first test delivers a price-alert message to MessagingService as a start intent. It checks
 * the posted notification's text and channel, and that its content intent opens GraphActivity for
 * the pair with from_alert set. The second test registers the device with the test server. It then
 * checks that the stored push token follows the first registration, onNewToken, and the refresh
 * service.
 */
package st.brothas.mtgoxwidget.app.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessaging;

import st.brothas.mtgoxwidget.GeneralStore;
import st.brothas.mtgoxwidget.IdUpdater;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.activity.GraphActivity;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void priceAlertMessageShowsNotificationThatOpensThePair() throws Exception {
        // Every extra is a string, and notification_channel names a channel that does not exist.
        Intent message = new Intent(app, MessagingService.class)
                .putExtra("from", "server").putExtra("type", "0").putExtra("message", "BTC is above 70000 USD")
                .putExtra("coin", "btc").putExtra("exchange", "Kraken").putExtra("currency", "usd")
                .putExtra("notification_channel", "no-such-channel").putExtra("vibrate", "1").putExtra("led", "0");
        // startCommand hands the intent to the created service as if it had been started with it.
        Robolectric.buildService(MessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(MessagingService.NOTIFICATION_ID);
        assertEquals("BTC is above 70000 USD", shadowOf(shown).getContentText().toString());
        assertEquals("1", shown.getChannelId()); // an unknown channel falls back to the default one

        // Sending the PendingIntent makes Robolectric record the started activity, which
        // getNextStartedActivity then returns.
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("btc", opened.getStringExtra("coin"));
        assertEquals("Kraken", opened.getStringExtra("exchange"));
        assertEquals("usd", opened.getStringExtra("currency"));
        assertTrue(opened.getBooleanExtra("from_alert", false));
    }

    @Test
    public void pushTokenIsRegisteredWithTheServer() {
        ReplacementServer server = TestHost.server();
        // The server keys clients by this trimmed uid, so later lookups use the same value.
        String uid = UidCreator.getUid(app).trim();
        IdUpdater.getInstance().checkIdSent(app);
        // The id is sent in the background; waiting on GeneralStore's flag means the server holds
        // the client before it is read.
        TestHost.waitUntil(() -> GeneralStore.isIdSent(app));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.client(uid).get("pushtoken"));
        // The assertion follows with no wait, so the new token must reach the server by the time
        // onNewToken returns.
        Robolectric.setupService(MessagingService.class).onNewToken("token-2");
        assertEquals("token-2", server.client(uid).get("pushtoken"));
        // onTokenRefresh sends FirebaseMessaging's current token again, replacing "token-2".
        Robolectric.setupService(TickerFirebaseInstanceIdService.class).onTokenRefresh();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.client(uid).get("pushtoken"));
    }
}
