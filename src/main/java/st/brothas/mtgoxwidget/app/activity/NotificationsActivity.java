/*
 * Shows the user's price notifications and lets them be added, edited or deleted. On Android 13
 * and later, the POST_NOTIFICATIONS permission must be granted first; denial closes the screen.
 * Each resume with the permission granted runs the Play Services check, which is passed getData as
 * a callback. getData fetches the Firebase push token and starts a loader for the list, keyed by
 * that token. A delete runs a separate loader and then triggers a full reload. Three overlay
 * layouts (loading, deleting, error) show progress, and menu actions are ignored while any of them
 * is visible.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.entity.Notification;
import st.brothas.mtgoxwidget.app.loader.NotificationListLoader;
import st.brothas.mtgoxwidget.app.loader.RemoveNotificationLoader;
import st.brothas.mtgoxwidget.app.ui.adapter.NotificationAdapter;

public class NotificationsActivity extends MenuActivity implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * The list and delete loaders use different ids, so each keeps its own loader in the
     * LoaderManager.
     */
    private static final int NOTIFICATION_LOADER_ID = 5;
    private static final int DEL_NOTIFICATION_LOADER_ID = 7;
    private static final int CHECK_POST_NOTIFICATION_PERMISSION = 743465;

    public static final String FIRST_SHOW_KEY = "first_show";
    public static final String CHECK_ARRAY = "check_array";

    private String coinKey;
    private String exchange;
    private String currency;
    /**
     * True until the first successful list load. If that load is empty, the add screen opens
     * automatically, once.
     */
    private boolean firstShow = true;

    private NotificationAdapter notificationAdapter;
    private LinearLayout loadingLayout;
    private LinearLayout deletingLayout;
    private LinearLayout errorLoadLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification);

        initMenu(savedInstanceState);

        loadingLayout = findViewById(R.id.notification_loading_layout);
        deletingLayout = findViewById(R.id.notification_deleting_layout);
        errorLoadLayout = findViewById(R.id.notification_error_load_layout);

        // Each row's view carries its Notification as its tag. Delete passes that notification's
        // id to the removal loader.
        View.OnClickListener deleteNotificationListener = view -> {
            Notification notification = (Notification) view.getTag();
            Bundle args = new Bundle();
            args.putInt("notification_del_id", notification.getId());
            restartLoader(DEL_NOTIFICATION_LOADER_ID, args);
        };

        View.OnClickListener editNotificationListener = view -> {
            Notification notification = (Notification) view.getTag();
            Intent intent = new Intent(this, EditNotificationActivity.class);
            intent.putExtra("notification_to_edit", notification);
            startActivity(intent);
        };

        notificationAdapter = new NotificationAdapter(this, new ArrayList<>(), deleteNotificationListener, editNotificationListener);

        ListView listView = findViewById(R.id.notification_list);
        listView.setAdapter(notificationAdapter);

        // Runs after the adapter exists because it may restore the adapter's check list.
        initValues(savedInstanceState);

        // On older Android versions the check passes, so no request is made.
        if (!isPostNotificationPermissionGranted()) {
            requestPostNotificationPermission();
        }
    }

    private void checkPlayServices() {
        Utils.checkPlayServices(this, this::finish, this::getData);
    }

    private boolean isPostNotificationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    private void requestPostNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, CHECK_POST_NOTIFICATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CHECK_POST_NOTIFICATION_PERMISSION) {
            // A denied permission shows a toast and closes the screen. A granted one starts the
            // Play Services check and the data load.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.post_notification_permission_not_granted, Toast.LENGTH_LONG).show();
                finish();
            } else {
                checkPlayServices();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the list reloads after returning from the add or edit screens.
        if (isPostNotificationPermissionGranted()) {
            checkPlayServices();
        }
    }

    private void initValues(Bundle savedInstanceState) {
        // Saved state takes precedence over the launching intent's extras. Exchange and currency
        // are read only when the "coin" key is present.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            if (bundle.containsKey(CHECK_ARRAY)) {
                notificationAdapter.setCheckList(bundle.getIntegerArrayList(CHECK_ARRAY));
            }

            if (bundle.containsKey("coin")) {
                coinKey = bundle.getString("coin");
                exchange = bundle.getString("exchange");
                currency = bundle.getString("currency");
            }
            if (bundle.containsKey(FIRST_SHOW_KEY)) {
                firstShow = bundle.getBoolean(FIRST_SHOW_KEY);
            }
        } else {
            coinKey = null;
            exchange = null;
            currency = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("coin", coinKey);
        outState.putString("exchange", exchange);
        outState.putString("currency", currency);
        outState.putBoolean(FIRST_SHOW_KEY, firstShow);
        // The check list is saved only when it is non-empty, which matches initValues restoring it
        // only when the key exists.
        if (notificationAdapter != null && notificationAdapter.getCheckList().size() > 0) {
            outState.putIntegerArrayList(CHECK_ARRAY, notificationAdapter.getCheckList());
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        if (id == NOTIFICATION_LOADER_ID) {
            return new NotificationListLoader(this, args);
        } else if (id == DEL_NOTIFICATION_LOADER_ID) {
            return new RemoveNotificationLoader(this, args);
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        if (loader instanceof NotificationListLoader) {
            if (data != null) {
                // Each successful list load clears the row checks and replaces all rows. A null
                // result shows the error layout and keeps the old rows.
                ArrayList<Notification> notifications = (ArrayList<Notification>) data;
                notificationAdapter.clear();
                notificationAdapter.setCheckList(new ArrayList<>());
                notificationAdapter.addAll(notifications);
                // The auto-open happens only on the first successful load and only when it is
                // empty. firstShow is saved in the bundle, so recreation does not reopen the add
                // screen.
                if (notifications.size() == 0 && firstShow) {
                    startAddNotification();
                }
                firstShow = false;

                hideAllLayouts();
            } else {
                showErrorLoadLayout();
            }
        } else if (loader instanceof RemoveNotificationLoader) {
            // Whatever the removal result, the checks are cleared and the list is fetched again
            // with a fresh token lookup.
            notificationAdapter.setCheckList(new ArrayList<>());
            getData();
        }
    }

    private void getData() {
        // The loading overlay stays up until the list loader finishes, which also blocks the menu
        // actions.
        showLoadingLayout();

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // Without a push token the list cannot be requested, so the screen shows a toast and
            // closes.
            if (!task.isSuccessful()) {
                Toast.makeText(this, R.string.error_register_push, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            restartLoader(NOTIFICATION_LOADER_ID, createLoaderBundle(task.getResult()));
        });
    }

    private void restartLoader(int loaderId, Bundle args) {
        // Starts the loader the first time. On later calls it restarts the loader, so the new
        // arguments (a new token or a new deletion id) take effect.
        Loader<?> loader = provideLoaderManager().getLoader(loaderId);
        if (loader == null) {
            provideLoaderManager().initLoader(loaderId, args, this);
        } else {
            provideLoaderManager().restartLoader(loaderId, args, this);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {
        // NOP
    }

    private Bundle createLoaderBundle(String pushToken) {
        Bundle args = new Bundle();
        args.putString("push_token", pushToken);
        return args;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.notification_list, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (isButtonsAvailable()) {
            switch (item.getItemId()) {
                case R.id.notification_save:
                    startAddNotification();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void startAddNotification() {
        // Does nothing, with no message, when coin data is not yet available. Otherwise it passes
        // on the coin, exchange and currency, which may be null.
        if (!BitcoinTickerApplication.getInstance().getCoinDataManager().isDataAvailable()) {
            return;
        }

        Intent intent = new Intent(this, AddNotificationActivity.class);
        intent.putExtra("coin", coinKey);
        intent.putExtra("exchange", exchange);
        intent.putExtra("currency", currency);
        startActivity(intent);
    }

    private void showLoadingLayout() {
        deletingLayout.setVisibility(View.GONE);
        errorLoadLayout.setVisibility(View.GONE);

        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void showDeletingLayout() {
        loadingLayout.setVisibility(View.GONE);
        errorLoadLayout.setVisibility(View.GONE);

        deletingLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorLoadLayout() {
        loadingLayout.setVisibility(View.GONE);
        deletingLayout.setVisibility(View.GONE);

        errorLoadLayout.setVisibility(View.VISIBLE);
    }

    private void hideAllLayouts() {
        loadingLayout.setVisibility(View.GONE);
        deletingLayout.setVisibility(View.GONE);
        errorLoadLayout.setVisibility(View.GONE);
    }

    private boolean isButtonsAvailable() {
        // True only when all three overlays are hidden, so the error screen also blocks adding.
        return loadingLayout.getVisibility() == View.GONE && errorLoadLayout.getVisibility() == View.GONE &&
                deletingLayout.getVisibility() == View.GONE;
    }

    @Override
    protected int getActiveMenuItemId() {
        // Tells the shared menu of MenuActivity which button to mark as active on this screen.
        return R.id.btn_menu_alerts;
    }
}
