/*
 * Lazily created holder that keeps one Ad for the whole process, so code that obtains an ad can
 * store it and other screens can read it later.
 */
package st.brothas.mtgoxwidget.app.ad;

import st.brothas.mtgoxwidget.app.entity.Ad;

public class AdHolder {
    private static AdHolder INSTANCE = null;

    private Ad ad;

    private AdHolder () {
    }

    public static AdHolder getInstance () {
        if (INSTANCE == null) {
            INSTANCE = new AdHolder();
        }

            return INSTANCE;
    }

    public Ad getAd () {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }
}
