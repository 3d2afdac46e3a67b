/*
 * Shows a dialog that gathers a notification channel name, vibrate and LED flags and an optional
 * custom sound, and passes them to the host activity. onAttach casts that activity to
 * NotificationChannelSettings, and OK rejects an empty name before calling onChannelCreated and
 * dismissing. The two sound radio buttons are kept exclusive by hand. Choosing default hides the
 * sound controls and clears the sound, and choosing custom shows them. The select button opens the
 * system ringtone picker, and onActivityResult stores the picked URI string and shows its title.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class AddNotificationChannelFragment extends DialogFragment {
    private static final int SELECT_NOTIFICATION_SOUND = 26;

    private NotificationChannelSettings listener;

    private CheckBox ledField;

    private CheckBox vibrateField;

    private RadioButton rbSoundDefault;

    private RadioButton rbSoundCustom;

    private TextView selectedSoundLabel;

    private EditText channelName;

    private Button selectSoundBtn;

    private LinearLayout selectedSoundLayout;

    /**
     * Holds the picked ringtone URI as a string, or null when no custom sound is selected; this
     * value is passed as the sound argument.
     */
    private String selectedSound = null;

    public static AddNotificationChannelFragment newInstance() {
        AddNotificationChannelFragment fragment = new AddNotificationChannelFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_notification_channel, container, false);
        ledField = rootView.findViewById(R.id.add_notification_led);
        vibrateField = rootView.findViewById(R.id.add_notification_vibrate);
        rbSoundDefault = rootView.findViewById(R.id.add_notification_sound_default);
        rbSoundCustom = rootView.findViewById(R.id.add_notification_sound_custom);
        selectedSoundLabel = rootView.findViewById(R.id.add_notification_selected_sound_lbl);
        channelName = rootView.findViewById(R.id.edtextChannelName);
        selectSoundBtn = rootView.findViewById(R.id.add_notification_select_sound_btn);
        selectedSoundLayout = rootView.findViewById(R.id.selected_sound_layout);
        Button btnOk = rootView.findViewById(R.id.btnOk);
        Button btnCancel = rootView.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddNotificationChannelFragment.this.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name shows a toast and keeps the dialog open.
                if (channelName.getText().length() == 0) {
                    Toast.makeText(getContext(), R.string.empty_name, Toast.LENGTH_LONG).show();
                    return;
                }
                // Dismissal happens only inside this check, so with no listener the OK button
                // leaves the dialog open.
                if (listener != null) {
                    listener.onChannelCreated(channelName.getText().toString(), vibrateField.isChecked(),
                            ledField.isChecked(), selectedSound);
                    AddNotificationChannelFragment.this.dismiss();
                }
            }
        });
        rbSoundDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each radio button unchecks the other itself, so this code alone keeps the two
                // options exclusive.
                rbSoundCustom.setChecked(false);
                selectSoundBtn.setVisibility(View.GONE);
                selectedSoundLayout.setVisibility(View.GONE);
                setSelectedMusic(null);
            }
        });

        rbSoundCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rbSoundDefault.setChecked(false);
                selectSoundBtn.setVisibility(View.VISIBLE);
                selectedSoundLayout.setVisibility(View.VISIBLE);
            }
        });

        selectSoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                    // A null existing URI opens the picker with no tone preselected.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    startActivityForResult(intent, SELECT_NOTIFICATION_SOUND);
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(getContext(), R.string.select_sound_error, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        if (window != null) {
            // The dialog width comes from a dimension resource and the height wraps its content,
            // applied once the dialog window exists.
            window.setLayout((int) getResources().getDimension(R.dimen.add_channel_dialog_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Keeps the sound controls hidden whenever default is the checked option as the dialog
        // resumes.
        if (rbSoundDefault.isChecked()) {
            selectSoundBtn.setVisibility(View.GONE);
            selectedSoundLayout.setVisibility(View.GONE);
        }
    }

    protected void setSelectedMusic(String music) {
        selectedSound = music;
        if (music != null) {
            // The label shows the ringtone title resolved from the stored URI; a null value leaves
            // the label text as it was.
            selectedSoundLabel.setText(RingtoneManager.getRingtone(getContext(), Uri.parse(selectedSound)).getTitle(getContext()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host activity does not implement
        // NotificationChannelSettings.
        this.listener = (NotificationChannelSettings) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled or failed results leave the sound selection unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_NOTIFICATION_SOUND) {
            Uri currentUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (currentUri != null) {
                Logger.getInstance().info(getClass(), "!!Selected ringthone = " + currentUri.toString());
                setSelectedMusic(currentUri.toString());
            } else {
                // A null picked URI clears the stored sound and the label, so onChannelCreated
                // receives null as with the default option.
                selectedSound = null;
                selectedSoundLabel.setText("");
            }
        }

    }

    public interface NotificationChannelSettings {
        /**
         * sound is a ringtone URI string, or null when no custom tone was chosen.
         */
        void onChannelCreated(String name, boolean vibrate, boolean led, String sound);
    }
}
