/*
 * Answers read-only queries about coins from the local SQLite database that CoinDatabaseOpenHelper
 * opens, returning raw Cursors for list screens and a few single-value lookups. Most list queries
 * share one shape: coin rows left-joined to coin_favorites give each row a computed 0/1
 * is_favorite flag, a display caption is built from the stored caption plus the upper-cased key,
 * and favorites sort first. Search text is placed inline in LIKE patterns after getSearchFilter,
 * while coin and exchange keys are bound as ? arguments. The caller owns and must close each
 * returned Cursor; the single-value helpers close theirs in finally blocks.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Set;

import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;

import static st.brothas.mtgoxwidget.app.core.data.local.coin.db.DbConstants.*;

public class DbCoinProvider implements LocalCoinProvider {

    /**
     * Source of the database for every query; each call to query asks it for a readable database.
     */
    private CoinDatabaseOpenHelper helper;

    public DbCoinProvider(CoinDatabaseOpenHelper helper) {
        this.helper = helper;
    }

    @Override
    public Cursor getAllCoins() {
        // An empty filter turns both LIKE patterns into "%%", which matches any non-null caption
        // or key, so only the coin_pairs > 0 condition limits the rows.
        return getAllCoins("");
    }

    @Override
    public Cursor getAllCoins(String search) {
        String likeStr = getSearchFilter(search);

        // The caption column is rebuilt for display: caption "Bitcoin" with key "btc" comes back
        // as "Bitcoin (BTC)". Rows need coin_pairs above zero and the search text inside either
        // the stored caption or the key. The parentheses keep the OR inside the pairs condition.
        // No order is set among rows with the same is_favorite value.
        String sqlStr = "SELECT c._id as " + BaseColumns._ID + ", c." + FIELD_COIN_KEY + " as " + FIELD_COIN_KEY +
                ", " + FIELD_COIN_CAPTION + " || \" (\" || " + "UPPER(c." + FIELD_COIN_KEY + ")" + " || \")\" as " + FIELD_COIN_CAPTION +
                ", c." + FIELD_COIN_SHORTCUT + " as " + FIELD_COIN_SHORTCUT +
                ", c." + FIELD_COIN_CALC_SHORTCUT + " as " + FIELD_COIN_CALC_SHORTCUT +
                ",(CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY +
                " FROM " + COIN_TABLE_NAME + " c\n" +
                "LEFT JOIN " + COIN_FAVORITES_TABLE_NAME + " cf on c." + FIELD_COIN_KEY + " = cf." + FIELD_COIN_KEY + "\n" +
                "WHERE c." + FIELD_COIN_PAIRS + " > 0 AND " +
                "(c." + FIELD_COIN_CAPTION + " LIKE \"%" + likeStr + "%\" " +
                "OR c." + FIELD_COIN_KEY + " LIKE \"%" + likeStr + "%\") " +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC";

        return query(sqlStr, null);
    }

    @Override
    public Cursor getPortfolioCoins( String search) {

        String likeStr = getSearchFilter(search);

        // Same columns as getAllCoins but with no coin_pairs condition, so coins without pairs are
        // included; the search matches either the stored caption or the key.
        String sqlStr = "SELECT c._id as " + BaseColumns._ID + ", c." + FIELD_COIN_KEY + " as " + FIELD_COIN_KEY +
                ", " + FIELD_COIN_CAPTION + " || \" (\" || " + "UPPER(c." + FIELD_COIN_KEY + ")" + " || \")\" as " + FIELD_COIN_CAPTION +
                ", c." + FIELD_COIN_SHORTCUT + " as " + FIELD_COIN_SHORTCUT +
                ", c." + FIELD_COIN_CALC_SHORTCUT + " as " + FIELD_COIN_CALC_SHORTCUT +
                ",(CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY +
                " FROM " + COIN_TABLE_NAME + " c\n" +
                "LEFT JOIN " + COIN_FAVORITES_TABLE_NAME + " cf on c." + FIELD_COIN_KEY + " = cf." + FIELD_COIN_KEY + "\n" +
                "WHERE c." + FIELD_COIN_CAPTION + " LIKE \"%" + likeStr + "%\" " +
                "OR c." + FIELD_COIN_KEY + " LIKE \"%" + likeStr + "%\" " +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC";

        return query(sqlStr, null);
    }

    @Override
    public Cursor getCoinsByKeys(Set<String> keys) {

        // The columns here are the stored caption, the key and is_favorite, with no _id column.
        // Rows sort with is_favorite ascending, so non-favorites come before favorites, and by
        // caption descending within each group. The key list goes into the IN clause as text, not
        // as bound arguments.
        String sqlStr = String.format("SELECT " + FIELD_COIN_CAPTION + ", " + COIN_TABLE_NAME + "." + FIELD_COIN_KEY + ", (CASE WHEN " + COIN_FAVORITES_TABLE_NAME + "._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + " " +
                "FROM " + COIN_TABLE_NAME + " " +
                "LEFT JOIN " + COIN_FAVORITES_TABLE_NAME + " on " + COIN_FAVORITES_TABLE_NAME + "." + FIELD_COIN_KEY + " = " + COIN_TABLE_NAME + "." + FIELD_COIN_KEY + " " +
                "WHERE " + COIN_TABLE_NAME + "." + FIELD_COIN_KEY + " in (%s) " +
                "ORDER BY " + IS_FAVORITE_KEY + ", " + FIELD_COIN_CAPTION + " DESC", getCoinsInString(keys));
        return query(sqlStr, null);
    }

    // Builds a comma separated list of quoted SQL literals, escaping embedded single quotes
    private String getCoinsInString(Set<String> keys) {
        // For keys {"btc", "o'x"} the result is 'btc', 'o''x', in the set's iteration order. An
        // empty set gives an empty string and so an empty IN list, and a null key becomes the
        // literal 'null' through String.valueOf.
        StringBuilder coinsInString = new StringBuilder();
        int index = 0;
        for (String key : keys) {
            if (index == 0) {
                coinsInString.append("'"+String.valueOf(key).replace("'", "''")+"'");
            } else {
                coinsInString.append(", ");
                coinsInString.append("'"+String.valueOf(key).replace("'", "''")+"'");
            }
            index++;
        }
        return coinsInString.toString();
    }

    @Override
    public Cursor getAllCoinsByChartType(boolean isCandleStick, boolean orderDepth, String search) {

        // With neither chart flag set, no exchange capability is required, so the plain coin list
        // is reused with the same search.
        if(!isCandleStick && !orderDepth) {
           return getAllCoins(search);
        }

        String likeStr = getSearchFilter(search);

        // Candle stick takes precedence: when both flags are true, only candle_stick_available is
        // checked. Joining through coin_exchange yields one row per exchange that lists the coin,
        // and DISTINCT folds those back to one row per coin. Because the WHERE clause tests a
        // column of e, coins with no matching exchange row are dropped even though the joins are
        // LEFT joins.
        String sqlStr = isCandleStick ?
                "SELECT DISTINCT c._id as " + BaseColumns._ID + ", c." + FIELD_COIN_KEY + " as " + FIELD_COIN_KEY +
                        ", " + FIELD_COIN_CAPTION + " || \" (\" || " + "UPPER(c." + FIELD_COIN_KEY + ")" + " || \")\" as " + FIELD_COIN_CAPTION +
                        ", c." + FIELD_COIN_SHORTCUT + " as " + FIELD_COIN_SHORTCUT +
                        ", c." + FIELD_COIN_CALC_SHORTCUT + " as " + FIELD_COIN_CALC_SHORTCUT + ", " +
                        "(CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                        "FROM " + COIN_TABLE_NAME + " c \n" +
                        "LEFT JOIN " + COIN_EXCHANGE_TABLE_NAME + " ce " + "ON c." + FIELD_COIN_KEY + " = ce." + FIELD_COIN_KEY + "\n" +
                        "LEFT JOIN " + EXCHANGE_TABLE_NAME + " e " + "ON ce." + FIELD_EXCHANGE_KEY + " = e." + FIELD_EXCHANGE_KEY + "\n" +
                        "LEFT JOIN " + COIN_FAVORITES_TABLE_NAME + " cf " + "on c." + FIELD_COIN_KEY + " = cf." + FIELD_COIN_KEY + " " +
                        "WHERE c." + FIELD_COIN_PAIRS + " > 0 AND e." + FIELD_EXCHANGE_CANDLE_STICK_AVAILABLE + " = 1 "
                :
                "SELECT DISTINCT c._id as " + BaseColumns._ID + ", c." + FIELD_COIN_KEY + " as " + FIELD_COIN_KEY +
                        ", " + FIELD_COIN_CAPTION + " || \" (\" || " + "UPPER(c." + FIELD_COIN_KEY + ")" + " || \")\" as " + FIELD_COIN_CAPTION +
                        ", c." + FIELD_COIN_SHORTCUT + " as " + FIELD_COIN_SHORTCUT +
                        ", c." + FIELD_COIN_CALC_SHORTCUT + " as " + FIELD_COIN_CALC_SHORTCUT + ", " +
                        "(CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                        "FROM " + COIN_TABLE_NAME + " c \n" +
                        "LEFT JOIN " + COIN_EXCHANGE_TABLE_NAME + " ce " + "ON c." + FIELD_COIN_KEY + " = ce." + FIELD_COIN_KEY + "\n" +
                        "LEFT JOIN " + EXCHANGE_TABLE_NAME + " e " + "ON ce." + FIELD_EXCHANGE_KEY + " = e." + FIELD_EXCHANGE_KEY + "\n" +
                        "LEFT JOIN " + COIN_FAVORITES_TABLE_NAME + " cf " + "on c." + FIELD_COIN_KEY + " = cf." + FIELD_COIN_KEY + " " +
                        "WHERE c." + FIELD_COIN_PAIRS + " > 0 AND e." + FIELD_EXCHANGE_ORDER_DEPTH_AVAILABLE + " = 1 ";

        // Unlike getAllCoins, only coin_caption is searched here, not coin_key.
        sqlStr += " AND " + FIELD_COIN_CAPTION + " LIKE \"%" + likeStr + "%\" ";

        sqlStr += " ORDER BY " + IS_FAVORITE_KEY + " DESC";

        return query(sqlStr, null);
    }

    @Override
    public Cursor getCoinsByLiveExchange(String search) {
        String likeStr = getSearchFilter(search);

        // Starts from coin_exchange, so a coin appears once per exchange link until DISTINCT
        // merges the duplicates. Only exchanges with live_trades_available = 1 and coins with
        // pairs count. Favorites come first, then rows follow coin_exchange insertion order
        // (ce.rowid).
        String sqlStr = "SELECT DISTINCT c._id as " + BaseColumns._ID + ", c." + FIELD_COIN_KEY + " as " + FIELD_COIN_KEY +
                ", " + FIELD_COIN_CAPTION + " || \" (\" || " + "UPPER(c." + FIELD_COIN_KEY + ")" + " || \")\" as " + FIELD_COIN_CAPTION +
                ",c." + FIELD_COIN_SHORTCUT + " as " + FIELD_COIN_SHORTCUT +
                ", c." + FIELD_COIN_CALC_SHORTCUT + " as " + FIELD_COIN_CALC_SHORTCUT + ", " +
                "(CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                "FROM " + COIN_EXCHANGE_TABLE_NAME + " ce " + "LEFT JOIN " + COIN_TABLE_NAME + " c " + "on c." + FIELD_COIN_KEY + " = ce." + FIELD_COIN_KEY + "\n" +
                "LEFT JOIN " + COIN_FAVORITES_TABLE_NAME + " cf " + "on ce." + FIELD_COIN_KEY + " = cf." + FIELD_COIN_KEY + "\n" +
                "LEFT JOIN " + EXCHANGE_TABLE_NAME + " e ON ce." + FIELD_EXCHANGE_KEY + " = e." + FIELD_EXCHANGE_KEY + "\n" +
                "WHERE c." + FIELD_COIN_PAIRS + " > 0 AND e." + FIELD_EXCHANGE_LIVE_TRADES_AVAILABLE + " = 1" +
                "\nAND " + FIELD_COIN_CAPTION + " LIKE \"%" + likeStr + "%\" \n" +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", ce.rowid" ;

        return query(sqlStr, null);
    }

    @Override
    public Cursor getCoinsByExchange(String exchangeKey, String search) {
        String likeStr = getSearchFilter(search);

        // Lists coins linked to the one exchange bound as the single ? argument. No coin_pairs
        // condition applies, and after favorites the rows keep coin_exchange insertion order.
        String sqlStr = "SELECT c._id as " + BaseColumns._ID + ", c." + FIELD_COIN_KEY + " as " + FIELD_COIN_KEY +
                ", " + FIELD_COIN_CAPTION + " || \" (\" || " + "UPPER(c." + FIELD_COIN_KEY + ")" + " || \")\" as " + FIELD_COIN_CAPTION +
                ",c." + FIELD_COIN_SHORTCUT + " as " + FIELD_COIN_SHORTCUT +
                ", c." + FIELD_COIN_CALC_SHORTCUT + " as " + FIELD_COIN_CALC_SHORTCUT + ", " +
                "(CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                "FROM " + COIN_EXCHANGE_TABLE_NAME + " ce " + "LEFT JOIN " + COIN_TABLE_NAME + " c " + "on c." + FIELD_COIN_KEY + " = ce." + FIELD_COIN_KEY + "\n" +
                "LEFT JOIN " + COIN_FAVORITES_TABLE_NAME + " cf " + "on ce." + FIELD_COIN_KEY + " = cf." + FIELD_COIN_KEY + "\n" +
                "WHERE ce." + FIELD_EXCHANGE_KEY + " = ?" + "\nAND " + FIELD_COIN_CAPTION + " LIKE \"%" + likeStr + "%\" \n" +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", ce.rowid" ;

        return query(sqlStr, new String[]{exchangeKey});
    }

    /**
     * Each column-name getter returns the alias the list queries above give that column, for
     * reading their cursors by name.
     */
    @Override
    public String getCaptionColumnName() {
        return FIELD_COIN_CAPTION;
    }

    @Override
    public String getKeyColumnName() {
        return FIELD_COIN_KEY;
    }

    @Override
    public String getFavoriteColumnName() {
        return IS_FAVORITE_KEY;
    }

    @Override
    public String getShortcutColumnName() {
        return FIELD_COIN_SHORTCUT;
    }

    @Override
    public String getCalcShortcutColumnName() {
        return FIELD_COIN_CALC_SHORTCUT;
    }

    @Override
    public Cursor getCoinByKey(String coinKey) {
        // Returns every stored column of the matching coin, with the raw caption rather than the
        // display form built in the list queries.
        String sql = "SELECT * FROM " + COIN_TABLE_NAME +
                " WHERE " + FIELD_COIN_KEY + " = ?";

        return query(sql, new String[]{coinKey});
    }

    @Override
    public String getCoinShortcut(String coinKey) {
        // Returns null when no coin has the key; the cursor is closed on every path, including the
        // early return.
        Cursor cursor = getCoinByKey(coinKey);

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            int index = cursor.getColumnIndex(getShortcutColumnName());
            return cursor.getString(index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Every query in this class runs through here; the returned Cursor stays open, and whoever
     * receives it must close it.
     */
    protected Cursor query(String sql, String[] args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(sql, args);
    }

    @Override
    public boolean isInFavorites(String coinKey) {
        String sql = "SELECT * FROM " + COIN_FAVORITES_TABLE_NAME +
                " where " + FIELD_COIN_KEY + " = ?";
        Cursor cursor = query(sql, new String[]{coinKey});

        try {
            // Any number of matching favorite rows counts as true, so duplicate rows do not change
            // the result.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean isLiveWebSocket(String exchangeKey) {
        // Returns false when the exchange is unknown; otherwise the flag in the first row decides,
        // through isBoolean.
        String sql = "SELECT " + FIELD_EXCHANGE_LIVE_TRADES_AVAILABLE + " FROM " + EXCHANGE_TABLE_NAME +
                " WHERE " + FIELD_EXCHANGE_KEY + " = ?";
        Cursor cursor = query(sql, new String[]{exchangeKey});

        try {
            if (cursor.getCount() < 1) {
                return false;
            }

            cursor.moveToFirst();
            return isBoolean(cursor.getInt(0));
        } finally {
            cursor.close();
        }
    }

    // Double quotes are stripped so the text cannot leave the quoted LIKE pattern
    private String getSearchFilter(String search) {
        return search != null ? search.replace("\"", "") : "";
    }

    /**
     * Only exactly 1 counts as true; 0, 2 or any other value is false.
     */
    private boolean isBoolean(int bool) {
        return bool == 1;
    }
}
