package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;

import st.brothas.mtgoxwidget.R;

/**
 * The main screen and the launcher: price and chart of the chosen coin, exchange and currency.
 */
public class GraphActivity extends MenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graph);
        initMenu(savedInstanceState);
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_main;
    }
}
