/*
 * Holds one currency record that Gson fills from the JSON fields code, caption and sign, and
 * returns them unchanged through CurrencyEntity as key, name and sign.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson;

import com.google.gson.annotations.SerializedName;

import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CurrencyEntity;

public class GsonCurrencyDataObject implements CurrencyEntity {
    @SerializedName("code")
    private String code;
    @SerializedName("caption")
    private String caption;
    @SerializedName("sign")
    private String sign;

    @Override
    public String getKey() {
        return code;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public String getSign() {
        return sign;
    }
}
