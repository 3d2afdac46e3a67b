/*
 * Deletes one alert on the server, identified by the id from the Bundle together with this
 * installation's user id.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class RemoveNotificationLoader extends AbstractLoader<Object> {

    public static final String NOTIFICATION_DEL_ID = "notification_del_id";

    /**
     * Filled from getInt, so a missing key sends id 0.
     */
    private Integer id;

    public RemoveNotificationLoader(Context context, Bundle param) {
        super(context);
        this.id = param.getInt(NOTIFICATION_DEL_ID);
    }

    @Override
    public Object loadInBackground() {
        return TickerNetworkClient.getInstance().removeAlert(id, UidCreator.getUid(getContext()));
    }
}
