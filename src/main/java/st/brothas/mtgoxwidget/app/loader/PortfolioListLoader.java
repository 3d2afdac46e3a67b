/*
 * Loads, on a background thread, a Cursor over all portfolio items for one coin key from the
 * shared PortfolioDataSource instance. The coin key is fixed when the loader is built, so a
 * different coin needs a new loader.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.database.Cursor;

import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;

public class PortfolioListLoader extends AbstractLoader<Cursor> {

    private String coinKey;

    public PortfolioListLoader(Context context, String coinKey) {
        super(context);
        this.coinKey = coinKey;
    }

    @Override
    public Cursor loadInBackground() {
        logger.info(getClass(), "load portfolio for coin=" + coinKey);
        return BitcoinTickerApplication.getInstance().getPortfolioDataSource().getAllItems(coinKey);
    }
}
