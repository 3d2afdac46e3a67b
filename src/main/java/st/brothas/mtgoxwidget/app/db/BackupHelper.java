/*
 * Registers the app's database file with Android backup under the key "database.db", using
 * CloudSyncHelper, when the backup agent is created.
 */
package st.brothas.mtgoxwidget.app.db;

import android.app.backup.BackupAgentHelper;

public class BackupHelper extends BackupAgentHelper {

    @Override
    public void onCreate () {
        super.onCreate();
        addHelper("database.db", new CloudSyncHelper(this, "database.db"));
    }

}
