/*
 * Receives the streamed results of a remote coin-data load. In the JSON provider, onNeedUpdate
 * comes first, then onStartLoading, then one call per parsed tree entry, coin, exchange or
 * currency. After that come onLoadingSuccess and onUpdateDefCurrencyExchange, with
 * onCompleteLoading always last.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin;

import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinDataEntity;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinEntity;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CurrencyEntity;
import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.ExchangeEntity;

public interface CoinDataCallback {
    public void onExchange(final ExchangeEntity exchange);

    public void onCoin(final CoinEntity coin);

    public void onCurrency(final CurrencyEntity currency);

    public void onCoinData(final CoinDataEntity coinData);

    public void onStartLoading();

    public void onCompleteLoading();

    public void onLoadingSuccess();

    public void onUpdateDefCurrencyExchange();

    public void onNeedUpdate();
}
