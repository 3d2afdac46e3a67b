package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import st.brothas.mtgoxwidget.R;

/**
 * Shows one forecast from the list: its title as the screen title and its content as text.
 */
public class ForecastDetailsActivity extends MenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forecast_details);
        initMenu(savedInstanceState);

        setTitle(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.forecast_details_content)).setText(getIntent().getStringExtra("content"));
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_forecast;
    }
}
