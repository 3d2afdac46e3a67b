/*
 * Picks the calculator's initial currency for a coin as (currency key, (caption, exchange key)),
 * read from the currency-exchange rows that getCalcCurrenciesExchange returns. The row matching
 * the requested currency wins; otherwise the first row is used. A null or empty cursor gives null.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.core.util.Pair;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCurrencyProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalExchangeProvider;

public class CalcCurrencyInitLoader extends AbstractLoader<Pair<String, Pair<String,String>>> {

    private String coinKey;
    private String currencyKey;

    public CalcCurrencyInitLoader(Context context,  Bundle bundle){
        super(context);
        coinKey = bundle.getString("coin");
        currencyKey = bundle.getString("currency");
    }

    @Override
    public Pair<String, Pair<String,String>> loadInBackground() {
        LocalCurrencyProvider currencyProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getCurrencyProvider();
        LocalExchangeProvider exchangeProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider().getExchangeProvider();
        // The search argument is an empty string here, while CalcListLoader passes the user's
        // search text to the same query.
        Cursor currencyCursor = currencyProvider.getCalcCurrenciesExchange(coinKey, "");
        try{
            if(currencyCursor != null && currencyCursor.moveToFirst()){
                int currencyIndex = currencyCursor.getColumnIndex(currencyProvider.getKeyColumnName());
                int captionIndex = currencyCursor.getColumnIndex(currencyProvider.getCaptionColumnName());
                // The exchange key comes from this same currency cursor, found through the
                // exchange provider's key column name.
                int exchangeIndex = currencyCursor.getColumnIndex(exchangeProvider.getKeyColumnName());
                Pair<String, Pair<String,String>> result = new Pair<>(currencyCursor.getString(currencyIndex), new Pair<>(currencyCursor.getString(captionIndex), currencyCursor.getString(exchangeIndex)));

                // When a currency appears on several rows, the first match is taken with its
                // exchange: rows (X, e1), (Y, e2), (Y, e3) with currencyKey Y give (Y, (caption,
                // e2)). With no match, the first row stays.
                if(currencyKey != null){
                    while (!currencyCursor.isAfterLast()){
                        String currency = currencyCursor.getString(currencyIndex);
                        if(currency.equals(currencyKey)){
                            result = new Pair<>(currency, new Pair<>(currencyCursor.getString(captionIndex), currencyCursor.getString(exchangeIndex)));
                            break;
                        }
                        currencyCursor.moveToNext();
                    }

                }
                return result;
            }
            return null;
        }finally {
            if(currencyCursor != null && !currencyCursor.isClosed()){
                currencyCursor.close();
            }
        }
    }
}
