/*
 * Shows NotificationChannel items as rows with a radio button marking the selected channel,
 * vibration and LED icons, a sound title and a delete button. The owning
 * NotificationChannelsActivity is both the Context and the NotificationListener. Tapping the row
 * or its radio button reports the channel's id, vibration, LED and sound through
 * onChannelSelected, and the delete button reports onChannelDeleted. The selection is only a
 * stored id that getView compares against each item's id, so setSelectedChannelId takes effect on
 * the radio buttons when rows are next bound.
 */
package st.brothas.mtgoxwidget.app.ui.adapter;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.activity.NotificationChannelsActivity;
import st.brothas.mtgoxwidget.app.entity.NotificationChannel;

public class NotificationChannelsAdapter extends ArrayAdapter<NotificationChannel> {

    private LayoutInflater inflater;
    private NotificationListener listener;
    private String selectedChannelId;

    /**
     * The adapter starts with no items, and resource id 0 goes unused because getView inflates its
     * own layout. selectedChannelId must be non-null, since getView calls equals on it for every
     * row.
     */
    public NotificationChannelsAdapter(NotificationChannelsActivity context, String selectedChannelId) {
        super(context,0);
        this.inflater = LayoutInflater.from(context);
        this.listener = context;
        this.selectedChannelId = selectedChannelId;
    }

    public View getView(final int position, View view, ViewGroup parent) {

        final NotificationChannel notificationChannel = getItem(position);
        NotificationChannelHolder notificationHolder;

        // First use of this row: inflate it and look up its six child views once, keeping them in
        // a holder stored as the view's tag.
        if (view == null) {
            view = inflater.inflate(R.layout.notification_channel_item, null);
            notificationHolder = new NotificationChannelHolder(
                    (TextView) view.findViewById(R.id.channel_name),
                    (ImageView) view.findViewById(R.id.channel_vibration),
                    (ImageView) view.findViewById(R.id.channel_led),
                    (TextView) view.findViewById(R.id.channel_sound_name),
                    (ImageView) view.findViewById(R.id.btnDeleteChannel),
                    (RadioButton) view.findViewById(R.id.rbChannel));
            view.setTag(notificationHolder);
        }
        else {
            notificationHolder = (NotificationChannelHolder) view.getTag();
        }

        // A null item skips all binding, so the row is returned exactly as it was last bound.
        if (notificationChannel != null) {
            // Both branches set the checked state, so a recycled row never keeps the previous
            // channel's check. For example, with selectedChannelId "3", only the row whose id
            // equals "3" is checked.
            if (selectedChannelId.equals(notificationChannel.getId())) {
                notificationHolder.getRadioButton().setChecked(true);
            }
            else {
                notificationHolder.getRadioButton().setChecked(false);
            }

            // Channel "1" gets no visible delete button; a recycled view shows it again for other
            // channels.
            if(notificationChannel.getId().equals("1")) {
                notificationHolder.getBtnDeleteChannel().setVisibility(View.INVISIBLE);
                notificationHolder.getBtnDeleteChannel().setClickable(false);
            } else {
                notificationHolder.getBtnDeleteChannel().setVisibility(View.VISIBLE);
                notificationHolder.getBtnDeleteChannel().setClickable(true);
            }

            notificationHolder.getChannelName().setText(notificationChannel.getName());
            // Each flag picks the on or off icon explicitly, again so recycled rows reflect the
            // current channel and not the last one shown.
            if (notificationChannel.isVibration()) notificationHolder.getVibration().setImageResource(R.drawable.ic_vibration_white_18dp);
            else notificationHolder.getVibration().setImageResource(R.drawable.ic_vibration_white_off_18dp);
            if (notificationChannel.isLed()) notificationHolder.getLed().setImageResource(R.drawable.ic_lightbulb_outline_white_18dp);
            else notificationHolder.getLed().setImageResource(R.drawable.ic_lightbulb_outline_white_off_18dp);
            // A null sound, or one getRingtone cannot resolve (it then returns null), shows as the
            // default sound.
            if (notificationChannel.getSound() != null) {
                Uri soundUri = Uri.parse(notificationChannel.getSound());
                // The ringtone is looked up on every bind to get a display title for the stored
                // URI string.
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), soundUri);
                String title = ringtone != null ? ringtone.getTitle(getContext()) : getContext().getString(R.string.default_song);
                notificationHolder.getSoundName().setText(title);
            } else {
                notificationHolder.getSoundName().setText(R.string.default_song);
            }

            // The listeners are recreated on each bind and capture the final notificationChannel,
            // so a recycled row reports the channel it now shows, not the one it was inflated for.
            notificationHolder.getBtnDeleteChannel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onChannelDeleted(notificationChannel.getId());
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                listener.onChannelSelected(notificationChannel.getId(), notificationChannel.isVibration(), notificationChannel.isLed(), notificationChannel.getSound());
                }
            });

            // The RadioButton handles its own clicks, so taps on it don't reach the row listener
            // above; it needs this listener to report the same selection.
            notificationHolder.getRadioButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onChannelSelected(notificationChannel.getId(), notificationChannel.isVibration(), notificationChannel.isLed(), notificationChannel.getSound());
                    }
                });

        }

        return view;
    }

    /**
     * This only stores the id and does not redraw; rows show the new check once they are rebound,
     * for example after notifyDataSetChanged.
     */
    public void setSelectedChannelId(String id) {
        this.selectedChannelId = id;
    }


    /**
     * Holds the child views of one channel row so getView can rebind a recycled row without
     * repeated lookups.
     */
    private class NotificationChannelHolder {

        private TextView channelName;
        private ImageView vibration;
        private ImageView led;
        private TextView soundName;
        private ImageView btnDeleteChannel;
        private RadioButton radioButton;

        private NotificationChannelHolder(TextView channelName, ImageView vibration, ImageView led, TextView soundName, ImageView btnDeleteChannel, RadioButton radioButton) {
            this.channelName = channelName;
            this.vibration = vibration;
            this.led = led;
            this.soundName = soundName;
            this.btnDeleteChannel = btnDeleteChannel;
            this.radioButton = radioButton;
        }

        TextView getChannelName() {
            return channelName;
        }

        ImageView getVibration() {
            return vibration;
        }

        ImageView getLed() {
            return led;
        }

        TextView getSoundName() {
            return soundName;
        }

        ImageView getBtnDeleteChannel() {
            return btnDeleteChannel;
        }

        RadioButton getRadioButton() {
            return radioButton;
        }

    }

    /**
     * Implemented by NotificationChannelsActivity. A selection carries the channel's vibration,
     * LED and sound values as they were read from the item when the row was bound.
     */
    public interface NotificationListener {
        void onChannelSelected(String channelId, boolean vibration, boolean led, String sound);
        void onChannelDeleted(String channelId);
    }

}
