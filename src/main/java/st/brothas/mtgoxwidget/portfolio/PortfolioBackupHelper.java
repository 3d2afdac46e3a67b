/*
 * Process-wide wrapper around the Google Drive service, used to back up and restore the portfolio
 * file. driveSetUp must succeed before any other call, because each Drive method runs checkSetup
 * first and throws IOException while the service is unset. The service is built once from the last
 * signed-in Google account and reused until clearDriveService drops it; the next driveSetUp then
 * builds it again. Callers find the backup folder and file by name through getAllFiles, then
 * create, upload, download or delete them by Drive id.
 */
package st.brothas.mtgoxwidget.portfolio;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import st.brothas.mtgoxwidget.app.logger.Logger;

public class PortfolioBackupHelper {

    public static final String FOLDER_NAME = "bitcoin_ticker_backup";
    /**
     * volatile so that, with the double-checked locking in getInstance, other threads see a fully
     * built instance.
     */
    private static volatile PortfolioBackupHelper INSTANCE;

    /**
     * Null until driveSetUp succeeds, and null again after clearDriveService; checkSetup tests it
     * before each Drive call.
     */
    private Drive googleDriveService;
    
    private final Logger logger = Logger.getInstance();
    
    private PortfolioBackupHelper() { }

    /**
     * <p>Configuring drive service for working with google account</p>
     * @param context
     * @return boolean
     * */
    public boolean driveSetUp(Context context) {
        // A service that is already built is reused, so a change of signed-in account takes effect
        // only after clearDriveService.
        if (googleDriveService == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    context, Collections.singleton(DriveScopes.DRIVE_FILE));
            if (account != null && account.getAccount() != null) {
                credential.setSelectedAccount(account.getAccount());
            } else {
                // With no signed-in account, or one without an Android Account, there is no
                // credential: the method returns false and leaves the service unset.
                return false;
            }
            googleDriveService = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(),
                    credential).setApplicationName("GoogleDriveIntegration 3").build();
        }
        return true;
    }

    /**
     * <p>Single alone task for creating a folder </p>
     *
     * @return PortfolioGoogleDriveFileHolder
     * */
    public PortfolioGoogleDriveFileHolder createNewFolder() throws IOException {
        checkSetup();
        logger.info(this.getClass(), "Creating a Folder...");

        PortfolioGoogleDriveFileHolder googleDriveFileHolder = new PortfolioGoogleDriveFileHolder();
        File googleDriveFolder = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(FOLDER_NAME);
        // Creates the folder at the Drive root; Drive allows several items with one name, and this
        // call does not look for an existing folder first.
        googleDriveFolder = googleDriveService.files().create(googleDriveFolder).execute();
        if (googleDriveFolder == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        googleDriveFileHolder.setId(googleDriveFolder.getId());
        return googleDriveFileHolder;
    }

    /**
     * <p>Single alone task for upload a file into drive directory </p>
     *
     * @param fileTobackUp file for backup
     * @param folderId     the directory id
     * */
    public void uploadFileIntoDrive(java.io.File fileTobackUp, String folderId) throws IOException {
        checkSetup();
        // If either argument is null, the upload is skipped and only logged; no exception is
        // thrown.
        if (fileTobackUp != null && folderId != null ) {
            File googleDriveFile = new File().setParents(Collections.singletonList(folderId))
                    .setMimeType("[*/*]").setName(fileTobackUp.getName());

            FileContent fileContent = new FileContent("[*/*]", fileTobackUp);

            // The local file name becomes the Drive name, so the backup can later be found by that
            // name.
            googleDriveFile = googleDriveService.files().create(googleDriveFile, fileContent).execute();
            PortfolioGoogleDriveFileHolder googleDriveFileHolder = new PortfolioGoogleDriveFileHolder();
            googleDriveFileHolder.setId(googleDriveFile.getId());
            googleDriveFileHolder.setName(googleDriveFile.getName());
        } else {
            logger.info(this.getClass(), "uploadFileIntoDrive file or folderId is null");
        }
    }

    /**
     * <p>Retrieve all folders and files which are in your drive</p>
     *
     * @return List<File> all files and folders
     * */
    public List<File> getAllFiles() throws IOException {
        checkSetup();
        FileList result;
        String pageToken = null;
        List<File> files = new ArrayList<>();

        // Drive returns results page by page; the loop sends each nextPageToken back until none
        // comes, collecting every page, and asks only for the id and name of each item.
        do {
            result = googleDriveService.files().list().setSpaces("drive")
                    .setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();
            // A page can come back without a files list; such a page adds nothing.
            if (result.getFiles() != null) {
                files.addAll(result.getFiles());
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        return files;
    }

    /**
     * <p>Download a file from google drive</p>
     *
     * @param file The file which you want to download
     * @param fileId The fileId which you want to download
     *
     * */
    public void downloadFile(java.io.File file, String fileId) throws IOException {
        checkSetup();
        // The local file is overwritten with the downloaded bytes, and the stream is closed even
        // if the download fails.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            googleDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
        }
    }

    /**
     * <p>Delete a file from google drive</p>
     *
     * @param fileId The fileId which you want to delete
     *
     * */
    public void deleteFile(String fileId) throws IOException {
        checkSetup();
        // A null id is ignored, so callers can pass an id that was never found.
        if (fileId != null) {
            googleDriveService.files().delete(fileId).execute();
        }
    }

    private void checkSetup() throws IOException {
        if (googleDriveService == null) {
            throw new IOException("Google drive is not configured");
        }
    }
    
    /**
     * The thread classes call this after a UserRecoverableAuthIOException, so the next driveSetUp
     * builds a new credential.
     */
    public void clearDriveService() {
        googleDriveService = null;
    }

    public static PortfolioBackupHelper getInstance() {
        // Reads the volatile field once into a local. The lock is taken only while no instance
        // exists, and the second null check stops two threads from each creating one.
        PortfolioBackupHelper localInstance = INSTANCE;
        if (localInstance == null) {
          synchronized (PortfolioBackupHelper.class) {
            localInstance = INSTANCE;
            if (localInstance == null) {
              INSTANCE = localInstance = new PortfolioBackupHelper();
            }
          }
        }
        return localInstance;
    }
}
