/*
 * Holds one exchange record filled by Gson, returning ident and caption as key and name and
 * turning the integer flags trades, orders and live into booleans.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson;

import com.google.gson.annotations.SerializedName;

import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.ExchangeEntity;

public class GsonExchangeDataObject implements ExchangeEntity {
    @SerializedName("ident")
    private String ident;
    @SerializedName("caption")
    private String caption;
    @SerializedName("trades")
    private int trades;
    @SerializedName("orders")
    private int orders;
    @SerializedName("live")
    private int live;
    @SerializedName("visible")
    private int visible;

    @Override
    public String getKey() {
        return ident;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public boolean isCandleStickAvailable() {
        // Only exactly 1 gives true; 0, a missing field (left at 0) or any other number gives
        // false.
        return trades == 1;
    }

    @Override
    public boolean isOrderDepthAvailable() {
        return orders == 1;
    }

    @Override
    public boolean isLiveTradesAvailable() {
        return live == 1;
    }
}
