/*
 * Creates the coin menu for a new notification with arguments seeded from the coin, currency and
 * exchange keys saved in AlertStore, and writes the menu's current keys back to AlertStore when
 * menuLoaded runs.
 */
package st.brothas.mtgoxwidget.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;

import st.brothas.mtgoxwidget.app.AlertStore;

public class AddNotificationCoinMenuFragment extends EditorNotificationCoinMenuFragment {
    public static AddNotificationCoinMenuFragment newInstance(Context context) {
        Bundle args = new Bundle();
        args.putString("coin", AlertStore.getCoinKey(context));
        args.putString("currency", AlertStore.getCurrencyKey(context));
        args.putString("exchange", AlertStore.getExchangeKey(context));
        AddNotificationCoinMenuFragment fragment = new AddNotificationCoinMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void menuLoaded() {
        AlertStore.setExchangeKey(getActivity(), getExchangeKey());
        AlertStore.setCoinKey(getActivity(), getCoinKey());
        AlertStore.setCurrencyKey(getActivity(), getCurrencyKey());
    }
}
