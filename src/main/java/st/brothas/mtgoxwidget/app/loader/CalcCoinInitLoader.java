/*
 * Picks the calculator's initial coin as a (coin key, calc shortcut) pair read from all local
 * coins. It takes the row whose key equals the requested coin, or the first row when no coin was
 * requested or none matches.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.core.util.Pair;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;

public class CalcCoinInitLoader extends AbstractLoader<Pair<String, String>> {

    private String coinKey;

    public CalcCoinInitLoader(Context context,  Bundle bundle){
        super(context);
        coinKey = bundle.getString("coin");
    }

    @Override
    public Pair<String, String> loadInBackground() {
        LocalCoinProvider coinProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getCoinProvider();
        Cursor coinCursor = coinProvider.getAllCoins();
        try{
            if(coinCursor.moveToFirst()){
                int keyIndex = coinCursor.getColumnIndex(coinProvider.getKeyColumnName());
                int calcKeyIndex = coinCursor.getColumnIndex(coinProvider.getCalcShortcutColumnName());
                // The first row is kept as the fallback: with rows A and B, coinKey B gives B's
                // pair and coinKey C gives A's.
                Pair<String, String> result =  new Pair<>(coinCursor.getString(keyIndex), coinCursor.getString(calcKeyIndex));

                if(coinKey != null){
                    while (!coinCursor.isAfterLast()){
                        String key = coinCursor.getString(keyIndex);
                        if(key.equals(coinKey)){
                            result = new Pair<>(key, coinCursor.getString(calcKeyIndex));
                            break;
                        }
                        coinCursor.moveToNext();
                    }
                }
                return result;
            }
            // An empty coin table gives null.
            return null;
        }finally {
            // The cursor is closed on every path, including both early returns.
            if(coinCursor != null && !coinCursor.isClosed()){
                coinCursor.close();
            }
        }
    }
}
