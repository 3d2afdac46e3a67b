/*
 * File backup helper that turns a database name into that database's absolute file path through
 * the context, so the parent helper backs up that single file.
 */
package st.brothas.mtgoxwidget.app.db;

import android.app.backup.FileBackupHelper;
import android.content.Context;

public class CloudSyncHelper extends FileBackupHelper {

    public CloudSyncHelper(Context context, String dbName) {
        super(context, context.getDatabasePath(dbName).getAbsolutePath());
    }

}
