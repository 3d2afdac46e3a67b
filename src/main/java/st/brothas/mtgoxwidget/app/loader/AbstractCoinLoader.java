/*
 * Base for loaders that return a CoinDataResult: it copies the coin, currency, exchange, loader
 * type and search values from the argument Bundle into protected fields for subclasses. It closes
 * the result's cursor on release if it is still open.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.entity.CoinDataResult;

public abstract class AbstractCoinLoader extends AbstractLoader<CoinDataResult>{

    public final static String LOADER_TYPE = "loader_type";

    protected String coinKey;
    protected String currencyKey;
    protected String exchangeKey;
    protected int loaderType;
    protected String search;

    public AbstractCoinLoader(Context context, Bundle data){
        super(context);
        this.coinKey = data.getString("coin");
        this.currencyKey = data.getString("currency");
        this.exchangeKey = data.getString("exchange");
        // A missing LOADER_TYPE reads as 0.
        this.loaderType = data.getInt(LOADER_TYPE);
        this.search = data.getString("search");
    }

    @Override
    protected void  releaseResources(CoinDataResult coinData){
        if(coinData != null && coinData.getCursor() != null && !coinData.getCursor().isClosed()){
            coinData.getCursor().close();
        }
    }

}
