/*
 * Builds the calculator's pick list, either coins or the currencies with exchanges for one coin,
 * filtered by the search text. It wraps the cursor with its caption, key and favorite column names
 * and the position of the currently selected entry. getPosition scans the cursor for that
 * selection and then rewinds it so the consumer reads from the start.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCurrencyProvider;
import st.brothas.mtgoxwidget.app.entity.CalcListResult;
import st.brothas.mtgoxwidget.app.ui.fragment.CalcCoinListFragment;

public class CalcListLoader extends AbstractLoader<CalcListResult> {

    public final static String CALC_LOADER_TYPE = "calc_type";

    /**
     * Resolved once, when the loader is created, from the application singleton.
     */
    private LocalCoinDataProvider localProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();

    private String coinKey;
    private String currencyKey;
    private String search;
    private int loaderType;

    public CalcListLoader(Context context, Bundle data){
        super(context);
        coinKey = data.getString("coin");
        currencyKey = data.getString("currency");
        search = data.getString("search");
        loaderType = data.getInt(CALC_LOADER_TYPE);
    }

    @Override
    public CalcListResult loadInBackground() {
       // CALC_LIST_COINS picks the coin list; any other value, including a missing one (0), selects
       // the currency list for coinKey.
       if(loaderType == CalcCoinListFragment.CALC_LIST_COINS){
           LocalCoinProvider coinProvider = localProvider.getCoinProvider();
           Cursor coinCursor = localProvider.getCoinProvider().getAllCoins(search);
           // The cursor is left open because CalcListResult carries it to the caller.
           int checkPosition = getPosition(coinCursor, coinProvider.getKeyColumnName(), coinKey);

           return new CalcListResult(coinCursor, coinProvider.getCaptionColumnName(), coinProvider.getKeyColumnName(), coinProvider.getFavoriteColumnName(), checkPosition);
       }else{
           LocalCurrencyProvider currencyProvider = localProvider.getCurrencyProvider();
           Cursor currencyCursor = localProvider.getCurrencyProvider().getCalcCurrenciesExchange(coinKey, search);
           int checkPosition = getPosition(currencyCursor, currencyProvider.getKeyColumnName(), currencyKey);

           return new CalcListResult(currencyCursor, currencyProvider.getCaptionColumnName(), currencyProvider.getKeyColumnName(), currencyProvider.getFavoriteColumnName(), checkPosition);
       }
    }

    /**
     * Returns the zero-based index of the row whose key column equals currentKey: keys A, B, C
     * with currentKey C give 2. An empty key, an empty cursor or no match all give 0, the same as
     * a match on the first row.
     */
    private int getPosition(Cursor cursor, String keyColumnName, String currentKey){
        int index = 0;
        if(!Utils.isEmpty(currentKey) && cursor.moveToFirst()){
            int keyColumnIndex = cursor.getColumnIndex(keyColumnName);
            while(!cursor.isAfterLast()){
                if(currentKey.equals(cursor.getString(keyColumnIndex))){
                    // Rewinding before the early return leaves the cursor before its first row, as
                    // on the no-match path.
                    cursor.moveToPosition(-1);
                    return index;
                }
                index++;
                cursor.moveToNext();
            }
            // rewind the cursor before handing it out
            cursor.moveToPosition(-1);
        }
        return 0;
    }
}
