/*
 * Screen for creating a new notification, filling the hooks of EditorNotificationActivity with an
 * add-specific menu fragment, loader and result handling. onCreate sets the layout, ensures the
 * notification channel exists and sets up the tabs. It then takes the coin, exchange, currency and
 * amount either from saved state or from the launching intent before building the menu. Once the
 * menu fragment reports it is loaded, rates are loaded; the save menu item triggers saving, and a
 * true Boolean result from the loader closes the screen.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.loader.content.Loader;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.loader.AddNotificationLoader;
import st.brothas.mtgoxwidget.app.ui.fragment.AddNotificationCoinMenuFragment;
import st.brothas.mtgoxwidget.app.ui.fragment.EditorNotificationCoinMenuFragment;

/**
 * Activity of adding a notification (add notification menu)
 */
public class AddNotificationActivity extends EditorNotificationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_notification);

        initControls();

        // check the notification channel
        Utils.checkOrCreateDefaultNotificationChanel(this, notificationProvider);

        setupTabs();

        // Saved state takes precedence over intent extras, so recreating the activity keeps the
        // user's edits instead of reapplying the original extras; an empty saved bundle counts as
        // none.
        if (savedInstanceState != null && savedInstanceState.size() > 0) {
            restoreUiState(savedInstanceState);
        } else if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            coinKey = bundle.getString("coin");
            exchangeKey = bundle.getString("exchange");
            currencyKey = bundle.getString("currency");
            amountInput.setText(bundle.getString("amount"));
        }

        initMenu();
        updateActiveTab();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.notification_save) {
            saveNotification();
        }
        // Delegating to super keeps every other menu item handled as usual.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onMenuLoaded() {
        loadRates();
    }

    @Override
    protected void processEditLoaderResult(Boolean result) {
        hideErrorLayout();
        hideLoadingLayout();
        hideSavingLayout();

        // A null or false result keeps the screen open with an error toast, so the user can try
        // saving again.
        if (null != result && result) {
            finish();
        } else {
            Toast.makeText(this, R.string.error_add_notification, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Loader<Boolean> getLoader(Bundle args) {
        return new AddNotificationLoader(this, args);
    }

    @Override
    protected EditorNotificationCoinMenuFragment getMenuFragment() {
        return AddNotificationCoinMenuFragment.newInstance(this);
    }
}
