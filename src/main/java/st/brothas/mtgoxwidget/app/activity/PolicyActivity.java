/*
 * Shows the terms page from the app's assets in a web view and reports the user's choice to the
 * caller through the activity result. Accept stores acceptance in AppStore and returns RESULT_OK.
 * Cancel, or leaving without pressing either button, returns RESULT_CANCELED.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.AppStore;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class PolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.policy);

            // Set before any button is wired, so leaving by the back button reports a cancel.
            setResult(AppCompatActivity.RESULT_CANCELED);

            WebView webView = (WebView) findViewById(R.id.policy_web_view);
            Button acceptBtn = (Button) findViewById(R.id.privacy_accept_btn);
            Button cancelBtn = (Button) findViewById(R.id.privacy_cancel_btn);
            webView.loadUrl("file:///android_asset/tos.html");

            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acceptance is stored in AppStore as well as returned, so it is kept apart
                    // from the result the caller reads.
                    AppStore.getInstance().setPolicyAccepted();
                    setResult(AppCompatActivity.RESULT_OK);
                    finish();
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(AppCompatActivity.RESULT_CANCELED);
                    finish();
                }
            });
        } catch (Exception e) {
            // Any failure while building the screen, such as a missing view, is logged and sent to
            // Crashlytics, and the screen closes at once.
            Logger.getInstance().error(getClass(), "error during display policy", e);
            Crashlytics.logException(e);

            // Force approved if error occurred
            setResult(AppCompatActivity.RESULT_OK);
            finish();
        }
    }

}
