/*
 * Stores buy and sell records for each coin in its own SQLite table, named portfolio_ plus the
 * coin key, with the columns id, quantity, price, date and buy. Callers pass the bare key and each
 * method adds the prefix; createPortfolio and getAllItems first run the create statement so the
 * table exists. Reads over several coins join per-coin selects with UNION and tag each row with
 * its coin key. The constructor opens a writable database through DatabaseHelper and keeps it for
 * all later calls.
 */
package st.brothas.mtgoxwidget.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class PortfolioDataSource {
    private Logger logger = Logger.getInstance();

    public static final String COLUMN_TABLE_NAME = "tbl_name";
    private static String COLUMN_ID = BaseColumns._ID;
    private static String COLUMN_QUANTITY = "quantity";
    private static String COLUMN_PRICE = "price";
    private static String COLUMN_DATE = "dateof";
    private static String COLUMN_BUY = "buy";

    public static final int BUY = 1;
    public static final int SELL = 2;

    private static String BASE_TABLE_NAME = "portfolio_";

    private String[] allColumns = {
            COLUMN_ID,
            COLUMN_QUANTITY,
            COLUMN_PRICE,
            COLUMN_DATE,
            COLUMN_BUY
    };

    private SQLiteDatabase database;

    private DatabaseHelper dbHelper;

    public PortfolioDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
        // Opening can run DatabaseHelper.onCreate or onUpgrade, which create tables for all known
        // coins.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Returns, in portfolio order, the portfolio coin keys that already have a table; for example,
     * portfolio coins btc and ltc with only portfolio_btc present give [btc].
     */
    public ArrayList<String> getUnionList() {
       String[] column={"tbl_name"};

        LocalCoinProvider coinProvider = BitcoinTickerApplication.getInstance().getCoinDataManager()
                .getLocalCoinDataProvider().getCoinProvider();


        Cursor allCoins = coinProvider.getPortfolioCoins("");
        ArrayList<String> coinsPortfolio = new ArrayList<>();
        // The provider's cursor must contain a coin_key column; otherwise getColumnIndex returns
        // -1.
        int columnIndex = allCoins.getColumnIndex("coin_key");
        while (allCoins.moveToNext()) {
            coinsPortfolio.add(allCoins.getString(columnIndex));
        }
        allCoins.close();


        Cursor cursor = getTblNameList(column);

        ArrayList<String> coinsTable = new ArrayList<>();
        while (cursor.moveToNext()) {
            coinsTable.add(cursor.getString(0));
        }
        cursor.close();

        // keep only portfolio coins that already have a table
        ArrayList<String> union = new ArrayList<>();

        for (int i = 0; i < coinsPortfolio.size(); i++) {
            // Table names carry the prefix and portfolio keys do not, so the prefix is added
            // before each lookup.
            if (coinsTable.contains(BASE_TABLE_NAME + coinsPortfolio.get(i))) {
                union.add(coinsPortfolio.get(i));
            }
        }

        return union;
    }


    public Cursor getTblNameList(String[] column) throws SQLException {

        logger.info(this.getClass(), "getTblNameList");
        // Matches any table whose schema text contains quantity, which includes every table made
        // by getCreateTableSQL.
        return database.rawQuery("SELECT tbl_name FROM sqlite_master WHERE type = 'table' AND sql LIKE '%quantity%'", null);

    }


    public void createPortfolio(String tableName, double quantity, double price, long dateof, int buy) {

        logger.info(this.getClass(), "createPortfolio");
        // On an existing table this statement does nothing, so the first insert for a new coin
        // still succeeds.
        database.execSQL(getCreateTableSQL(tableName));

        ContentValues values = new ContentValues();
        values.put(COLUMN_QUANTITY, quantity);
        values.put(COLUMN_PRICE, price);
        values.put(COLUMN_DATE, dateof);
        values.put(COLUMN_BUY, buy);
        database.insert(BASE_TABLE_NAME + tableName, null, values);
    }

    /**
     * Matches the row by _id and sets only the columns whose argument is non-null; if every
     * argument is null, the values are empty and SQLiteDatabase.update throws
     * IllegalArgumentException.
     */
    public void updatePortfolio(int id, String nameTable, Double quantity, Double price, Long dateof, Integer buy) {

        logger.info(this.getClass(), "updatePortfolio");
        if (!database.isOpen())
            return;

        ContentValues values = new ContentValues();
        if (quantity != null)
            values.put(COLUMN_QUANTITY, quantity);
        if (price != null)
            values.put(COLUMN_PRICE, price);
        if (dateof != null)
            values.put(COLUMN_DATE, dateof);
        if (buy != null)
            values.put(COLUMN_BUY, buy);
        database.update(BASE_TABLE_NAME + nameTable, values, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
    }

    public void deletePortfolio(int id, String nameTable) {

        logger.info(this.getClass(), "deletePortfolio");

        database.delete(BASE_TABLE_NAME + nameTable, COLUMN_ID
                + " = " + id, null);
    }

    public void clearTable(String nameTable) {
        // A null where clause deletes every row but keeps the table.
        database.delete(BASE_TABLE_NAME + nameTable, null, null);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void endTransaction() {
        // Marks the transaction successful before ending it, so the work is committed; with no
        // open transaction, setTransactionSuccessful throws IllegalStateException.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Ends a transaction this thread has open without marking it successful, so its changes are
     * undone.
     */
    public void rollbackTransaction() {
        if (database.inTransaction()) {
            database.endTransaction();
        }
    }

    public Cursor getAllItems(String nameTable) {

        // Creating the table first means a coin with no records returns an empty cursor instead of
        // a missing-table error.
        String CREATE_TABLE = getCreateTableSQL(nameTable);
        database.execSQL(CREATE_TABLE);
        return database.query(BASE_TABLE_NAME + nameTable, allColumns, null, null, null, null, null);
    }

    /**
     * Sums quantity and quantity times price for each buy value in each coin's table; for [btc,
     * ltc] the result is SELECT ... FROM portfolio_btc group by buy UNION SELECT ... FROM
     * portfolio_ltc group by buy ORDER BY buy, coin.
     */
    public Cursor getSummaryInfo(ArrayList<String> list) {

        logger.info(this.getClass(), "getSummaryInfo");

        String query = "";
        for (int i = 0; i < list.size(); i++) {
            String nameTable = list.get(i);
            query += String.format("SELECT sum(quantity) as quantity, sum(quantity * price) as total, buy, '%s' as coin FROM " + BASE_TABLE_NAME + "%s group by buy", nameTable, nameTable);

            // ORDER BY is added only after the last select, where it sorts the whole UNION; an
            // empty list leaves the query empty.
            if (i != list.size() - 1) {
                query += " UNION ";
            } else {
                query += " ORDER BY buy, coin";
            }

        }
        return database.rawQuery(query, null);
    }


    /**
     * With two or more coins, UNION merges the repeated key rows into one row per coin; a single
     * coin has no UNION, so one row comes back for each record.
     */
    public Cursor getCoinKeyPortfolio(ArrayList<String> list) {

        logger.info(this.getClass(), "getPortfolioCoinKey");

        String query = "";
        for (int i = 0; i < list.size(); i++) {
            String nameTable = list.get(i);
            query += String.format("SELECT '%s' as coin FROM " + BASE_TABLE_NAME + "%s", nameTable, nameTable);

            if (i != list.size() - 1) {
                query += " UNION ";
            } else {
                query += " ORDER BY coin";
            }

        }
        return database.rawQuery(query, null);
    }

    /**
     * Lists every record of the given coins, newest dateof first, with the coin key as an extra
     * column.
     */
    public Cursor getOperationList(ArrayList<String> list) {

        logger.info(this.getClass(), "getOperationList");

        String query = "";
        for (int i = 0; i < list.size(); i++) {
            String nameTable = list.get(i);
            query += String.format("SELECT _id, quantity, price, dateof, '%s' AS coin, buy FROM " + BASE_TABLE_NAME + "%s", nameTable, nameTable);

            if (i != list.size() - 1) {
                query += " UNION ";
            } else {
                query += " ORDER BY dateof DESC, coin";
            }

        }
        return database.rawQuery(query, null);
    }

    public void checkCreateTable() {
        // Creates any per-coin tables that are still missing, using the same step as onCreate and
        // onUpgrade.
        dbHelper.createTablesIfNotExists(database);
    }

    /**
     * For the key btc this gives CREATE TABLE IF NOT EXISTS portfolio_btc (_id INTEGER PRIMARY KEY
     * AUTOINCREMENT, quantity REAL, price REAL, dateof INTEGER, buy INTEGER); the key is inserted
     * without quoting.
     */
    public static String getCreateTableSQL(String nameTable) {
        String CREATE_TABLE_PREFIX = "CREATE TABLE IF NOT EXISTS ";
        String CREATE_TABLE_POSTFIX = ") ";
        String COLUMN_TYPE_INTEGER = "INTEGER";
        String COLUMN_TYPE_REAL = "REAL";
        String PRIMARY_KEY = "PRIMARY KEY";
        String AUTOINCREMENT = "AUTOINCREMENT";
        String COMMA_SEP = ", ";
        String CREATE_TABLE = CREATE_TABLE_PREFIX + BASE_TABLE_NAME + nameTable + " (" +
                COLUMN_ID + " " + COLUMN_TYPE_INTEGER + " " + PRIMARY_KEY +
                " " + AUTOINCREMENT + COMMA_SEP +
                COLUMN_QUANTITY + " " + COLUMN_TYPE_REAL + COMMA_SEP +
                COLUMN_PRICE + " " + COLUMN_TYPE_REAL + COMMA_SEP +
                COLUMN_DATE + " " + COLUMN_TYPE_INTEGER + COMMA_SEP +
                COLUMN_BUY + " " + COLUMN_TYPE_INTEGER +
                CREATE_TABLE_POSTFIX;
        return CREATE_TABLE;
    }

}
