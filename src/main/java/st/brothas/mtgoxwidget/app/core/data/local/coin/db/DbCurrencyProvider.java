/*
 * Answers read-only currency queries against the same database as the coin provider, linking
 * currencies to coins and exchanges through the coin_currency and coin_exchange_currency tables.
 * Each list query left-joins currency_favorites to compute is_favorite and sorts favorites first.
 * It filters currency_name with a LIKE pattern placed inline and binds coin and exchange keys as ?
 * arguments. Lookups that return a String or boolean close their own cursor; Cursor results stay
 * open for the caller.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCurrencyProvider;

import static st.brothas.mtgoxwidget.app.core.data.local.coin.db.DbConstants.*;

public class DbCurrencyProvider implements LocalCurrencyProvider {

    private CoinDatabaseOpenHelper helper;

    public DbCurrencyProvider(CoinDatabaseOpenHelper helper) {
        this.helper = helper;
    }

    @Override
    public Cursor getAllCurrencies() {
        // No favorites flag or search filter applies here; every column of every currency is
        // returned.
        String sql = "SELECT * FROM " + CURRENCY_TABLE_NAME;
        return query(sql, null);
    }

    @Override
    public String getSignByKey(String currencyKey) {
        // Returns an empty string, not null, when the key is unknown; the cursor is closed on
        // every path.
        Cursor c = getCurrencyByKey(currencyKey);

        try {
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndex(FIELD_CURRENCY_SIGN));
            }

            return "";
        } finally {
            c.close();
        }
    }

    @Override
    public Cursor getCurrencyByKey(String currencyKey) {
        String sql = "SELECT * FROM " + CURRENCY_TABLE_NAME +
                " WHERE " + FIELD_CURRENCY_KEY + " = ?";

        return query(sql, new String[] { currencyKey });
    }

    @Override
    public String getCaptionColumnName() {
        return FIELD_CURRENCY_NAME;
    }

    @Override
    public String getKeyColumnName() {
        return FIELD_CURRENCY_KEY;
    }

    @Override
    public String getFavoriteColumnName() {
        return IS_FAVORITE_KEY;
    }

    @Override
    public Cursor getCurrenciesByCoin(String coinKey, String search) {
        String likeStr = getSearchFilter(search);

        // Starts from the coin_currency rows for the bound coin, so the result holds one row per
        // link. After favorites, rows keep link insertion order (cc.rowid).
        String sql = "SELECT cu._id as " + BaseColumns._ID + ", cu." + FIELD_CURRENCY_KEY + " as " + FIELD_CURRENCY_KEY +
                ", cu." + FIELD_CURRENCY_NAME + " as " + FIELD_CURRENCY_NAME + ", cu." + FIELD_CURRENCY_SIGN + " as " + FIELD_CURRENCY_SIGN + ",\n" +
                "(CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                "FROM " + COIN_CURRENCY_TABLE_NAME + " cc \n" +
                "LEFT JOIN " + CURRENCY_TABLE_NAME + " cu on cc." + FIELD_CURRENCY_KEY + " = cu." + FIELD_CURRENCY_KEY + "\n" +
                "LEFT JOIN " + CURRENCY_FAVORITES_TABLE_NAME + " cf on cu." + FIELD_CURRENCY_KEY + " = cf." + FIELD_CURRENCY_KEY + "\n" +
                "WHERE cc." + FIELD_COIN_KEY + " = ?\n" +
                "AND cu." + FIELD_CURRENCY_NAME + " LIKE \"%" + likeStr + "%\" \n" +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", cc.rowid";

        return query(sql, new String[]{coinKey});
    }

    @Override
    public Cursor getCurrenciesByCoinAndExchange(String coinKey, String exchangeKey, String search) {
        String likeStr = getSearchFilter(search);

        // The coin and exchange keys fill the two ? placeholders in that order. After favorites,
        // rows sort by the currency's _id rather than by link order.
        String sql = "SELECT cu._id as " + BaseColumns._ID + ", cu." + FIELD_CURRENCY_KEY + " as " + FIELD_CURRENCY_KEY +
                ", cu." + FIELD_CURRENCY_NAME + " as " + FIELD_CURRENCY_NAME + ", \n" +
                "cu." + FIELD_CURRENCY_SIGN + " as " + FIELD_CURRENCY_SIGN + ", (CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                "FROM " + COIN_EXCHANGE_CURRENCY_TABLE_NAME + " cec \n" +
                "LEFT JOIN " + CURRENCY_TABLE_NAME + " cu on cec." + FIELD_CURRENCY_KEY + " = cu." + FIELD_CURRENCY_KEY + "\n" +
                "LEFT JOIN " + CURRENCY_FAVORITES_TABLE_NAME + " cf on cu." + FIELD_CURRENCY_KEY + " = cf." + FIELD_CURRENCY_KEY + "\n" +
                "WHERE cec." + FIELD_COIN_KEY + " = ? AND cec." + FIELD_EXCHANGE_KEY + " = ? \n" +
                "AND cu." + FIELD_CURRENCY_NAME + " LIKE \"%" + likeStr + "%\" \n" +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", _id";

        return query(sql, new String[]{coinKey, exchangeKey});
    }

    @Override
    public Cursor getCurrenciesByCoinAndLiveExchange(String coinKey, String search) {
        String likeStr = getSearchFilter(search);

        // Each exchange with live_trades_available = 1 that offers the pair produces a row, so
        // DISTINCT merges a currency offered by several such exchanges into one row. The WHERE
        // test on e drops links whose exchange has no row, despite the LEFT JOIN.
        String sql =
                "SELECT DISTINCT cu._id as " + BaseColumns._ID + ", cu." + FIELD_CURRENCY_KEY + " as " + FIELD_CURRENCY_KEY +
                ", cu." + FIELD_CURRENCY_NAME + " as " + FIELD_CURRENCY_NAME + ", \n" +
                "cu." + FIELD_CURRENCY_SIGN + " as " + FIELD_CURRENCY_SIGN + ", (CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                "FROM " + COIN_EXCHANGE_CURRENCY_TABLE_NAME + " cec \n" +
                "LEFT JOIN " + CURRENCY_TABLE_NAME + " cu ON cec." + FIELD_CURRENCY_KEY + " = cu." + FIELD_CURRENCY_KEY + "\n" +
                "LEFT JOIN " + CURRENCY_FAVORITES_TABLE_NAME + " cf ON cu." + FIELD_CURRENCY_KEY + " = cf." + FIELD_CURRENCY_KEY + "\n" +
                "LEFT JOIN " + EXCHANGE_TABLE_NAME + " e ON cec." + FIELD_EXCHANGE_KEY + " = e." + FIELD_EXCHANGE_KEY + "\n" +
                "WHERE e." + FIELD_EXCHANGE_LIVE_TRADES_AVAILABLE + " = 1 AND cec." + FIELD_COIN_KEY + " = ?\n" +
                "AND cu." + FIELD_CURRENCY_NAME + " LIKE \"%" + likeStr + "%\" \n" +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", _id";

        return query(sql, new String[]{coinKey});
    }

    @Override
    public Cursor getCalcCurrenciesExchange(String coinKey, String search) {
        String likeStr = getSearchFilter(search);

        // The derived table cce uses GROUP BY to reduce coin_exchange_currency to one row per coin
        // and currency, so each currency is paired with a single exchange key. Which exchange that
        // is depends on the row SQLite takes from each group; the rows are read here in descending
        // rowid order. Filtering on cce.coin_key keeps only currencies linked to the bound coin,
        // so the LEFT JOIN to cce acts like an inner join. The _id column comes from the currency
        // rowid.
        String sql = "SELECT cu.rowid as _id, cu." + FIELD_CURRENCY_NAME + " as " + FIELD_CURRENCY_NAME +
                ", cu." + FIELD_CURRENCY_KEY + " as " + FIELD_CURRENCY_KEY +
                ", cce." + FIELD_EXCHANGE_KEY + ", (CASE WHEN cf._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY +
                " FROM " + CURRENCY_TABLE_NAME + " cu" +
                " LEFT JOIN (SELECT cec." + FIELD_EXCHANGE_KEY + ", cec." + FIELD_COIN_KEY + ", cec." + FIELD_CURRENCY_KEY + ", (CASE WHEN ef._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY +
                " FROM (SELECT * FROM " + COIN_EXCHANGE_CURRENCY_TABLE_NAME + " ORDER BY rowid DESC) as cec " +
                "LEFT JOIN " + EXCHANGE_FAVORITES_TABLE_NAME + " ef on cec." + FIELD_EXCHANGE_KEY + " = ef." + FIELD_EXCHANGE_KEY +
                " GROUP BY cec." + FIELD_COIN_KEY + ", cec." + FIELD_CURRENCY_KEY + ") as cce" +
                " ON cce." + FIELD_CURRENCY_KEY + " = cu." + FIELD_CURRENCY_KEY +
                " LEFT JOIN " + CURRENCY_FAVORITES_TABLE_NAME + " cf on cu." + FIELD_CURRENCY_KEY + " = cf." + FIELD_CURRENCY_KEY +
                " WHERE cce." + FIELD_COIN_KEY + " = ? AND cu." + FIELD_CURRENCY_NAME + " LIKE \"%" + likeStr + "%\"" +
                " ORDER BY " + IS_FAVORITE_KEY + " DESC";

        return query(sql, new String[] { coinKey });
    }

    @Override
    public boolean isCurrencyPresent(String currencyKey) {
        Cursor cursor = getCurrencyByKey(currencyKey);

        try {
            // True when one or more currency rows have the key.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens a readable database on each call; whoever receives the returned Cursor must close it.
     */
    protected Cursor query(String sql, String[] args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(sql, args);
    }

    @Override
    public boolean isInFavorites(String currencyKey) {
        String sql = "SELECT * FROM " + CURRENCY_FAVORITES_TABLE_NAME +
                " where " + FIELD_CURRENCY_KEY + " = ?";
        Cursor cursor = query(sql, new String[]{currencyKey});

        try {
            // Any matching favorites row makes this true.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    // Double quotes are stripped so the text cannot leave the quoted LIKE pattern
    private String getSearchFilter(String search) {
        return search != null ? search.replace("\"", "") : "";
    }
}
