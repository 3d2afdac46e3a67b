/*
 * Base for background threads that work with Google Drive for the portfolio. Subclasses do their
 * work off the UI thread and report through showToast, which posts to the main thread, broadcasts
 * LOADING_FINISH and shows a message. When Drive access must be granted again,
 * requestNewAccountPermissions opens the Google sign-in screen from the activity that started the
 * thread and passes the thread's request code.
 */
package st.brothas.mtgoxwidget.portfolio;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.techyourchance.threadposter.UiThreadPoster;

import java.lang.ref.WeakReference;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.logger.Logger;

public abstract class AbstractPortfolioThread extends Thread {

    protected final BitcoinTickerApplication application = BitcoinTickerApplication.getInstance();
    protected final Logger logger = Logger.getInstance();
    protected final UiThreadPoster uiThreadPoster = new UiThreadPoster();
    protected final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(application);

    /**
     * Held weakly so a long-running thread does not keep a finished activity from being collected.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final int requestCode;

    AbstractPortfolioThread(Activity activity, int requestCode) {
        activityWeakReference = new WeakReference<>(activity);
        this.requestCode = requestCode;
    }

    /**
     * Meant to be called from the worker thread: the broadcast and the Toast run on the UI thread
     * through the poster, and listeners get LOADING_FINISH before the message appears.
     */
    protected void showToast(final int resId) {
        uiThreadPoster.post(new Runnable() {
            @Override
            public void run() {
                localBroadcastManager.sendBroadcast(new Intent(PortfolioBackupEvent.LOADING_FINISH.getAction()));
                Toast.makeText(application.getApplicationContext(), resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void requestNewAccountPermissions() {
        Scope driveFileScope = new Scope("https://www.googleapis.com/auth/drive.file");
        Scope emailScope = new Scope(Scopes.EMAIL);
        // Asks for the drive.file and email scopes on top of the default sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(driveFileScope, emailScope)
                .build();
        // get() returns null once the activity has been collected; then there is no screen to ask
        // from, and the user is told that Drive is not reachable.
        Activity activity = activityWeakReference.get();
        if (activity == null) {
            showToast(R.string.portfolio_backup_no_access_to_drive);
            return;
        }
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = signInClient.getSignInIntent();
        // The sign-in result goes to this activity's onActivityResult, tagged with requestCode.
        activity.startActivityForResult(signInIntent, this.requestCode);
    }
}
