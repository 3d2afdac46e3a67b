/*
 * Fetches the statistics list through the shared TickerNetworkClient.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;

import java.util.List;

import st.brothas.mtgoxwidget.app.entity.Statistic;
import st.brothas.mtgoxwidget.app.network.TickerNetworkClient;

public class StatisticLoader extends AbstractLoader<List<Statistic>> {


    public StatisticLoader(Context context) {
        super(context);
    }

    @Override
    public List<Statistic> loadInBackground() {

        return TickerNetworkClient.getInstance().getStatisticList();
    }

}
