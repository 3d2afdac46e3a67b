/*
 * Loads the user's alert list from the server in the background. The device is identified by the
 * uid from UidCreator and by the push token passed in the arguments, and the local coin provider
 * is handed to the network client along with them.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class NotificationListLoader extends AbstractLoader<Object> {

    public static final String PUSH_TOKEN_KEY = "push_token";

    private LocalCoinProvider coinProvider;
    private String pushToken;

    public NotificationListLoader(Context context, Bundle args) {
        super(context);
        BitcoinTickerApplication app = BitcoinTickerApplication.getInstance();
        LocalCoinDataProvider localCoinDataProvider = app.getCoinDataManager().getLocalCoinDataProvider();
        coinProvider = localCoinDataProvider.getCoinProvider();
        // The token is null when the caller put no push_token entry in the bundle, and it is
        // passed on unchanged.
        pushToken = args.getString(PUSH_TOKEN_KEY);
    }

    @Override
    public Object loadInBackground() {
        String uid = UidCreator.getUid(getContext());
        return TickerNetworkClient.getInstance().getAlerts(coinProvider, uid, pushToken);
    }

}
