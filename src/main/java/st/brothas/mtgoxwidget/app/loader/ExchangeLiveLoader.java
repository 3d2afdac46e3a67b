package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinDataProvider;
import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalCoinProvider;
import st.brothas.mtgoxwidget.app.entity.ExchangeLive;

public class ExchangeLiveLoader extends AbstractLoader<ExchangeLive> {


    /**
     * Local SQLite database coin data provider class. Is used for checking whether exchange is live
     */
    private LocalCoinDataProvider localProvider;

    /**
     * Exchange key.value
     */
    private String exchangeKey;

    /**
     * Exchange live loader. Takes from args exchange key.value
     *
     * @param context current context
     * @param args    arguments: exchange key.value
     */
    public ExchangeLiveLoader(Context context, Bundle args) {
        super(context);
        localProvider = BitcoinTickerApplication.getInstance().getCoinDataManager().getLocalCoinDataProvider();
        // May be null when the bundle has no "exchange" entry; it is passed to the live check
        // unchanged.
        this.exchangeKey = args.getString("exchange");
    }

    /**
     * Checks in background using {@link LocalCoinProvider} whether the exchange
     * supports live web socket data
     *
     * @return the exchange key with its live flag
     */
    @Override
    public ExchangeLive loadInBackground() {
        LocalCoinProvider coinProvider = localProvider.getCoinProvider();
        // The live flag comes from the coin provider's table, not from a network check, and is
        // paired with the key so the caller can tell which exchange it belongs to.
        return new ExchangeLive(exchangeKey, coinProvider.isLiveWebSocket(exchangeKey));
    }
}
