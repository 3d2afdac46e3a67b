/*
 * Creates and upgrades the SQLite database coin.db from a schema script kept in the app assets,
 * and clears its data tables on request. Creation and every version change both run the full
 * script, which is split into statements at blank lines and executed one by one. After an upgrade,
 * the default notification row with _id 1 is made to exist. A failure to read the script is logged
 * and rethrown as SQLException.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.app.logger.Logger;

public class CoinDatabaseOpenHelper extends SQLiteOpenHelper {

  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
   * time it is opened.
   */
  private static final int DATABASE_VERSION = 19;
  private static final String DATABASE_NAME = "coin.db";
  private static final String DATA_SCHEME = "dbscheme.ddl";

  private AssetManager assetManager;

  protected CoinDatabaseOpenHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.assetManager = context.getAssets();
  }

  /**
   * Errors are logged and thrown on, so a failed schema is rolled back and creation runs again at
   * the next open.
   */
  @Override public void onCreate(SQLiteDatabase sqLiteDatabase) {
    try {
      initializeDatabase(sqLiteDatabase);
    } catch (Exception e) {
      Logger.getInstance().error(getClass(), "onCreate", e);
      throw new SQLException("onCreate", e);
    }
  }

  /**
   * Reruns the whole schema script rather than stepping up from oldVersion, so the script has to
   * succeed against a database that already holds its tables.
   */
  @Override public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    try {
      initializeDatabase(sqLiteDatabase);
      checkDefaultNotificationChanelAvailable(sqLiteDatabase);
    } catch (IOException e) {
      Logger.getInstance().error(getClass(), "onUpgrade oldVersion=" + oldVersion + " , newVersion=" + newVersion, e);
      throw new SQLException("onUpgrade", e);
    }
  }

  private void checkDefaultNotificationChanelAvailable(SQLiteDatabase sqLiteDatabase) {
    // Row 1 is inserted only when absent, so an upgrade keeps an existing default row and its
    // settings.
    Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM notifications where _id = 1", null);
    try {
      if (cursor.getCount() == 0) {
        sqLiteDatabase.execSQL("" +
            "INSERT INTO notifications (_id, name, vibration, led, sound) VALUES ('1', 'Default notification', 0, 0, NULL)");
      }
    } finally {
      cursor.close();
    }
  }

  private void initializeDatabase(SQLiteDatabase db) throws IOException {
    StringBuilder sb = new StringBuilder();
    // Lines are joined with no separator or newline, so one line runs straight into the next:
    // "CREATE TABLE t" followed by "(a TEXT)" becomes "CREATE TABLE t(a TEXT)". Statements in the
    // script must be written with that in mind.
    InputStreamReader isr = new InputStreamReader(assetManager.open(DATA_SCHEME));
    BufferedReader buff = new BufferedReader(isr);
    String line;
    List<String> commands = new ArrayList<>();
    try {
      // statements in the schema file are separated by blank lines
      while ((line = buff.readLine()) != null) {
        // Only a blank line after statement text flushes the buffer, so repeated blank lines add
        // no empty statement.
        if (line.trim().length() == 0 && sb.length() > 0) {
          commands.add(sb.toString());
          sb = new StringBuilder();
        } else {
          sb.append(line);
        }
      }
    } finally {
      buff.close();
    }
    // Flushes the last statement when the file does not end with a blank line.
    if (sb.length() > 0) {
      commands.add(sb.toString());
    }
    // Each statement is run on its own, because execSQL runs a single SQL statement.
    for (int i = 0; i < commands.size(); i++) {
      db.execSQL(commands.get(i));
    }
  }

  /**
   * Deletes every row but keeps the tables. A failure on one table is ignored, so the remaining
   * tables are still cleared.
   */
  public void clearDatabase(SQLiteDatabase db) {
    for (String tableName : DbConstants.TABLES_TO_CLEAR) {
      try {
        db.delete(tableName, null, null);
      } catch (Exception e) {
      }
    }
  }
}
