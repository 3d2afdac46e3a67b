/*
 * Opens the app's SQLite database and makes sure each coin known to the local coin provider has
 * its own portfolio table. Creation and every version upgrade run the same step, which executes
 * CREATE TABLE IF NOT EXISTS for each coin key, so existing tables and their rows are kept.
 */
package st.brothas.mtgoxwidget.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "database.db";
    private static final int DATABASE_VERSION = 11;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTablesIfNotExists(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade drops nothing; it only adds tables for coins that do not have one yet.
        createTablesIfNotExists(sqLiteDatabase);
    }

    void createTablesIfNotExists(SQLiteDatabase sqLiteDatabase) {
        LocalCoinProvider coinProvider = BitcoinTickerApplication.getInstance().getCoinDataManager()
                .getLocalCoinDataProvider().getCoinProvider();

        Cursor allCoins = coinProvider.getAllCoins();
        try {
            // moveToFirst returns false on an empty cursor, so no tables are created when the
            // provider lists no coins.
            if (allCoins.moveToFirst()) {
                int columnIndex = allCoins.getColumnIndex(coinProvider.getKeyColumnName());
                while (!allCoins.isAfterLast()) {
                    sqLiteDatabase.execSQL(PortfolioDataSource.getCreateTableSQL(allCoins.getString(columnIndex)));
                    allCoins.moveToNext();
                }
            }
        } finally {
            // Closing in finally releases the cursor even when execSQL throws.
            allCoins.close();
        }
    }
}
