/*
 * Writes a portfolio row so that the database file exists, then sets up the backup agent. It reads
 * the dispatcher's helper map by reflection and checks that the helper keyed "database.db" names
 * the same file as the agent's database path.
 */
package st.brothas.mtgoxwidget.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.FileBackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;

@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {

    @Test
    public void backupNamesThePortfolioDatabase() throws Exception {
        // Creating a row makes the database file get written; without it, the length check below
        // could find no file or an empty one.
        BitcoinTickerApplication.getInstance().getPortfolioDataSource().createPortfolio("btc", 1.5, 30000, 1700000000000L, 1);
        BackupHelper agent = Robolectric.setupBackupAgent(BackupHelper.class);

        // FileBackupHelper backs up and restores each name as a file in its files folder.
        Map<String, ?> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        FileBackupHelper helper = (FileBackupHelper) helpers.get("database.db");
        String[] names = ReflectionHelpers.getField(helper, "mFiles");
        // The helper's files directory joined with its first name gives the file it would back up.
        File backedUp = new File((File) ReflectionHelpers.getField(helper, "mFilesDir"), names[0]);
        // Canonical paths are compared, so two spellings of one file, such as one with '..'
        // segments, still match.
        assertEquals(agent.getDatabasePath("database.db").getCanonicalPath(), backedUp.getCanonicalPath());
        assertTrue(backedUp.length() > 0);
    }
}
