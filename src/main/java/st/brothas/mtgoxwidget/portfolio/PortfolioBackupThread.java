/*
 * Backs up the portfolio to Google Drive on a background thread. It writes the database to the
 * temp JSON file, sets up Drive and looks up the backup folder and any old backup file by name. It
 * deletes the old file and uploads the new one into the folder, creating the folder first when
 * none exists. A recoverable auth failure drops the service and requests account permissions;
 * other failures show an error message.
 */
package st.brothas.mtgoxwidget.portfolio;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.File;

import st.brothas.mtgoxwidget.R;

class PortfolioBackupThread extends AbstractPortfolioThread {

    PortfolioBackupThread(Activity activity, int requestCode) {
        super(activity, requestCode);
    }

    @Override
    public void run() {
        super.run();
        PortfolioDatabaseManager portfolioDatabaseManager = PortfolioDatabaseManager.getInstance();
        // Null when the portfolio is empty or the file cannot be written; then only the no-data
        // message is shown.
        File fileToBackup = portfolioDatabaseManager.getPortfolioJsonFile();
        try {
            if (fileToBackup != null) {
                PortfolioBackupHelper backupHelper = PortfolioBackupHelper.getInstance();
                if (!backupHelper.driveSetUp(application.getApplicationContext())) {
                    showToast(R.string.portfolio_backup_no_access_to_drive);
                    return;
                }

                String folderId = null;
                String fileId = null;
                // When several items share a name, the last one listed wins for that name.
                for (com.google.api.services.drive.model.File file : backupHelper.getAllFiles()) {
                    if (PortfolioBackupHelper.FOLDER_NAME.equals(file.getName())) {
                        folderId = file.getId();
                    } else if (PortfolioDatabaseManager.FILE_NAME.equals(file.getName())) {
                        fileId = file.getId();
                    }
                }

                if (folderId != null) {
                    // fileId is null when no old backup was found; deleteFile then does nothing.
                    backupHelper.deleteFile(fileId);
                    backupHelper.uploadFileIntoDrive(fileToBackup, folderId);
                } else {
                    PortfolioGoogleDriveFileHolder holder = backupHelper.createNewFolder();
                    backupHelper.uploadFileIntoDrive(fileToBackup, holder.getId());
                }
                showToast(R.string.portfolio_backup_success);
            } else {
                showToast(R.string.portfolio_backup_no_data);
            }
        } catch (UserRecoverableAuthIOException u) {
            logger.error(getClass(), "error", u);
            PortfolioBackupHelper.getInstance().clearDriveService();
            requestNewAccountPermissions();
        } catch (Exception e) {
            logger.error(getClass(), "error", e);
            showToast(R.string.portfolio_backup_error);
        }
    }
}
