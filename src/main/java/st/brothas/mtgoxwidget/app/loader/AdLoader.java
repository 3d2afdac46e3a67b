/*
 * Background loader that does no I/O and always returns a new Ad of type AD_MOB; the override
 * narrows the declared Object result to Ad.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;

import st.brothas.mtgoxwidget.app.entity.Ad;

public class AdLoader extends AbstractLoader<Object> {

    public AdLoader(Context context) {
        super (context);
    }

    @Override
    public Ad loadInBackground() {
        return new Ad(Ad.AdType.AD_MOB);
    }
}
