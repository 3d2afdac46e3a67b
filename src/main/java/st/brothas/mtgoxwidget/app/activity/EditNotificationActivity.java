/*
 * Edits an existing price notification by filling the shared editor form from a Notification
 * passed in the intent or restored from saved state. initValuesFromNotification copies the keys,
 * amount, condition, type and the vibrate, LED and sound settings into the inherited fields and
 * views, reading the last three from a channel when the notification has one. Saving reuses the
 * parent's loader bundle, adds the notification id, and finishes the screen only when the edit
 * loader reports true.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.loader.content.Loader;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.entity.Notification;
import st.brothas.mtgoxwidget.app.entity.NotificationChannel;
import st.brothas.mtgoxwidget.app.loader.EditNotificationLoader;
import st.brothas.mtgoxwidget.app.ui.fragment.EditNotificationCoinMenuFragment;
import st.brothas.mtgoxwidget.app.ui.fragment.EditorNotificationCoinMenuFragment;

public class EditNotificationActivity extends EditorNotificationActivity {
    /**
     * The same key is used both for the intent extra and for the saved instance state.
     */
    public static final String NOTIFICATION_TO_EDIT = "notification_to_edit";

    private Notification notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_notification);

        initControls();
        setupTabs();

        // On recreation the form comes back through restoreUiState, so only the notification
        // itself is read again, not reapplied to the views.
        if (savedInstanceState != null && savedInstanceState.size() > 0) {
            restoreUiState(savedInstanceState);
            notification = savedInstanceState.getParcelable(NOTIFICATION_TO_EDIT);
        } else {
            if (getIntent().getExtras() != null) {
                // This local shadows the field. initValuesFromNotification is what assigns the
                // field.
                Notification notification = getIntent().getExtras().getParcelable(NOTIFICATION_TO_EDIT);
                initValuesFromNotification(notification);
            }
        }

        initMenu();

        updateActiveTab();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The notification is kept across recreation because the save bundle and getMenuFragment
        // both read its id and keys.
        outState.putParcelable(NOTIFICATION_TO_EDIT, notification);
    }

    private void initValuesFromNotification(Notification notification) {
        this.notification = notification;
        this.coinKey = notification.getCoinKey();
        this.exchangeKey = notification.getExchange();
        this.currencyKey = notification.getCurrency();

        // The amount goes into the fixed or the percent input depending on isFixed, and value
        // records which one applies.
        if (notification.isFixed()) {
            amountInput.setText(notification.getAmount());
        } else {
            percentAmountInput.setText(notification.getAmount());
        }

        this.value = notification.isFixed();

        initConditionView(notification.getCondition(), notification.isFixed());
        initNotificationTypeView(notification.isPersistent());

        // Without a channel, vibrate, LED and sound come from the notification itself, and a
        // custom sound is selected only when the sound is set and is not "-1". With a channel they
        // come from the provider, and selectedChannelId is set even if the channel lookup returns
        // null.
        if (notification.getChannelId() == null) {
            initVibrateLed(notification.isVibrate(), notification.isLed());

            if (notification.getSound() != null && !Constants.DEFAULT_SOUND_NUMBER.equals(notification.getSound())) {
                soundGroup.check(R.id.add_notification_sound_custom);
                setSelectedMusic(notification.getSound());
            }
        } else {
            NotificationChannel channel = notificationProvider.getNotificationChannel(notification.getChannelId());
            if (channel != null) {
                initVibrateLed(channel.isVibration(), channel.isLed());
                this.channelSound = channel.getSound();
            }

            this.selectedChannelId = notification.getChannelId();
            setChannelFields();
        }
    }

    /**
     * Fixed notifications map only MINUS and PLUS. Percent ones also map PLUS_MINUS. Any other
     * condition leaves both groups unchanged.
     */
    private void initConditionView(Notification.Condition condition, boolean fixed) {
        if (fixed) {
            if (Notification.Condition.MINUS.equals(condition)) {
                conditionGroup.check(R.id.add_notification_less);
            } else if (Notification.Condition.PLUS.equals(condition)) {
                conditionGroup.check(R.id.add_notification_more);
            }
        } else {
            if (Notification.Condition.MINUS.equals(condition)) {
                percentConditionGroup.check(R.id.add_notification_minus);
            } else if (Notification.Condition.PLUS.equals(condition)) {
                percentConditionGroup.check(R.id.add_notification_plus);
            } else if (Notification.Condition.PLUS_MINUS.equals(condition)) {
                percentConditionGroup.check(R.id.add_notification_plus_minus);
            }
        }
    }

    private void initNotificationTypeView(boolean persistent) {
        persistentGroup.check(persistent ? R.id.add_notification_persistence : R.id.add_notification_one_time);
    }


    private void initVibrateLed(boolean vibrate, boolean led) {
        vibrateField.setChecked(vibrate);
        ledField.setChecked(led);

        // The values are also copied into the channel fields along with the checkboxes.
        this.channelVibration = vibrate;
        this.channelLed = led;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_notification, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notification_save:
                // After saving, the item still falls through to the parent handler.
                saveNotification();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onMenuLoaded() {
        loadRates();
    }

    @Override
    protected void processEditLoaderResult(Boolean data) {
        // All overlays are cleared first. A null or false result shows a toast and keeps the
        // screen open, so the user can retry.
        hideErrorLayout();
        hideLoadingLayout();
        hideSavingLayout();

        if (data == null || !data) {
            Toast.makeText(this, R.string.error_edit_notification, Toast.LENGTH_SHORT).show();
            return;
        }

        finish();
    }

    @Override
    protected Loader<Boolean> getLoader(Bundle args) {
        return new EditNotificationLoader(this, args);
    }

    @Override
    protected Bundle createEditNotificationLoaderBundle(String amount, boolean vibrate, boolean led, String sound) {
        Bundle bundle = super.createEditNotificationLoaderBundle(amount, vibrate, led, sound);
        // The notification id added here tells the edit loader which notification to update.
        bundle.putInt("notification_id", notification.getId());
        return bundle;
    }

    @Override
    protected EditorNotificationCoinMenuFragment getMenuFragment() {
        // The menu is built from the notification's stored keys, not from any coin, exchange or
        // currency changed in the form.
        return EditNotificationCoinMenuFragment.newInstance(notification.getCoinKey(), notification.getExchange(), notification.getCurrency());
    }
}
