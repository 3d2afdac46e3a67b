/*
 * Answers read-only exchange queries: lookups by key, the full list, and the exchanges that trade
 * a coin, optionally for one currency, with live trades or with chart capabilities. Each list
 * query left-joins exchange_favorites to compute is_favorite and puts favorites first. It filters
 * exchange_name with a LIKE pattern placed inline and binds keys as ? arguments.
 * getAllExchangesKeys and the boolean checks read and close their own cursors; other Cursor
 * results stay open for the caller.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalExchangeProvider;

import static st.brothas.mtgoxwidget.app.core.data.local.coin.db.DbConstants.*;

public class DbExchangeProvider implements LocalExchangeProvider {

    private CoinDatabaseOpenHelper helper;

    public DbExchangeProvider(CoinDatabaseOpenHelper helper) {
        this.helper = helper;
    }

    @Override
    public String getCaptionColumnName() {
        return FIELD_EXCHANGE_NAME;
    }

    @Override
    public String getKeyColumnName() {
        return FIELD_EXCHANGE_KEY;
    }

    @Override
    public String getFavoriteColumnName() {
        return IS_FAVORITE_KEY;
    }

    @Override
    public Cursor getExchangeByKey(String exchangeKey) {
        String sql = "SELECT * FROM " + EXCHANGE_TABLE_NAME +
                " WHERE " + FIELD_EXCHANGE_KEY + " = ?";

        return query(sql, new String[]{exchangeKey});
    }

    @Override
    public Cursor getAllExchanges(String search) {
        String likeStr = getSearchFilter(search);

        // Returns all stored exchange columns plus is_favorite. With an empty search, every
        // exchange with a non-null name matches, and ties after favorites are broken by e._id.
        String sql = "SELECT e.*, (CASE WHEN ef._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                "FROM " + EXCHANGE_TABLE_NAME + " e\n" +
                "LEFT JOIN " + EXCHANGE_FAVORITES_TABLE_NAME + " ef on e." + FIELD_EXCHANGE_KEY + " = ef." + FIELD_EXCHANGE_KEY + "\n" +
                "WHERE e." + FIELD_EXCHANGE_NAME + " LIKE \"%" + likeStr + "%\" \n" +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", e._id";

        return query(sql, null);
    }

    @Override
    public List<String> getAllExchangesKeys() {
        // Walks the unfiltered list in its favorites-first order and collects the key column. An
        // empty table gives an empty list, and the cursor is closed on both returns.
        List<String> keys = new ArrayList<>();

        Cursor c = getAllExchanges("");
        try {
            if(!c.moveToFirst()) {
                return keys;
            }

            int keyPos = c.getColumnIndex(getKeyColumnName());
            while (!c.isAfterLast()) {
                keys.add(c.getString(keyPos));
                c.moveToNext();
            }

            return keys;
        } finally {
            c.close();
        }
    }

    @Override
    public Cursor getExchangesByCoinAndCurrency(String coinKey, String currencyKey, String search) {
        String likeStr = getSearchFilter(search);

        // Returns one row per coin_exchange_currency link for the bound coin and currency, bound
        // in that order. Favorites come first, then link insertion order (cec.rowid). Here
        // is_favorite is written as a literal alias that matches IS_FAVORITE_KEY.
        String sql = "SELECT e._id as " + BaseColumns._ID + ", e." + FIELD_EXCHANGE_KEY + ", e." + FIELD_EXCHANGE_NAME +
                ", e." + FIELD_EXCHANGE_CANDLE_STICK_AVAILABLE +
                ", e." + FIELD_EXCHANGE_ORDER_DEPTH_AVAILABLE + ",\n" +
                "        (CASE WHEN ef._id IS NULL THEN 0 ELSE 1 END) as is_favorite\n" +
                "FROM " + COIN_EXCHANGE_CURRENCY_TABLE_NAME + " cec \n" +
                "LEFT JOIN " + EXCHANGE_TABLE_NAME + " e ON cec." + FIELD_EXCHANGE_KEY + " = e." + FIELD_EXCHANGE_KEY + "\n" +
                "LEFT JOIN " + EXCHANGE_FAVORITES_TABLE_NAME + " ef on e." + FIELD_EXCHANGE_KEY + " = ef." + FIELD_EXCHANGE_KEY + "\n" +
                "WHERE cec." + FIELD_COIN_KEY + " = ? AND cec." + FIELD_CURRENCY_KEY + "= ?\n" +
                "AND e." + FIELD_EXCHANGE_NAME + " LIKE \"%" + likeStr + "%\" \n" +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", cec.rowid" ;

        return query(sql, new String[]{coinKey, currencyKey});
    }

    @Override
    public Cursor getLiveExchangesByCoinAndCurrency(String coinKey, String currencyKey, String search) {
        String likeStr = getSearchFilter(search);

        // Returns the same rows as getExchangesByCoinAndCurrency, limited to exchanges with
        // live_trades_available = 1. The test on e also drops links whose exchange row is missing.
        String sql = "SELECT e._id as " + BaseColumns._ID + ", e." + FIELD_EXCHANGE_KEY + ", e." + FIELD_EXCHANGE_NAME +
                ", e." + FIELD_EXCHANGE_CANDLE_STICK_AVAILABLE +
                ", e." + FIELD_EXCHANGE_ORDER_DEPTH_AVAILABLE + ",\n" +
                "        (CASE WHEN ef._id IS NULL THEN 0 ELSE 1 END) as is_favorite\n" +
                "FROM " + COIN_EXCHANGE_CURRENCY_TABLE_NAME + " cec \n" +
                "LEFT JOIN " + EXCHANGE_TABLE_NAME + " e ON cec." + FIELD_EXCHANGE_KEY + " = e." + FIELD_EXCHANGE_KEY + "\n" +
                "LEFT JOIN " + EXCHANGE_FAVORITES_TABLE_NAME + " ef on e." + FIELD_EXCHANGE_KEY + " = ef." + FIELD_EXCHANGE_KEY + "\n" +
                "WHERE e." + FIELD_EXCHANGE_LIVE_TRADES_AVAILABLE + " = 1 AND cec." + FIELD_COIN_KEY + " = ? AND cec." + FIELD_CURRENCY_KEY + "= ?\n" +
                "AND e." + FIELD_EXCHANGE_NAME + " LIKE \"%" + likeStr + "%\" \n" +
                "ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", cec.rowid" ;

        return query(sql, new String[]{coinKey, currencyKey});
    }

    @Override
    public Cursor getExchangesByCoin(String coinKey, boolean isCandleStick, boolean orderDepth, String search) {
        String likeStr = getSearchFilter(search);

        String sql = "SELECT e._id as " + BaseColumns._ID + ", e." + FIELD_EXCHANGE_KEY + ", e." + FIELD_EXCHANGE_NAME + ", " +
                "(CASE WHEN ef._id IS NULL THEN 0 ELSE 1 END) as " + IS_FAVORITE_KEY + "\n" +
                "FROM " + COIN_EXCHANGE_TABLE_NAME + " ce \n" +
                "LEFT JOIN " + EXCHANGE_TABLE_NAME + " e ON ce." + FIELD_EXCHANGE_KEY + " = e." + FIELD_EXCHANGE_KEY + " \n" +
                "LEFT JOIN " + EXCHANGE_FAVORITES_TABLE_NAME + " ef on e." + FIELD_EXCHANGE_KEY + " = ef." + FIELD_EXCHANGE_KEY + "\n" +
                "WHERE ce." + FIELD_COIN_KEY + " = ? AND e." + FIELD_EXCHANGE_NAME + " LIKE \"%" + likeStr + "%\"";

        // Candle stick takes precedence: with both flags true, only candle_stick_available is
        // tested, and with neither flag set no capability is required.
        if(isCandleStick){
            sql += " AND e." + FIELD_EXCHANGE_CANDLE_STICK_AVAILABLE + " = 1";
        } else if (orderDepth) {
            sql += " AND e." + FIELD_EXCHANGE_ORDER_DEPTH_AVAILABLE + " = 1";
        }

        sql += " ORDER BY " + IS_FAVORITE_KEY + " DESC" + ", e._id" ;

        return query(sql, new String[]{coinKey});
    }

    @Override
    public boolean isExchangePresent(String exchangeKey) {
        Cursor cursor = getExchangeByKey(exchangeKey);

        try {
            // True when at least one exchange row has the key.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens a readable database on each call; the receiver owns the returned Cursor and must close
     * it.
     */
    protected Cursor query(String sql, String[] args) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(sql, args);
    }

    @Override
    public boolean isInFavorites(String exchangeKey) {
        String sql = "SELECT * FROM " + EXCHANGE_FAVORITES_TABLE_NAME +
                " where " + FIELD_EXCHANGE_KEY + " = ?";
        Cursor cursor = query(sql, new String[]{exchangeKey});

        try {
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
