/*
 * Starts the backup and restore threads and reports whether each is still running; it keeps only
 * the most recently started thread of each kind.
 */
package st.brothas.mtgoxwidget.portfolio;

import android.app.Activity;

public class PortfolioBackupProcessor {

    private Thread backupThread = null;
    private Thread restoreThread = null;

    public void startBackupThread(Activity activity, int requestCode) {
        this.backupThread = new PortfolioBackupThread(activity, requestCode);
        backupThread.start();
    }

    public void startRestoreThread(Activity activity, int requestCode) {
        this.restoreThread = new PortfolioBackupRestoreThread(activity, requestCode);
        restoreThread.start();
    }

    public boolean isBackupThreadAlive() {
        // False before any start and after the thread's run method has returned.
        return backupThread != null && backupThread.isAlive();
    }

    public boolean isRestoreThreadAlive() {
        return restoreThread != null && restoreThread.isAlive();
    }
}
