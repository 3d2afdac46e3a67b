/*
 * Registers or unregisters this device for server-side alarms. It first obtains the Firebase
 * messaging token and the app's user id. Mode 10 registers and needs both purchase data and a
 * signature. Mode 11 unregisters. Any other mode, missing purchase data or any exception yields
 * null.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.entity.RegistrationUserResult;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class RegUserLoader extends AbstractLoader<RegistrationUserResult> {

    public static final String SIGNATURE_KEY = "signature";
    public static final String PURCHASE_KEY = "purchase";
    public static final String REG_MODE_KEY = "reg_mode";

    private String signature;
    private String purchaseData;
    private int mode;

    public RegUserLoader(Context context, Bundle param) {
        super(context);
        // These literals match PURCHASE_KEY and SIGNATURE_KEY, so callers may use either the
        // constants or the strings.
        purchaseData = param.getString("purchase");
        signature = param.getString("signature");
        // getInt yields 0 when the key is absent, which matches neither branch, so the loader
        // returns null.
        mode = param.getInt(REG_MODE_KEY);
    }

    @Override
    public RegistrationUserResult loadInBackground() {
        String pushToken = null;
        try {
            // Tasks.await blocks this background thread until the token task completes. Its
            // failures are caught below and produce null.
            pushToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
            String userId = UidCreator.getUid(getContext());
            // 10 registers the user for alarms, 11 unregisters
            if (mode == 10) {
                logger.info(getClass(), "try to reg user isEmptyPushToken="+Utils.isEmpty(pushToken)+" userId="+UidCreator.getUid(getContext())
                        + " isEmptyPurchaseInfo=" + Utils.isEmpty(purchaseData) + " isEmptySignature=" + Utils.isEmpty(signature));

                // Registration without both purchase data and a signature makes no network call
                // and falls through to null.
                if (!Utils.isEmpty(purchaseData) && !Utils.isEmpty(signature)) {
                    return TickerNetworkClient.getInstance().registerUser(userId, pushToken, purchaseData, signature);
                }
                else {
                    logger.info(getClass(), "signature or purchase data is empty");
                }
            }
            else if (mode == 11) {
                return TickerNetworkClient.getInstance().unregisterUser(userId, pushToken);
            }
        } catch (Exception e) {
            // This catch also covers exceptions from the network client calls, not only token
            // retrieval.
            logger.error(getClass(), "error retreive Push Token", e);
        }
        return null;
    }
}
