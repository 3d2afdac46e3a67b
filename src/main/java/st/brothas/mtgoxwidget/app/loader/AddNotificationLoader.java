/*
 * Registers a price alert on the ticker server. The constructor collects the alert options from
 * the Bundle plus the device uid from UidCreator. loadInBackground then fetches the current FCM
 * token and sends everything through TickerNetworkClient.addAlert, returning its result.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class AddNotificationLoader extends AbstractLoader<Boolean>{

    public final static String TYPE_KEY = "type";
    public final static String CONDITION_KEY = "condition";
    public final static String AMOUNT_KEY = "amount";
    public final static String PERSISTENT_KEY = "persistent";
    public final static String VIBRATE_KEY = "vibrate";
    public final static String LED_KEY = "led";
    public final static String SOUND_KEY = "sound";
    public final static String CHANNEL_ID_KEY = "channel_id";

    protected String coin;
    protected String exchange;
    protected String currency;
    protected String condition;
    protected String amount;
    protected String uid;
    protected String persistent;
    protected boolean fixed;
    protected boolean vibrate;
    protected boolean led;
    protected String sound;
    protected String channelId;

    public AddNotificationLoader(Context context,  Bundle data){
        super(context);
        this.coin = data.getString("coin");
        this.exchange = data.getString("exchange");
        this.currency = data.getString("currency");
        this.condition = data.getString(CONDITION_KEY);
        this.amount = data.getString(AMOUNT_KEY);
        this.uid = UidCreator.getUid(context);
        persistent = data.getString(PERSISTENT_KEY);
        // Missing boolean keys read as false, so an absent TYPE_KEY gives a "percent" alert, and
        // vibrate and LED stay off.
        this.fixed = data.getBoolean(TYPE_KEY);
        this.vibrate = data.getBoolean(VIBRATE_KEY);
        this.led = data.getBoolean(LED_KEY);
        this.sound = data.getString(SOUND_KEY);
        // A missing sound falls back to DEFAULT_SOUND_NUMBER, so addAlert never receives a null
        // sound.
        if(this.sound == null){
            this.sound = Constants.DEFAULT_SOUND_NUMBER;
        }
        this.channelId = data.getString(CHANNEL_ID_KEY);
    }


    @Override
    public Boolean loadInBackground() {
        try {
            // Tasks.await blocks until the token task completes and throws if called on the main
            // thread, so this must stay on the loader's background thread.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            return TickerNetworkClient.getInstance().addAlert(coin, exchange, currency, condition, amount, persistent, uid, token, getType(), vibrate, led, sound, channelId);
        }catch (Exception ex){
            logger.error(getClass(), "error retreive Push Token", ex);
        }

        return null;
    }

    protected String getType(){
        return fixed ? "fixed" : "percent";
    }


}
