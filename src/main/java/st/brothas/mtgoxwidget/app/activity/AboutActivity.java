/*
 * Builds the About screen inside the shared menu layout. After the layout is set and the menu is
 * initialised, three buttons are wired up: one rates the app in the store, one writes a support
 * email and one starts a log-collecting bug-report task. The title is then filled with the app
 * version name.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.logger.CollectingLogsTask;

/**
 * About activity, shown as a result of menu item selection
 */
public class AboutActivity extends MenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        initMenu(savedInstanceState);

        findViewById(R.id.rate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showPlayMarket(AboutActivity.this);
            }
        });

        findViewById(R.id.send_feedback_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showSupportEmail(AboutActivity.this);
            }
        });

        findViewById(R.id.send_bug_report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task instance is built on every click and started with an empty list.
                new CollectingLogsTask(AboutActivity.this).execute(new ArrayList<String>());
            }
        });

        TextView titleTextView = findViewById(R.id.about_title_text);
        // The about_app_name string is formatted with the current version name as its argument.
        titleTextView.setText(getString(R.string.about_app_name, Utils.getAppVersionName(this)));
    }

    @Override
    protected int getActiveMenuItemId() {
        // Returns this screen's own entry id for the shared menu.
        return R.id.btn_menu_about;
    }
}
