/*
 * Holds one coin record that Gson fills from the JSON fields code, caption and pairs, and exposes
 * it as a CoinEntity. The key is the raw code and the shortcut is the code upper-cased, while both
 * the name and the calc shortcut return the caption.
 */
package st.brothas.mtgoxwidget.app.core.data.remote.coin.json.gson;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import st.brothas.mtgoxwidget.app.core.data.remote.coin.entity.CoinEntity;

public class GsonCoinDataObject implements CoinEntity {
        @SerializedName("code")
    private String code;
    @SerializedName("caption")
    private String caption;
    @SerializedName("pairs")
    private Integer pairs;

    @Override
    public String getKey() {
        return code;
    }

    @Override
    public String getName() {
        return caption;
    }

    @Override
    public String getShortcut() {
        // Throws a NullPointerException when the JSON has no "code"; the upper-casing is the same
        // in every locale.
        return code.toUpperCase(Locale.ROOT);
    }

    @Override
    public String getCalcShortcut() {
        return caption;
    }

    @Override
    public Integer getPairs() {
        return pairs;
    }
}
