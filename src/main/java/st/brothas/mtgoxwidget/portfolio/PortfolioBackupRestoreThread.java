/*
 * Restores the portfolio from Google Drive on a background thread. It sets up Drive, finds the
 * first item named like the backup file, downloads it into the temp file and has
 * PortfolioDatabaseManager load it into the database. Success broadcasts RELOAD_DATA and shows a
 * message. Other outcomes end in a showToast message, except a recoverable auth failure, which
 * drops the service and asks the user for account permissions.
 */
package st.brothas.mtgoxwidget.portfolio;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import st.brothas.mtgoxwidget.R;

class PortfolioBackupRestoreThread extends AbstractPortfolioThread {

    PortfolioBackupRestoreThread(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    @Override
    public void run() {
        super.run();
        PortfolioBackupHelper backupHelper = PortfolioBackupHelper.getInstance();
        PortfolioDatabaseManager portfolioDatabaseManager = PortfolioDatabaseManager.getInstance();
        
        try {
            if (!backupHelper.driveSetUp(application.getApplicationContext())) {
                showToast(R.string.portfolio_backup_no_access_to_drive);
                return;
            }

            String backupFileId = null;
            // Searches all listed Drive items, not only the backup folder, and stops at the first
            // name match.
            for (com.google.api.services.drive.model.File file : backupHelper.getAllFiles()) {
                if (PortfolioDatabaseManager.FILE_NAME.equals(file.getName())) {
                    backupFileId = file.getId();
                    break;
                }
            }

            if (backupFileId != null) {
                // getFileToWrite returns null if the temp file cannot be created; any failure from
                // here on lands in the generic catch.
                backupHelper.downloadFile(portfolioDatabaseManager.getFileToWrite(), backupFileId);
                if (portfolioDatabaseManager.parsePortfolioJsonFile()) {
                    uiThreadPoster.post(new Runnable() {
                        @Override
                        public void run() {
                            localBroadcastManager.sendBroadcast(new Intent(PortfolioBackupEvent.RELOAD_DATA.getAction()));
                            Toast.makeText(application.getApplicationContext(),
                                    R.string.portfolio_backup_restore_success, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    showToast(R.string.portfolio_backup_restore_error);
                }
            } else {
                showToast(R.string.portfolio_no_backup_to_restore);
            }

        } catch (UserRecoverableAuthIOException u) {
            logger.error(getClass(), "error", u);
            // The service is dropped so the next run builds it again after the user grants access.
            PortfolioBackupHelper.getInstance().clearDriveService();
            requestNewAccountPermissions();
        } catch (Exception e) {
            logger.error(getClass(), "error", e);
            showToast(R.string.portfolio_backup_restore_error);
        }
    }
}
