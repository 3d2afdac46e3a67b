/*
 * Downloads one image from the URL passed under IMG_URL and decodes it to a Bitmap on a background
 * thread.
 */
package st.brothas.mtgoxwidget.app.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ForecastImageLoader extends AbstractLoader<Bitmap> {

  public static final String IMG_URL = "img_url";

  private String urlStr;

  /**
   * The bundle must be non-null. The URL string is only parsed when loading runs.
   */
  public ForecastImageLoader(Context context, Bundle bundle) {
    super(context);
    urlStr = bundle.getString(IMG_URL);
  }

  /**
   * Returns null after logging when opening or reading the connection throws IOException, so
   * callers must treat null as no image.
   */
  @Override
  public Bitmap loadInBackground() {
    try {
      logger.info(getClass(), "try to load forecast image");
      URL url = new URL(urlStr);
      // decodeStream returns null for data it cannot decode; the stream is closed either way.
      InputStream input = url.openConnection().getInputStream();
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      input.close();
      return bitmap;
    } catch (IOException e) {
      logger.error(getClass(), "could not load img from url", e);
    }
    return null;
  }

}
