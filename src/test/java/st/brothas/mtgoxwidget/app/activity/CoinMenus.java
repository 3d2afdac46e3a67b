package st.brothas.mtgoxwidget.app.activity;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.ui.fragment.CoinListFragment;

/** Picks an entry in a coin menu's selector dialog as a user would. */
final class CoinMenus {

    private CoinMenus() {
    }

    /**
     * Clicks the menu button, waits for the dialog's list and clicks the row whose caption starts
     * with the given text; returns every caption the dialog listed.
     */
    static List<String> pick(FragmentManager dialogs, View button, String caption) {
        button.performClick();
        ListView[] list = new ListView[1];
        TestHost.waitUntil(() -> {
            for (Fragment f : dialogs.getFragments()) {
                if (f instanceof CoinListFragment && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.coin_entity_list);
                }
            }
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        });
        ListAdapter adapter = list[0].getAdapter();
        List<String> captions = new ArrayList<>();
        TextView chosen = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView label = adapter.getView(i, null, list[0]).findViewById(R.id.coin_menu_label);
            captions.add(label.getText().toString());
            if (chosen == null && label.getText().toString().startsWith(caption)) {
                chosen = label;
            }
        }
        if (chosen != null) {
            chosen.performClick();
        }
        return captions;
    }
}
