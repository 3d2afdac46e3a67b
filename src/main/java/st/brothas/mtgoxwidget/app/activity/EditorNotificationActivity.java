/*
 * Builds the shared screen for creating or editing a coin price notification, with concrete
 * subclasses supplying the save loader, the menu fragment and the result handling. The user picks
 * coin, exchange and currency through a menu fragment that reports back through the listener
 * callbacks. Two tabs switch between an absolute value threshold and a percent change. Before
 * Android O, sound, vibration and LED are chosen here; from O on they come from a notification
 * channel picked in another activity. saveNotification checks the amount and restarts a Boolean
 * loader with a bundle built from the fields, whose result goes to processEditLoaderResult. All
 * view fields are set only in initControls, so the other UI methods depend on it having run first.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.appcompat.app.ActionBar.TabListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalNotificationProvider;
import st.brothas.mtgoxwidget.app.loader.RateLoader;
import st.brothas.mtgoxwidget.app.ui.fragment.EditorNotificationCoinMenuFragment;
import st.brothas.mtgoxwidget.app.ui.fragment.EditorNotificationCoinMenuFragment.AddNotificationCoinMenuListener;
import st.brothas.mtgoxwidget.widget.MtGoxTickerData;

/**
 * Acts as the menu fragment's listener and as the LoaderCallbacks for the Boolean save loader;
 * rate loading uses the separate ratesCallback because its loader returns Object.
 */
public abstract class EditorNotificationActivity extends AbstractBitcoinActivity implements AddNotificationCoinMenuListener,
        LoaderCallbacks<Boolean> {

    /**
     * These keys name entries in the saved instance state; the SELECTED_CHANNEL_* keys also name
     * extras exchanged with NotificationChannelsActivity.
     */
    public static final String VALUE_KEY = "value";
    public static final String PERCENT_AMOUNT_KEY = "percent_amount";
    public static final String PERCENT_CONDITION_KEY = "percent_condition";
    public static final String SOUND_GROUP_KEY = "sound_group";
    public static final String SELECTED_SOUND_KEY = "selected_sound";
    public static final String CONDITION_KEY = "condition";
    public static final String AMOUNT_KEY = "amount";
    public static final String PERSISTENT_KEY = "persistent";
    /**
     * Request code that onActivityResult uses to recognise the result returned from the channel
     * settings screen.
     */
    protected static final int NOTIFICATION_CHANNELS_REQUEST = 22;
    public static final String SELECTED_CHANNEL_ID = "selected_channel_id";
    public static final String SELECTED_CHANNEL_VIBRATION = "selected_channel_vibration";
    public static final String SELECTED_CHANNEL_LED = "selected_channel_led";
    public static final String SELECTED_CHANNEL_SOUND = "selected_channel_sound";

    /**
     * Channel id used until the user picks another; on pre-O devices saveNotification replaces it
     * with null.
     */
    public static final String DEFAULT_CHANNEL_ID = "1";

    private static final String MENU_FRAGMENT_TAG = "notification_menu_fragment";

    protected String coinKey;
    protected String exchangeKey;
    protected String exchangeCaption;
    protected String currencyKey;

    /**
     * The request code and the two loader ids are kept distinct, so results and loaders are not
     * confused with each other.
     */
    private static final int SELECT_NOTIFICATION_SOUND = 26;
    private static final int ADD_NOTIFICATION_LOADER_ID = 24;
    private static final int RATE_LOADER_ID = 25;

    protected TextView alertLabel;
    protected TextView exchangeCurLabel;

    protected LocalNotificationProvider notificationProvider;

    protected LinearLayout savingLayout;
    protected LinearLayout loadingLayout;
    protected LinearLayout errorLayout;

    protected LinearLayout percentLayout;
    protected LinearLayout customSoundLayout;
    protected LinearLayout valueLayout;
    protected LinearLayout checkBoxesLayout;
    protected LinearLayout channelSettingsLayout;

    protected EditText amountInput;
    protected EditText percentAmountInput;

    protected RadioGroup conditionGroup;
    protected RadioGroup percentConditionGroup;
    protected RadioGroup persistentGroup;
    protected RadioGroup soundGroup;

    protected TextView selectedSoundLabel;
    protected CheckBox vibrateField;
    protected CheckBox ledField;
    protected TextView channelSoundName;
    protected ImageView channelVibrationField;
    protected ImageView channelLedField;

    protected ActionBar.Tab valueTab;
    protected ActionBar.Tab percentTab;

    /**
     * Channel state filled from NotificationChannelsActivity results or restored state and shown
     * by setChannelFields.
     */
    protected String selectedChannelId = DEFAULT_CHANNEL_ID;
    protected boolean channelVibration = false;
    protected boolean channelLed = false;
    /**
     * True while the value tab is active and false for the percent tab; it picks which amount
     * field and condition group saveNotification reads.
     */
    protected boolean value = true;

    /**
     * Custom tone URI chosen through the ringtone picker; saveNotification sends it only before
     * Android O.
     */
    protected String selectedSound = null;
    /**
     * Sound URI string of the selected channel; null is shown as the default sound name.
     */
    protected String channelSound = null;

    /**
     * Callbacks for the rate loader started by loadRates; they only prefill the amount field with
     * the latest price.
     */
    private LoaderManager.LoaderCallbacks<Object> ratesCallback = new LoaderCallbacks<Object>() {

        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            return new RateLoader(EditorNotificationActivity.this, args);
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, final Object data) {
            // for now we are updating only amount input field
            if (loader instanceof RateLoader) {
                // All three overlays are hidden whether or not data arrived, so a failed load does
                // not leave a spinner showing.
                hideSavingLayout();
                hideErrorLayout();
                hideLoadingLayout();

                // Null data leaves whatever the user already typed in the amount field unchanged.
                if (data != null) {
                    MtGoxTickerData tickerData = (MtGoxTickerData) data;
                    amountInput.setText(Utils.formatValue(tickerData.getLast()).getResult());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }

    };

    /**
     * Adds the value and percent tabs to the action bar; the shared listener swaps the two input
     * layouts and keeps value in step, so initControls must have set those layouts before a tab is
     * selected.
     */
    protected void setupTabs() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(android.R.color.transparent);
        }
        final ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        valueTab = bar.newTab().setText(R.string.add_notification_value);
        percentTab = bar.newTab().setText(R.string.add_notification_percent);

        TabListener tabListener = new TabListener() {

            @Override
            public void onTabUnselected(Tab tab, FragmentTransaction ft) {
                // NOP
            }

            @Override
            public void onTabSelected(Tab tab, FragmentTransaction ft) {
                // Tabs are matched by identity against the stored fields; reselecting and
                // unselecting a tab need no work.
                if (valueTab.equals(tab)) {
                    percentLayout.setVisibility(View.GONE);
                    valueLayout.setVisibility(View.VISIBLE);
                    value = true;
                } else if (percentTab.equals(tab)) {
                    percentLayout.setVisibility(View.VISIBLE);
                    valueLayout.setVisibility(View.GONE);
                    value = false;
                }
            }

            @Override
            public void onTabReselected(Tab tab, FragmentTransaction ft) {
                // NOP
            }
        };

        valueTab.setTabListener(tabListener);
        percentTab.setTabListener(tabListener);

        bar.addTab(valueTab);
        bar.addTab(percentTab);
    }

    /**
     * Brings the tab in line with value, for example after restoreUiState sets value to false,
     * selecting percentTab runs the listener, which shows the percent layout.
     */
    protected void updateActiveTab() {
        if (value) {
            valueTab.select();
        } else {
            percentTab.select();
        }
    }

    /**
     * Stores the URI and shows the ringtone title; a null URI, or one RingtoneManager cannot
     * resolve, leaves the label empty.
     */
    protected void setSelectedMusic(String uri) {
        selectedSound = uri;
        // The label may not exist yet if this runs before initControls, so only the field is
        // updated then.
        if (selectedSoundLabel != null) {
            String title = "";
            if (uri != null) {
                Ringtone r = RingtoneManager.getRingtone(EditorNotificationActivity.this, Uri.parse(uri));
                if (r != null) title = r.getTitle(EditorNotificationActivity.this);
            }
            selectedSoundLabel.setText(title);
        }
    }

    /**
     * Looks up the notification provider and every view, then wires the sound and channel controls
     * according to the running Android version.
     */
    protected void initControls() {

        notificationProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider()
                .getLocalNotificationProvider();

        conditionGroup = (RadioGroup) findViewById(R.id.add_notification_more_less_group);
        percentConditionGroup = (RadioGroup) findViewById(R.id.add_notification_minus_plus_group);
        amountInput = (EditText) findViewById(R.id.add_notification_amount);
        percentAmountInput = (EditText) findViewById(R.id.add_notification_percent);
        exchangeCurLabel = (TextView) findViewById(R.id.add_notification_exch_cur);
        persistentGroup = (RadioGroup) findViewById(R.id.add_notification_type_group);
        soundGroup = (RadioGroup) findViewById(R.id.add_notification_sound_group);

        selectedSoundLabel = (TextView) findViewById(R.id.add_notification_selected_sound_lbl);

        Button pickSoundBtn = (Button) findViewById(R.id.add_notification_select_sound_btn);

        savingLayout = (LinearLayout) findViewById(R.id.saving_layout);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);

        alertLabel = (TextView) findViewById(R.id.add_notification_coin_txt);

        valueLayout = (LinearLayout) findViewById(R.id.value_select_layout);
        percentLayout = (LinearLayout) findViewById(R.id.percent_select_layout);

        customSoundLayout = (LinearLayout) findViewById(R.id.add_notification_select_sound_layout);

        ledField = (CheckBox) findViewById(R.id.add_notification_led);
        vibrateField = (CheckBox) findViewById(R.id.add_notification_vibrate);

        Button setChannelsBtn = (Button) findViewById(R.id.btn_channels_setting);

        checkBoxesLayout = (LinearLayout) findViewById(R.id.checkBoxesLayout);

        channelSettingsLayout = (LinearLayout) findViewById(R.id.channel_settings_layout);
        channelSoundName = (TextView) findViewById(R.id.channel_sound_name);
        channelVibrationField = (ImageView) findViewById(R.id.channel_vibration);
        channelLedField = (ImageView) findViewById(R.id.channel_led);

        // channel settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setChannelsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EditorNotificationActivity.this, NotificationChannelsActivity.class);
                    // The current channel id is passed so the channel screen can show which one is
                    // selected.
                    intent.putExtra(SELECTED_CHANNEL_ID, selectedChannelId);
                    startActivityForResult(intent, NOTIFICATION_CHANNELS_REQUEST);
                }
            });

            soundGroup.setVisibility(View.GONE);
            checkBoxesLayout.setVisibility(View.GONE);

            setChannelFields();
        } else {
            // Before Android O there are no channels, so the channel button and summary are
            // hidden.
            setChannelsBtn.setVisibility(View.GONE);
            channelSettingsLayout.setVisibility(View.GONE);
        }

        soundGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing any option other than custom hides the picker and clears selectedSound,
                // so a tone picked earlier is not saved.
                if (checkedId == R.id.add_notification_sound_custom) {
                    customSoundLayout.setVisibility(View.VISIBLE);
                } else {
                    customSoundLayout.setVisibility(View.GONE);
                    setSelectedMusic(null);
                }

            }
        });

        pickSoundBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                    // A null existing URI means the picker opens with no tone preselected; if no
                    // app handles the picker intent, a toast is shown instead.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    startActivityForResult(intent, SELECT_NOTIFICATION_SOUND);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(EditorNotificationActivity.this, R.string.select_sound_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A null channelSound, or one no ringtone is found for, shows the default sound name rather
     * than a title looked up from a URI.
     */
    protected void setChannelFields() {
        if (channelSound != null) {
            Uri soundUri = Uri.parse(channelSound);
            Ringtone r = RingtoneManager.getRingtone(EditorNotificationActivity.this, soundUri);
            channelSoundName.setText(r != null ? r.getTitle(EditorNotificationActivity.this) : getString(R.string.default_song));
        } else {
            channelSoundName.setText(getString(R.string.default_song));
        }

        // Each flag switches its icon between the on and off drawable.
        if (channelVibration) {
            channelVibrationField.setImageResource(R.drawable.ic_vibration_white_18dp);
        } else {
            channelVibrationField.setImageResource(R.drawable.ic_vibration_white_off_18dp);
        }

        if (channelLed) {
            channelLedField.setImageResource(R.drawable.ic_lightbulb_outline_white_18dp);
        } else {
            channelLedField.setImageResource(R.drawable.ic_lightbulb_outline_white_off_18dp);
        }
    }

    protected void initMenu() {
        // The fragment manager restores the fragment after recreation, so the tag lookup stops a
        // second copy from being added.
        if (getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG) == null) {
            EditorNotificationCoinMenuFragment coinMenuFragment = getMenuFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.add_notification_coin_menu_layout, coinMenuFragment, MENU_FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The analytics screen name is the runtime class name, so each subclass is reported
        // separately.
        BitcoinTickerApplication.getInstance().getAnalytics().setCurrentScreen(this, this.getClass().getName(), null);
    }

    protected void showSavingLayout() {
        savingLayout.setVisibility(View.VISIBLE);
    }

    protected void hideSavingLayout() {
        savingLayout.setVisibility(View.GONE);
    }

    protected void showLoadingLayout() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingLayout() {
        loadingLayout.setVisibility(View.GONE);
    }

    protected void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
    }

    protected void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Subclasses create the loader that stores the notification from the bundle built by
     * createEditNotificationLoaderBundle; its Boolean result reaches processEditLoaderResult
     * through onLoadFinished.
     */
    protected abstract Loader<Boolean> getLoader(Bundle bundle);

    protected abstract void processEditLoaderResult(Boolean result);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picker returning OK with no URI clears the stored sound and its label.
        if (resultCode == RESULT_OK && requestCode == SELECT_NOTIFICATION_SOUND) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                setSelectedMusic(uri.toString());
            } else {
                selectedSound = null;
                selectedSoundLabel.setText("");
            }
        } else if (requestCode == NOTIFICATION_CHANNELS_REQUEST) {
            selectedChannelId = data.getStringExtra(SELECTED_CHANNEL_ID);
            channelVibration = data.getBooleanExtra(SELECTED_CHANNEL_VIBRATION, false);
            channelLed = data.getBooleanExtra(SELECTED_CHANNEL_LED, false);
            channelSound = data.getStringExtra(SELECTED_CHANNEL_SOUND);
            setChannelFields();
        }

    }

    /**
     * The menu fragment reports loading and failure here, which shows the matching overlay.
     */
    @Override
    public void coinDataStartLoading() {
        showLoadingLayout();
    }

    @Override
    public void coinDataErrorLoad() {
        showErrorLayout();
    }

    /**
     * The label first shows the exchange with an empty currency until currencyLoaded supplies the
     * currency caption.
     */
    @Override
    public void exchangeLoaded(String key, String caption) {
        this.exchangeKey = key;
        this.exchangeCaption = caption;

        updateExchangeLabel(exchangeCaption, "");
    }

    @Override
    public void coinLoaded(String key, String caption) {
        this.coinKey = key;
        // The coin key is shown uppercased in the alert text, for example "btc" appears as "BTC".
        alertLabel.setText(getString(R.string.add_notification_alert_txt, key.toUpperCase()));
    }

    /**
     * The currency arrives last among the three menu values, so this is where onMenuLoaded tells
     * the subclass that coin, exchange and currency are all set.
     */
    @Override
    public void currencyLoaded(String key, String caption) {
        this.currencyKey = key;
        updateExchangeLabel(exchangeCaption, caption);
        onMenuLoaded();
    }

    /**
     * Called once the menu has reported its currency.
     */
    protected abstract void onMenuLoaded();

    private void updateExchangeLabel(String exchange, String currency) {
        exchangeCurLabel.setText(getString(R.string.add_notification_exchange_currency_lbl, exchange, currency));
    }

    protected abstract EditorNotificationCoinMenuFragment getMenuFragment();

    /**
     * Stores menu keys, checked radio ids, trimmed amount texts, sound, channel state and the
     * active tab so that restoreUiState can rebuild the form.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("coin", coinKey);
        outState.putString("exchange", exchangeKey);
        outState.putString("currency", currencyKey);
        outState.putInt(CONDITION_KEY, conditionGroup.getCheckedRadioButtonId());
        outState.putInt(PERCENT_CONDITION_KEY, percentConditionGroup.getCheckedRadioButtonId());
        outState.putString(AMOUNT_KEY, amountInput.getText().toString().trim());
        outState.putString(PERCENT_AMOUNT_KEY, percentAmountInput.getText().toString().trim());
        outState.putInt(PERSISTENT_KEY, persistentGroup.getCheckedRadioButtonId());
        outState.putInt(SOUND_GROUP_KEY, soundGroup.getCheckedRadioButtonId());

        // The sound is written only when set, which lets restoreUiState use containsKey to tell
        // "no sound" apart.
        if (selectedSound != null) {
            outState.putString(SELECTED_SOUND_KEY, selectedSound);
        }
        outState.putString(SELECTED_CHANNEL_ID, selectedChannelId);
        outState.putBoolean(SELECTED_CHANNEL_VIBRATION, channelVibration);
        outState.putBoolean(SELECTED_CHANNEL_LED, channelLed);
        outState.putString(SELECTED_CHANNEL_SOUND, channelSound);
        outState.putBoolean(VALUE_KEY, value);
    }

    /**
     * Reads back what onSaveInstanceState wrote; missing ints come back as 0 and missing amount
     * strings become empty text.
     */
    protected void restoreUiState(Bundle savedInstanceState) {
        coinKey = savedInstanceState.getString("coin");
        exchangeKey = savedInstanceState.getString("exchange");
        currencyKey = savedInstanceState.getString("currency");
        conditionGroup.check(savedInstanceState.getInt(CONDITION_KEY));
        percentConditionGroup.check(savedInstanceState.getInt(PERCENT_CONDITION_KEY));

        amountInput.setText(savedInstanceState.getString(AMOUNT_KEY) == null ? "" : savedInstanceState.getString(AMOUNT_KEY));
        percentAmountInput.setText(savedInstanceState.getString(PERCENT_AMOUNT_KEY) != null ? savedInstanceState
                .getString(PERCENT_AMOUNT_KEY) : "");

        persistentGroup.check(savedInstanceState.getInt(PERSISTENT_KEY));

        soundGroup.check(savedInstanceState.getInt(SOUND_GROUP_KEY, 0));
        selectedSound = savedInstanceState.containsKey(SELECTED_SOUND_KEY) ? savedInstanceState.getString(SELECTED_SOUND_KEY) : null;
        // Going through setSelectedMusic also refreshes the title label, not just the field.
        if (selectedSound != null) {
            setSelectedMusic(selectedSound);
        }

        // Only the fields are restored here; the channel summary and the active tab are redrawn by
        // setChannelFields and updateActiveTab.
        selectedChannelId = savedInstanceState.getString(SELECTED_CHANNEL_ID);
        channelVibration = savedInstanceState.getBoolean(SELECTED_CHANNEL_VIBRATION);
        channelLed = savedInstanceState.getBoolean(SELECTED_CHANNEL_LED);
        channelSound = savedInstanceState.getString(SELECTED_CHANNEL_SOUND);

        value = savedInstanceState.getBoolean(VALUE_KEY);
    }

    protected void saveNotification() {
        // Reads the amount from the field of the active tab.
        String amountStr = value ? amountInput.getText().toString().trim() : percentAmountInput.getText().toString().trim();

        String sound = null;
        boolean vibrate = false;
        boolean led = false;

        // Before Android O the checkboxes and the picked tone are sent and the channel id is
        // cleared; from O on these stay false or null and the channel id is sent instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibrate = vibrateField.isChecked();
            led = ledField.isChecked();
            sound = selectedSound;
            selectedChannelId = null;
        }

        // An empty amount does nothing, without any message.
        if (amountStr.length() > 0) {
            try {
                // A decimal comma is accepted: "1,5" becomes "1.5", parses to 1.5, and the dot
                // form is what goes into the bundle.
                amountStr = amountStr.replace(',', '.');
                Double amount = Double.valueOf(amountStr);
                // Value thresholds must be above zero, while percent amounts may be zero or
                // negative; a non-positive value is dropped silently, and text that does not parse
                // shows the error toast.
                if (!value || amount > 0) {
                    showSavingLayout();
                    // restartLoader discards any earlier save loader with this id, so each tap
                    // starts a new save with the current bundle.
                    LoaderManager.getInstance(this).restartLoader(ADD_NOTIFICATION_LOADER_ID,
                            createEditNotificationLoaderBundle(amountStr, vibrate, led, sound), this);
                }

            } catch (NumberFormatException e) {
                Toast.makeText(EditorNotificationActivity.this, R.string.error_amount, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Packs everything the save loader needs, where "type" holds value, true for an absolute
     * threshold and false for a percent change.
     */
    protected Bundle createEditNotificationLoaderBundle(String amount, boolean vibrate, boolean led, String sound) {
        Bundle data = new Bundle();
        data.putString("coin", coinKey);
        data.putString("exchange", exchangeKey);
        data.putString("currency", currencyKey);
        data.putBoolean("type", value);
        data.putBoolean("vibrate", vibrate);
        data.putBoolean("led", led);
        // The condition sent is the tag string of the checked button in the group for the active
        // mode, not its view id.
        data.putString("condition",
                (String) findViewById(value ? conditionGroup.getCheckedRadioButtonId() : percentConditionGroup.getCheckedRadioButtonId())
                        .getTag());
        data.putString("amount", amount);
        // The persistence choice is likewise taken from the tag of the checked radio button.
        data.putString("persistent", (String) findViewById(persistentGroup.getCheckedRadioButtonId()).getTag());
        data.putString("sound", sound);
        data.putString("channel_id", selectedChannelId);
        return data;
    }

    /**
     * Both callbacks hand off to the subclass hooks, so this class does no save work itself.
     */
    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return getLoader(args);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        processEditLoaderResult(data);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    /**
     * Only the selected coin, exchange and currency are needed to look up the rate.
     */
    private Bundle createRatesLoaderBundle() {
        Bundle data = new Bundle();
        data.putString("coin", coinKey);
        data.putString("exchange", exchangeKey);
        data.putString("currency", currencyKey);
        return data;
    }

    /**
     * Restarting the loader makes each call fetch again with the current keys; ratesCallback then
     * writes the last price into the amount field.
     */
    public void loadRates() {
        getSupportLoaderManager().restartLoader(RATE_LOADER_ID, createRatesLoaderBundle(), ratesCallback);
    }
}
