/*
 * When Firebase issues a new messaging token, sends it with this install's user id to the ticker
 * server. The token is read fresh from FirebaseInstanceId on each refresh and passed straight to
 * updateTokenOnServer.
 */
package st.brothas.mtgoxwidget.app.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class TickerFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Logger.getInstance().info(getClass(), "token refreshed");
        updateTokenOnServer(token);
    }

    private void updateTokenOnServer(String token) {
        String userId = UidCreator.getUid(getApplicationContext());
        // Without a user id from UidCreator the token is not sent, and nothing here retries it.
        if (userId != null) {
            TickerNetworkClient.getInstance().updateUser(userId, token);
        }
    }
}
