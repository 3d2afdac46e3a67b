package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;

import java.util.List;

import st.brothas.mtgoxwidget.app.entity.News;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

/**
 * Loads the news list from the network client, using no parameters.
 */
public class NewsLoader extends AbstractLoader<List<News>> {

    public NewsLoader(Context context) {
        super(context);
    }

    @Override
    public List<News> loadInBackground() {
        return TickerNetworkClient.getInstance().getNews();
    }
}
