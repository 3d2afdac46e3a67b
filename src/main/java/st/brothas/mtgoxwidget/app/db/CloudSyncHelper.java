/*
 * File backup helper that turns a database name into that database's file path relative to the
 * app's files folder, where the parent helper looks for its files, so it backs up that single file.
 */
package st.brothas.mtgoxwidget.app.db;

import android.app.backup.FileBackupHelper;
import android.content.Context;

public class CloudSyncHelper extends FileBackupHelper {

    public CloudSyncHelper(Context context, String dbName) {
        super(context, "../" + context.getDatabasePath(dbName).getParentFile().getName() + "/" + dbName);
    }

}
