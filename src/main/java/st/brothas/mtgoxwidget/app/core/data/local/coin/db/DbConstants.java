/*
 * Gives the providers in this package one spelling for each table and column their SQL names.
 * Three favorites tables sit beside the coin, currency and exchange tables. Link tables such as
 * coin_exchange and coin_exchange_currency record which coins, currencies and exchanges go
 * together.
 */
package st.brothas.mtgoxwidget.app.core.data.local.coin.db;

/**
 * Table and column names of the coin database.
 */
public class DbConstants {
    public static final String COIN_TABLE_NAME = "coin";
    public static final String CURRENCY_TABLE_NAME = "currency";
    public static final String EXCHANGE_TABLE_NAME = "exchange";

    public static final String COIN_FAVORITES_TABLE_NAME = "coin_favorites";
    public static final String CURRENCY_FAVORITES_TABLE_NAME = "currency_favorites";
    public static final String EXCHANGE_FAVORITES_TABLE_NAME = "exchange_favorites";

    public static final String COIN_CURRENCY_TABLE_NAME = "coin_currency";
    public static final String COIN_EXCHANGE_TABLE_NAME = "coin_exchange";
    public static final String COIN_EXCHANGE_CURRENCY_TABLE_NAME = "coin_exchange_currency";
    public static final String COIN_CURRENCY_EXCHANGE_TABLE_NAME = "coin_currency_exchange";
    public static final String EXCHANGE_ORDER_TABLE_NAME = "exchange_order";

    public static final String FIELD_COIN_KEY = "coin_key";
    public static final String FIELD_COIN_CAPTION = "coin_caption";
    public static final String FIELD_COIN_SHORTCUT = "coin_shortcut";
    public static final String FIELD_COIN_CALC_SHORTCUT = "coin_calc_shortcut";
    /**
     * Several coin queries list only rows where this value is above zero.
     */
    public static final String FIELD_COIN_PAIRS = "coin_pairs";

    public static final String FIELD_CURRENCY_NAME = "currency_name";
    public static final String FIELD_CURRENCY_SIGN = "currency_sign";
    public static final String FIELD_CURRENCY_KEY = "currency_key";

    public static final String FIELD_EXCHANGE_NAME = "exchange_name";
    public static final String FIELD_EXCHANGE_KEY = "exchange_key";
    /**
     * The queries compare the three capability flags with = 1, so only the value 1 marks an
     * exchange as capable.
     */
    public static final String FIELD_EXCHANGE_LIVE_TRADES_AVAILABLE = "live_trades_available";
    public static final String FIELD_EXCHANGE_CANDLE_STICK_AVAILABLE = "candle_stick_available";
    public static final String FIELD_EXCHANGE_ORDER_DEPTH_AVAILABLE = "order_depth_available";

    /**
     * No table stores this column. Each query computes it as an alias: 1 when the favorites join
     * found a row, and 0 otherwise.
     */
    public static final String IS_FAVORITE_KEY = "is_favorite";

    /**
     * Lists eight of the eleven tables named above; the three favorites tables are not among them.
     */
    public static final String[] TABLES_TO_CLEAR = { COIN_TABLE_NAME,
            CURRENCY_TABLE_NAME,
            EXCHANGE_TABLE_NAME,

            COIN_CURRENCY_TABLE_NAME,
            COIN_EXCHANGE_TABLE_NAME,
            COIN_EXCHANGE_CURRENCY_TABLE_NAME,
            EXCHANGE_ORDER_TABLE_NAME,
            COIN_CURRENCY_EXCHANGE_TABLE_NAME
        };
}
