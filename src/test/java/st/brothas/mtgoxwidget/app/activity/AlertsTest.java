/*
 * Exercises the alert list, the add and edit editors and the notification channel screen as a user
 * would, with the replacement server holding the alerts. setUp points the app at the server, waits
 * for coin data and reads the uid, which the server files alerts under. Tests seed alerts through
 * TickerNetworkClient or the screens, then check both the rows shown and server.alerts(uid). List
 * contents, editor prices and started activities arrive after setup returns, so the helpers wait
 * for them through TestHost.waitUntil.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.core.data.CoinDataManager;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalNotificationProvider;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;
import stubserver.ReplacementServer;

/** The alert screens against the replacement server, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * One replacement server, started once by TestHost and shared by all tests; its alerts(uid)
     * shows what was really saved.
     */
    private ReplacementServer server;
    /**
     * The uid trimmed of surrounding whitespace, used both to seed alerts and to query the server.
     */
    private String uid;

    @Before
    public void setUp() {
        server = TestHost.server();
        CoinDataManager data = BitcoinTickerApplication.getInstance().getCoinDataManager();
        // loadData works in the background, so the test polls isDataAvailable; the editors opened
        // later need this data to choose a pair and show a price.
        data.loadData();
        TestHost.waitUntil(data::isDataAvailable);
        uid = UidCreator.getUid(RuntimeEnvironment.getApplication()).trim();
    }

    /**
     * A first empty list asks for the notification permission and, once it is granted, opens the
     * add editor by itself. Saving with defaults gives a one-time value alert, and a 5% persistent
     * percent alert follows; they are listed in that order.
     */
    @Test
    public void firstEmptyListOpensAddAndAddedValueAndPercentAlertsAreListed() {
        ActivityController<NotificationsActivity> list = Robolectric.buildActivity(NotificationsActivity.class).setup();
        // The list requests POST_NOTIFICATIONS when it starts; the test answers as the system
        // would, granting it on the application shadow and then reporting the result to the
        // activity.
        ShadowActivity.PermissionsRequest request = shadowOf(list.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(list.get()).getNextStartedActivity(); // the system's permission dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        list.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The empty list starts the add editor only after the grant, so the started activity is
        // awaited rather than read at once.
        Intent next = waitForStarted(list.get());
        assertEquals(AddNotificationActivity.class.getName(), next.getComponent().getClassName());
        AddNotificationActivity add = openEditor(AddNotificationActivity.class, next);
        // Saving with the editor's defaults: openEditor has waited for the amount to be filled
        // with the current price, so row 0 later reads "1 BTC > " followed by that price.
        shadowOf(add).clickMenuItem(R.id.notification_save);
        TestHost.waitUntil(add::isFinishing);

        // The list's own menu item with the notification_save id opens the add editor again.
        shadowOf(list.get()).clickMenuItem(R.id.notification_save);
        add = openEditor(AddNotificationActivity.class, waitForStarted(list.get()));
        // Tab 1 switches the editor to a percent alert; plus_minus and persistence are each
        // toggled once, giving the "±" and "Persistent" checked on row 1.
        add.getSupportActionBar().getTabAt(1).select();
        ((EditText) add.findViewById(R.id.add_notification_percent)).setText("5");
        add.findViewById(R.id.add_notification_plus_minus).performClick();
        add.findViewById(R.id.add_notification_persistence).performClick();
        shadowOf(add).clickMenuItem(R.id.notification_save);
        TestHost.waitUntil(add::isFinishing);

        // Pausing and resuming the list is what brings it to show the two saved alerts; they
        // arrive later, hence the wait for two rows.
        list.pause().resume();
        ListView rows = list.get().findViewById(R.id.notification_list);
        TestHost.waitUntil(() -> rows.getAdapter().getCount() == 2);
        // The value row ends with a current price the test does not know, so only its prefix is
        // checked; the percent row's base price is checked only for its currency suffix.
        assertTrue(rowText(rows, 0, R.id.notification_price_lbl).startsWith("1 BTC > "));
        assertEquals("USD", rowText(rows, 0, R.id.notification_currency_lbl));
        assertEquals("One time", rowText(rows, 0, R.id.notification_persistent_lbl));
        assertEquals("BTC ± 5%", rowText(rows, 1, R.id.notification_price_lbl));
        assertEquals("Persistent", rowText(rows, 1, R.id.notification_persistent_lbl));
        assertTrue(rowText(rows, 1, R.id.notification_base_price_lbl).endsWith(" USD"));
    }

    /**
     * Editing must change the one stored alert, not add a second: the server still holds exactly
     * one.
     */
    @Test
    public void editedAlertShowsItsNewValues() {
        seedValueAlert();
        ActivityController<NotificationsActivity> list = openList();
        ListView rows = list.get().findViewById(R.id.notification_list);
        rowView(rows, 0).findViewById(R.id.notification_edit_btn).performClick();

        EditNotificationActivity edit = openEditor(EditNotificationActivity.class, waitForStarted(list.get()));
        ((EditText) edit.findViewById(R.id.add_notification_amount)).setText("50000");
        // less flips the comparison to "<" and persistence makes the alert persistent; the amount
        // 50000 comes back formatted as "50000.0".
        edit.findViewById(R.id.add_notification_less).performClick();
        edit.findViewById(R.id.add_notification_persistence).performClick();
        shadowOf(edit).clickMenuItem(R.id.notification_save);
        TestHost.waitUntil(edit::isFinishing);

        list.pause().resume();
        // The row is polled until its text changes, since right after the resume the list may
        // still show the old values.
        TestHost.waitUntil(() -> rowText(rows, 0, R.id.notification_price_lbl).equals("1 BTC < 50000.0"));
        assertEquals("Persistent", rowText(rows, 0, R.id.notification_persistent_lbl));
        assertEquals(1, server.alerts(uid).size());
    }

    /**
     * One click on the row's delete button is enough: the list must empty, the server must drop
     * the alert, and no add editor may open.
     */
    @Test
    public void deletedAlertDisappears() {
        seedValueAlert();
        ActivityController<NotificationsActivity> list = openList();
        ListView rows = list.get().findViewById(R.id.notification_list);
        rowView(rows, 0).findViewById(R.id.notification_delete_btn).performClick();

        TestHost.waitUntil(() -> rows.getAdapter().getCount() == 0);
        assertTrue(server.alerts(uid).isEmpty());
        assertNull(shadowOf(list.get()).getNextStartedActivity()); // only a first empty list opens "add"
    }

    /**
     * A channel created from the editor comes back chosen, shows its vibration icon, and the saved
     * alert names a system channel called Loud.
     */
    @Test
    public void createdChannelIsChosenAndComesBackToTheEditor() {
        AddNotificationActivity add = openEditor(AddNotificationActivity.class, new Intent());
        // The result round trip is driven by hand: the request is read from the editor's shadow,
        // the channel screen is built from its intent, and its result is fed back with
        // receiveResult.
        assertTrue(add.findViewById(R.id.btn_channels_setting).isShown());
        add.findViewById(R.id.btn_channels_setting).performClick();
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        NotificationChannelsActivity channels = Robolectric.buildActivity(NotificationChannelsActivity.class, request.intent).setup().get();

        shadowOf(channels).clickMenuItem(R.id.notification_channel_add);
        // The dialog is a fragment, and its transaction runs only when the main looper does;
        // settle lets it attach so that requireView succeeds.
        TestHost.settle(100);
        View dialog = channels.getSupportFragmentManager().findFragmentByTag("notificationDialog").requireView();
        ((EditText) dialog.findViewById(R.id.edtextChannelName)).setText("Loud");
        dialog.findViewById(R.id.add_notification_vibrate).performClick();
        dialog.findViewById(R.id.btnOk).performClick();
        ListView rows = channels.findViewById(R.id.channels_list);
        // Two rows: the default channel and the new one, which is selected as soon as it is
        // created.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Loud", rowText(rows, 1, R.id.channel_name));
        assertTrue(((RadioButton) rowView(rows, 1).findViewById(R.id.rbChannel)).isChecked());
        shadowOf(channels).clickMenuItem(R.id.notification_channel_save);

        // Hands the channel screen's result code and intent to the editor as onActivityResult
        // would receive them.
        shadowOf(add).receiveResult(request.intent, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());
        ImageView vibration = add.findViewById(R.id.channel_vibration);
        assertEquals(R.drawable.ic_vibration_white_18dp, shadowOf(vibration.getDrawable()).getCreatedFromResId());
        shadowOf(add).clickMenuItem(R.id.notification_save);
        TestHost.waitUntil(add::isFinishing);
        // The saved alert carries its channel id under notification_channel, and that id must name
        // a real system channel.
        String channelId = (String) server.alerts(uid).get(0).get("notification_channel");
        NotificationManager manager = add.getSystemService(NotificationManager.class);
        assertEquals("Loud", manager.getNotificationChannel(channelId).getName());
    }

    /**
     * Deleting a non-default channel removes it from the list, from the system and from local
     * storage. Although c2 was selected on entry, the returned selection is "1", the id
     * channelsWith also opens the screen with.
     */
    @Test
    public void deletedChannelLeavesTheListAndTheSystemAndTheDefaultIsChosen() {
        Context app = RuntimeEnvironment.getApplication();
        LocalNotificationProvider provider = BitcoinTickerApplication.getInstance().getCoinDataManager()
                .getLocalCoinDataProvider().getLocalNotificationProvider();
        // Ensures the default channel exists; c2 is then created both in the system and in local
        // storage, so that its deletion can be checked in each.
        Utils.checkOrCreateDefaultNotificationChanel(app, provider);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new android.app.NotificationChannel("c2", "Quiet", NotificationManager.IMPORTANCE_HIGH));
        provider.addNotificationChannel("c2", "Quiet", false, false, null);

        NotificationChannelsActivity channels = Robolectric.buildActivity(NotificationChannelsActivity.class,
                new Intent(app, NotificationChannelsActivity.class).putExtra("selected_channel_id", "c2")).setup().get();
        ListView rows = channels.findViewById(R.id.channels_list);
        assertEquals(2, rows.getAdapter().getCount());
        rowView(rows, 1).findViewById(R.id.btnDeleteChannel).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        assertNull(manager.getNotificationChannel("c2"));
        assertNull(provider.getNotificationChannel("c2"));
        shadowOf(channels).clickMenuItem(R.id.notification_channel_save);
        assertEquals("1", shadowOf(channels).getResultIntent().getStringExtra(EditorNotificationActivity.SELECTED_CHANNEL_ID));
    }

    /**
     * Row 0's view is passed as convertView for row 1, as a ListView does when it reuses views.
     * Whatever row 0 set on the delete button must not carry over, so row 1 shows it.
     */
    @Test
    public void recycledRowOfTheDefaultChannelShowsTheDeleteButtonForAnother() {
        ListView rows = channelsWith("c2", null).findViewById(R.id.channels_list);
        View recycled = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.btnDeleteChannel).getVisibility());
    }

    /**
     * A stored sound URI that the media store does not resolve must fall back to the label
     * "Default sound" on that row.
     */
    @Test
    public void channelWhoseSoundIsGoneShowsTheDefaultSound() {
        ListView rows = channelsWith("c3", "content://media/internal/audio/media/999").findViewById(R.id.channels_list);
        assertEquals("Default sound", rowText(rows, 1, R.id.channel_sound_name));
    }

    /**
     * An empty amount keeps the editor open, hides the saving overlay and sends nothing to the
     * server.
     */
    @Test
    public void emptyAmountIsNotSent() {
        AddNotificationActivity add = openEditor(AddNotificationActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.add_notification_amount)).setText("");
        shadowOf(add).clickMenuItem(R.id.notification_save);
        // A fixed settle rather than waitUntil, because the expected outcome is that nothing
        // happens; 300 ms gives any request time to start.
        TestHost.settle(300);
        assertFalse(add.isFinishing());
        assertEquals(View.GONE, add.findViewById(R.id.saving_layout).getVisibility());
        assertTrue(server.alerts(uid).isEmpty());
    }

    /** The channel screen listing the default channel and one more, id, with the given sound. */
    private static NotificationChannelsActivity channelsWith(String id, String sound) {
        // The extra channel is stored only locally, not in the system, and sound may be null. The
        // screen opens with channel "1" selected.
        Context app = RuntimeEnvironment.getApplication();
        LocalNotificationProvider provider = BitcoinTickerApplication.getInstance().getCoinDataManager()
                .getLocalCoinDataProvider().getLocalNotificationProvider();
        Utils.checkOrCreateDefaultNotificationChanel(app, provider);
        provider.addNotificationChannel(id, "Other", false, false, sound);
        return Robolectric.buildActivity(NotificationChannelsActivity.class,
                new Intent(app, NotificationChannelsActivity.class).putExtra("selected_channel_id", "1")).setup().get();
    }

    /** The list screen with notifications allowed, once its list has loaded. */
    private ActivityController<NotificationsActivity> openList() {
        // Permission is granted before the screen starts, so the test need not answer a request as
        // the first test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<NotificationsActivity> list = Robolectric.buildActivity(NotificationsActivity.class).setup();
        ListView rows = list.get().findViewById(R.id.notification_list);
        // Waits for at least one row, so callers must seed an alert first, or this times out after
        // 20 s.
        TestHost.waitUntil(() -> rows.getAdapter().getCount() > 0);
        return list;
    }

    private void seedValueAlert() {
        // getResult does not wait, so the token task must already be complete here.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Seeds one fixed value alert straight through the network client: BTC on Kraken in USD,
        // comparison "more", amount 1000. The remaining arguments are not checked by these tests.
        assertTrue(TickerNetworkClient.getInstance().addAlert("btc", "Kraken", "usd", "more", "1000", "0", uid, token,
                "fixed", false, false, "-1", "1"));
    }

    private static View rowView(ListView list, int position) {
        // A new row view for the position, with no view to reuse, so each call binds the adapter's
        // current data from scratch.
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent waitForStarted(Activity activity) {
        // A one-element array lets the lambda keep the intent it took; getNextStartedActivity
        // removes the intent from the queue, so a second call would not find it.
        Intent[] next = new Intent[1];
        TestHost.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the editor and waits until the pair is chosen and the current price has come. */
    private static <T extends EditorNotificationActivity> T openEditor(Class<T> type, Intent intent) {
        T editor = Robolectric.buildActivity(type, intent).setup().get();
        EditText amount = editor.findViewById(R.id.add_notification_amount);
        // The editor counts as ready only with an amount present and the loading layout not
        // visible, so that later saves see a filled price.
        TestHost.waitUntil(() -> amount.length() > 0 && editor.findViewById(R.id.loading_layout).getVisibility() != View.VISIBLE);
        return editor;
    }

    private static String rowText(ListView list, int position, int id) {
        // Reads a label from a newly bound row, so the text reflects the adapter's current data
        // rather than what was last drawn.
        return ((TextView) rowView(list, position).findViewById(id)).getText().toString();
    }
}
