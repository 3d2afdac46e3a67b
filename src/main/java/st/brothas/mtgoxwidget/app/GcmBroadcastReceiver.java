/*
 * Forwards each incoming broadcast to GcmIntentService under a partial wake lock. The forwarded
 * intent carries a fresh numeric id, and that id keys the lock in a shared static map. The service
 * later hands the same intent to completeWakefulIntent, which releases and removes the lock for
 * that id. The map and the id counter are guarded by one monitor, so the receiver and the service
 * can interleave.
 */
package st.brothas.mtgoxwidget.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM push intents and hands them to GcmIntentService, keeping the device awake until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "st.brothas.mtgoxwidget.wakelockid";
    /**
     * Locks still held, keyed by the id carried in the forwarded intent; every read and write
     * synchronizes on this map.
     */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    /**
     * Ids start at 1, so the default 0 that completeWakefulIntent reads from an untagged intent
     * never matches a held lock.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
        synchronized (wakeLocks) {
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // A lock is taken only when a service component was started; a null result means
            // nothing would ever call completeWakefulIntent for this id.
            if (context.startService(service) != null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mtgoxwidget:gcm");
                // Not reference-counted, so the single release in completeWakefulIntent frees it.
                // The 60-second timeout ends it anyway if the service never completes.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(60 * 1000);
                wakeLocks.put(id, wakeLock);
            }
        }
        setResultCode(Activity.RESULT_OK);
    }

    public static boolean completeWakefulIntent(Intent intent) {
        // An intent without the extra yields 0, which no lock uses, so the method returns false
        // and releases nothing.
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
