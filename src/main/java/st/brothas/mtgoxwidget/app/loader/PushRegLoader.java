/*
 * Makes sure the device has a push registration id and registers with Google Cloud Messaging only
 * when no id is stored yet. A newly obtained id is saved in AppStore together with the current app
 * version. The loader returns the stored or new id, or null when registration fails or gives back
 * an empty id.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.AppStore;

public class PushRegLoader extends AbstractLoader<Object> {

    public PushRegLoader(Context context) {
        super (context);
    }

    @Override
    public Object loadInBackground() {
        String regid = Utils.getRegistrationId(getContext());
        if (Utils.isEmpty(regid)) {
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getContext());
                // A blocking network call; running it inside loadInBackground keeps it off the
                // main thread.
                regid = gcm.register("YOUR_GCM_SENDER_ID");
                if (regid != null && regid.length() > 0) {
                    AppStore.getInstance().setPushRegId(regid, Utils.getAppVersion(getContext()));
                } else {
                    regid = null;
                }
            } catch (IOException e) {
                logger.error(getClass(), "push reg error", e);
                regid = null;
            }
        }
        return regid;
    }
}
