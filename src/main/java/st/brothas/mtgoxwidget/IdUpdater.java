/*
 * Sends the app's uid together with the Firebase messaging token to the backend once per install.
 * checkIdSent fetches the token asynchronously; its callback starts at most one sending thread at
 * a time, guarded by LOCK. GeneralStore's sent flag is set only after the server confirms, so
 * later calls stop sending. finishUpdate clears the thread reference when the send ends, whatever
 * the outcome.
 */
package st.brothas.mtgoxwidget;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import st.brothas.mtgoxwidget.app.UidCreator;
import st.brothas.mtgoxwidget.app.logger.Logger;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class IdUpdater {

    private static IdUpdater INSTANCE;

    /**
     * Guards sendingThread between the token callback and the sending thread's finishUpdate.
     */
    private final Object LOCK = new Object();

    private Thread sendingThread;



    private IdUpdater() {

    }


    public static synchronized IdUpdater getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IdUpdater();
        }
        return INSTANCE;
    }

    /**
     * The method's synchronization covers only the request for the token. The callback runs later
     * and relies on LOCK instead.
     */
    public synchronized void checkIdSent(final Context context) {

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Logger.getInstance().error(getClass(), "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String uid = UidCreator.getUid(context);
                        final String token = task.getResult();
                        synchronized (LOCK) {
                            // All three checks happen under LOCK. Two callbacks arriving together
                            // therefore cannot both start a thread, and a send already in progress
                            // is never duplicated.
                            if (!GeneralStore.isIdSent(context)
                                    && sendingThread == null
                                    && uid != null) {
                                sendingThread = new Thread() {
                                    @Override
                                    public void run() {
                                        // Runs the blocking network call off the callback's
                                        // thread. Only Boolean.TRUE counts as success; null or
                                        // false leave the flag unset.
                                        Boolean result = TickerNetworkClient.getInstance().updateUser(uid, token);

                                        // sendingThread is cleared on any result, so a later
                                        // call sends again until the sent flag is stored.
                                        if (result != null && result) {
                                            GeneralStore.setIdSent(context);
                                        }
                                        finishUpdate();
                                    }
                                };
                                sendingThread.start();
                            }
                        }

                    }
                });


    }

    private void finishUpdate() {
        synchronized (LOCK) {
            sendingThread = null;
        }
    }
}
