/*
 * Stores notification channels in the notifications table of the shared coin database; each row
 * holds an id, a name, vibration and LED flags, and a sound. The database handle is fetched once
 * in the constructor and kept for all later calls. Flags are written as the strings "1" or "0" and
 * read back with getInt, where any non-zero value means on. So a channel added with vibrationIsOn
 * true reads back with vibration true.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalNotificationProvider;
import st.brothas.mtgoxwidget.app.entity.NotificationChannel;

public class DbNotificationProvider implements LocalNotificationProvider {
    private static final String TABLE_NAME = "notifications";
    private static final String ID = "_id";
    private static final String NAME = "name";
    private static final String VIBRATION = "vibration";
    private static final String LED = "led";
    private static final String SOUND = "sound";

    private SQLiteDatabase database;
    private String[] allColumns = {ID, NAME, VIBRATION, LED, SOUND};

    public DbNotificationProvider(CoinDatabaseOpenHelper databaseOpenHelper) {
        // Calling getWritableDatabase here means that constructing this provider opens the
        // database.
        this.database = databaseOpenHelper.getWritableDatabase();
    }

    @Override
    public boolean haveNotificationChannels() {
        Cursor cursor = null;
        try {
            // Only whether a first row exists matters; no column of it is read.
            cursor = database.query(TABLE_NAME, allColumns, null, null, null, null, null);
            if (cursor.moveToFirst())
                return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    @Override
    public List<NotificationChannel> getAllNotificationChannels() {
        List<NotificationChannel> notificationChannels = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, allColumns, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once before the loop, since they are the same for
                // every row.
                int idIndex = cursor.getColumnIndex(ID);
                int nameIndex = cursor.getColumnIndex(NAME);
                int vibrationIndex = cursor.getColumnIndex(VIBRATION);
                int ledIndex = cursor.getColumnIndex(LED);
                int soundIndex = cursor.getColumnIndex(SOUND);
                // Walks every row from the first. An empty table fails moveToFirst, so an empty
                // list is returned rather than null.
                while (!cursor.isAfterLast()) {
                    notificationChannels.add(new NotificationChannel(cursor.getString(idIndex),
                            cursor.getString(nameIndex),
                            cursor.getInt(vibrationIndex) == 0 ? false : true,
                            cursor.getInt(ledIndex) == 0 ? false : true,
                            cursor.getString(soundIndex)));
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return notificationChannels;
    }

    @Override
    public NotificationChannel getNotificationChannel(String id) {
        // A null id returns null without querying, the same result as an id with no matching row.
        if (id == null)
            return null;
        Cursor cursor = null;
        try {
            // Only the first matching row is used; when no row has this _id, the method falls
            // through to return null.
            cursor = database.rawQuery(SELECT_CHANNEL, new String[]{id});
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(ID);
                int nameIndex = cursor.getColumnIndex(NAME);
                int vibrationIndex = cursor.getColumnIndex(VIBRATION);
                int ledIndex = cursor.getColumnIndex(LED);
                int soundIndex = cursor.getColumnIndex(SOUND);
                return new NotificationChannel(cursor.getString(idIndex),
                        cursor.getString(nameIndex),
                        cursor.getInt(vibrationIndex) == 0 ? false : true,
                        cursor.getInt(ledIndex) == 0 ? false : true,
                        cursor.getString(soundIndex));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Declared below its first use; as a static constant it is set when the class loads, before
     * any instance method can run.
     */
    private static final String SELECT_CHANNEL = "select * from notifications where _id = ?";

    @Override
    public void addNotificationChannel(String id, String name, boolean vibrationIsOn, boolean ledIsOn, String sound) {
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(NAME, name);
        // Stored as "1" or "0" to match the getInt(...) == 0 test used when reading channels back.
        values.put(VIBRATION, vibrationIsOn ? "1" : "0");
        values.put(LED, ledIsOn ? "1" : "0");
        values.put(SOUND, sound);
        database.insert(TABLE_NAME, null, values);
    }

    @Override
    public void removeNotificationChannel(String id) {
        // Removes every row whose _id equals the given id; when no row matches, nothing is
        // deleted.
        database.delete(TABLE_NAME, ID + " = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public void createDefaultNotificationChannel() {
        ContentValues values = new ContentValues();
        // Uses the fixed id "1" with both flags off. No sound value is put, so that column gets
        // whatever the table supplies by default.
        values.put(ID, "1");
        values.put(NAME, "Default notification");
        values.put(VIBRATION, "0");
        values.put(LED, "0");
        database.insert(TABLE_NAME, null, values);
    }
}
