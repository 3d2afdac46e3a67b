/*
 * Displays a news page in a WebView with JavaScript, form-data saving and DOM storage turned on,
 * using the link and title that NewsActivity passes as intent extras. While the page loads, the
 * title reads "Loading..." and the window progress bar follows the WebView's progress. At 100, the
 * passed title replaces it.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import st.brothas.mtgoxwidget.R;

public class NewsDetailsActivity extends MenuActivity {

    public static final String LINK_KEY = "link";
    public static final String TITLE_KEY = "title";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Make icon transparent.
        getSupportActionBar().setIcon(android.R.color.transparent);

        setContentView(R.layout.webview_details);

        initMenu(savedInstanceState);

        WebView view = (WebView) findViewById(R.id.webview_details_view);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setSaveFormData(true);
        view.getSettings().setDomStorageEnabled(true);
        view.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                setTitle("Loading...");
                // The WebView reports 0 to 100, while the activity bar runs 0 to 10000. For
                // example, 45 becomes 4500, and 100 becomes 10000, which hides the bar.
                setProgress(progress * 100);
                if (progress == 100) {
                    setTitle(getIntent().getExtras().getString(TITLE_KEY));
                }
            }
        });
        // The launching intent must carry extras, because getExtras is dereferenced directly.
        view.loadUrl(getIntent().getExtras().getString(LINK_KEY));
    }

    /**
     * Keeps the news entry highlighted in the drawer, as on the list screen.
     */
    protected int getActiveMenuItemId() {
        return R.id.btn_menu_news;
    }

}
