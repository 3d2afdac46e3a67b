/*
 * Replaces an existing price alert on the server. It reuses the alert fields inherited from
 * AddNotificationLoader, adds the alert id taken from the arguments, and sends them together with
 * the current Firebase push token.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class EditNotificationLoader extends AddNotificationLoader {

    private static final String URL = "notify/replace/?exchange=%s&currency=%s&condition=%s&amount=%s&persistent=%s&user=%s&pushtoken=%s&client_type=android&type=%s&coin=%s&vibrate=%s&led=%s&sound=%s&notification_id=%s";

    public static final String EDIT_NOTIFICATION_LOADER_ID = "notification_id";

    private Integer id;

    public EditNotificationLoader(Context context, Bundle args) {
        super(context, args);
        // Bundle.getInt yields 0 when the notification_id key is absent, so a missing id is sent
        // as 0.
        this.id = args.getInt(EDIT_NOTIFICATION_LOADER_ID);
    }



    @Override
    public Boolean loadInBackground() {

        try {
            // Tasks.await blocks this background thread until the token task finishes. A failure
            // here or in editAlert is logged, and the loader then yields null instead of a
            // Boolean.
            String pushToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
            return TickerNetworkClient.getInstance().editAlert(id, coin, exchange, currency, condition, amount, persistent, uid, pushToken, getType(), vibrate, led, sound, channelId);
        } catch (Exception e) {
            logger.error(this.getClass(), "error retreive Push Token", e);
        }

        return null;
    }

}
