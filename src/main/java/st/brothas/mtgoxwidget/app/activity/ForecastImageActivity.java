/*
 * Full-screen viewer for a single image. The URL arrives in the IMG_URL extra and is passed under
 * the key "img_url" to a ForecastImageLoader on loader id 0. The result is shown in the image
 * view, or a toast appears if loading failed. Each onStart also reports a screen view to the
 * application's analytics tracker.
 */
package st.brothas.mtgoxwidget.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;
import st.brothas.mtgoxwidget.app.loader.ForecastImageLoader;

public class ForecastImageActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Bitmap> {

    public static final String IMG_URL = "image_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forecast_image_view);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        Bundle args = new Bundle();
        // The incoming key ("image_url") and the loader's argument key ("img_url") differ. The
        // launching intent must carry extras, because getExtras() is dereferenced directly.
        args.putString("img_url", this.getIntent().getExtras().getString(IMG_URL));
        // initLoader reuses an existing loader with this id, so a configuration change shows the
        // loaded bitmap again without fetching it again.
        LoaderManager.getInstance(this).initLoader(0, args, this);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        return new ForecastImageLoader(ForecastImageActivity.this, args);
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // A null bitmap means the load failed; the user gets a short toast and the image view
        // stays empty.
        if (data == null) {
            Toast.makeText(this, R.string.forecast_image_error, Toast.LENGTH_SHORT).show();
        } else {
            ImageView preview = (ImageView) findViewById(R.id.forecast_image_view);
            preview.setImageBitmap(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent from onStart, so every return to the foreground counts as a new screen view, named
        // by the activity's full class name.
        Tracker t = ((BitcoinTickerApplication) getApplication()).getTracker();
        t.setScreenName(getClass().getName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
