/*
 * Concrete editor coin menu that packs the coin, currency and exchange keys into arguments, under
 * the names the parent reads on first creation.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.os.Bundle;

public class EditNotificationCoinMenuFragment extends EditorNotificationCoinMenuFragment {
    public static EditNotificationCoinMenuFragment newInstance(String coinKey, String exchangeKey, String currencyKey) {
        Bundle args = new Bundle();
        args.putString("coin", coinKey);
        args.putString("currency", currencyKey);
        args.putString("exchange", exchangeKey);
        EditNotificationCoinMenuFragment fragment = new EditNotificationCoinMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
