/*
 * Lets the user pick, add and delete notification channels, keeping the chosen channel's id,
 * vibration, light and sound flags as pending state until the screen closes. The state comes from
 * the launching intent on first start and from the saved bundle after recreation. The add dialog
 * and the list adapter call back into this activity, and each callback updates both the pending
 * state and the adapter's highlighted id. Both ways out return result code 22 with the same four
 * extras: the save menu item returns the current pick, and Back first resets the pick to the
 * channel the screen was opened with.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import java.util.UUID;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalNotificationProvider;
import st.brothas.mtgoxwidget.app.entity.NotificationChannel;
import st.brothas.mtgoxwidget.app.ui.adapter.NotificationChannelsAdapter;
import st.brothas.mtgoxwidget.app.ui.fragment.AddNotificationChannelFragment;

public class NotificationChannelsActivity extends AbstractBitcoinActivity implements AddNotificationChannelFragment.NotificationChannelSettings, NotificationChannelsAdapter.NotificationListener {
    /**
     * Bundle key for the channel id the screen was opened with; the other saved keys are the same
     * literals used as result extras.
     */
    private static final String OLD_CHANNEL_ID = "old_channel_id";
    /**
     * Channel id at launch, kept so that Back can undo any selection made here.
     */
    private String oldChannelId = null;
    private String selectedChannelId = null;
    private boolean selectedVibration;
    private boolean selectedLed;
    private String selectedSound;

    private NotificationChannelsAdapter adapter;
    private LocalNotificationProvider provider;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_channels_list);

        final ListView listView = (ListView) findViewById(R.id.channels_list);

        provider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getLocalNotificationProvider();

        if (savedInstanceState == null) {
            // On first start the launch channel is both the original and the current pick. If the
            // provider has no such channel, the flags stay false and the sound stays null.
            oldChannelId = getIntent().getStringExtra("selected_channel_id");
            selectedChannelId = getIntent().getStringExtra("selected_channel_id");

            st.brothas.mtgoxwidget.app.entity.NotificationChannel channel = provider.getNotificationChannel(selectedChannelId);
            if (channel != null) {
                selectedVibration = channel.isVibration();
                selectedLed = channel.isLed();
                selectedSound = channel.getSound();
            }
        } else {
            oldChannelId = savedInstanceState.getString(OLD_CHANNEL_ID);
            selectedChannelId = savedInstanceState.getString("selected_channel_id");
            selectedVibration = savedInstanceState.getBoolean("selected_channel_vibration");
            selectedLed = savedInstanceState.getBoolean("selected_channel_led");
            selectedSound = savedInstanceState.getString("selected_channel_sound");
        }

        // The adapter gets the selected id so it can mark that row; the rows come from the
        // provider's current list.
        adapter = new NotificationChannelsAdapter(this, selectedChannelId);
        adapter.addAll(provider.getAllNotificationChannels());
        listView.setAdapter(adapter);

        // Back never finishes the screen without a result, because it always goes through the
        // restore path, which also sets a result.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                restoreOriginalChannelAndFinish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(OLD_CHANNEL_ID, oldChannelId);
        outState.putString("selected_channel_id", selectedChannelId);
        outState.putBoolean("selected_channel_vibration", selectedVibration);
        outState.putBoolean("selected_channel_led", selectedLed);
        outState.putString("selected_channel_sound", selectedSound);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.notification_channels, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notification_channel_add:
                AddNotificationChannelFragment dialog = AddNotificationChannelFragment.newInstance();
                // Skips showing the dialog when the activity is already finishing, so no fragment
                // transaction runs on a closing screen.
                if (!isFinishing()) {
                    dialog.show(getSupportFragmentManager(), "notificationDialog");
                }
                break;
            case R.id.notification_channel_save:
                saveDataAndFinish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the pending selection back to the caller and closes, so whatever is in the fields at
     * this moment is what the caller receives.
     */
    private void saveDataAndFinish(){
        Intent intent = new Intent();
        intent.putExtra("selected_channel_id", selectedChannelId);
        intent.putExtra("selected_channel_vibration", selectedVibration);
        intent.putExtra("selected_channel_led", selectedLed);
        intent.putExtra("selected_channel_sound", selectedSound);
        setResult(22, intent);

        finish();
    }

    /**
     * Puts the launch channel's id back as the pick and reloads its flags from the provider. If
     * that channel is no longer found, the id is still restored but the three flags keep their
     * current values.
     */
    private void restoreOriginalChannelAndFinish() {
        st.brothas.mtgoxwidget.app.entity.NotificationChannel channel = provider.getNotificationChannel(oldChannelId);

        if (channel != null) {
            selectedVibration = channel.isVibration();
            selectedLed = channel.isLed();
            selectedSound = channel.getSound();
        }

        selectedChannelId = oldChannelId;

        saveDataAndFinish();
    }

    @Override
    public void onChannelCreated(@NonNull String name, boolean vibrate, boolean blinkLight, String sound) {
        // Random UUID id, so a new channel does not clash with ids already stored in the provider.
        final String id = UUID.randomUUID().toString();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final android.app.NotificationChannel channel = new android.app.NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);

        if (vibrate) {
            channel.enableVibration(true);
            // Android reads this pattern as off and on durations in milliseconds: wait 1000 ms,
            // then vibrate for 1000 ms.
            channel.setVibrationPattern(new long[]{1000, 1000});
        } else {
            channel.enableVibration(false);
        }

        if (blinkLight) {
            channel.enableLights(true);
            channel.setLightColor(Color.WHITE);
        } else {
            channel.enableLights(false);
        }


        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        if (sound != null && !Constants.DEFAULT_SOUND_NUMBER.equals(sound)) {
            if (sound.startsWith("content:")) {
                channel.setSound(Uri.parse(sound), audioAttributes);
            } else {
                channel.setSound(Uri.parse("content://media/internal/audio/media/" + sound), audioAttributes);
            }
        }

        // If no NotificationManager is returned, the system channel is not created, but the record
        // below is still stored and selected.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        selectedChannelId = id;
        selectedVibration = vibrate;
        selectedLed = blinkLight;
        selectedSound = sound;

        // The new channel becomes the pick, and the list is rebuilt from the provider so that the
        // new row appears with its highlight.
        adapter.setSelectedChannelId(selectedChannelId);
        provider.addNotificationChannel(id, name, vibrate, blinkLight, sound);
        adapter.clear();
        adapter.addAll(provider.getAllNotificationChannels());
    }

    @Override
    public void onChannelDeleted(String id) {
        // Nothing is removed, from the system or from the provider, unless a NotificationManager
        // is available.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.deleteNotificationChannel(id);
            provider.removeNotificationChannel(id);

            if (id.equals(selectedChannelId)) {
                // When the selected channel is deleted, selection falls back to the channel with
                // id "1", with that channel's settings.
                selectedChannelId = "1";
                st.brothas.mtgoxwidget.app.entity.NotificationChannel channel = provider.getNotificationChannel(selectedChannelId);
                if (channel != null) {
                    selectedVibration = channel.isVibration();
                    selectedLed = channel.isLed();
                    selectedSound = channel.getSound();
                }
                adapter.setSelectedChannelId(selectedChannelId);
            }

            // The list is rebuilt from the provider whether or not the deleted channel was the
            // selected one.
            adapter.clear();
            adapter.addAll(provider.getAllNotificationChannels());
        }
    }

    @Override
    public void onChannelSelected(String id, boolean vibrate, boolean blinkLight, String sound) {
        // Only the pending state and the highlight change here. The provider is not touched, so
        // the choice counts only once the screen returns its result.
        selectedChannelId = id;
        selectedVibration = vibrate;
        selectedLed = blinkLight;
        selectedSound = sound;

        adapter.setSelectedChannelId(selectedChannelId);
        adapter.notifyDataSetChanged();
    }
}
