/*
 * Keeps one persistent flag, stored as the int 1, recording that the device id has reached the
 * server. An absent value reads as 0, meaning not sent.
 */
package st.brothas.mtgoxwidget;

import android.content.Context;

public class GeneralStore extends AbstractStore {

    private static final String STORE_KEY = "widget-general-store";

    private static final String ID_SENT = "id_sent";

    public static boolean isIdSent(Context context) {
        int val = getInt(context, STORE_KEY, ID_SENT, 0);
        return val == 1;
    }

    public static void setIdSent(Context context) {
        putInt(context, STORE_KEY, ID_SENT, 1);
    }
}
