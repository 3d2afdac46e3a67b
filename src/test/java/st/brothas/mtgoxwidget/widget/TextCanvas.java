package st.brothas.mtgoxwidget.widget;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A canvas (legacy graphics) that keeps each text drawn on it with its colour, so a test reads
 * what the widgets' bitmaps show.
 */
@Implements(Canvas.class)
public class TextCanvas extends ShadowLegacyCanvas {
    public static final Map<String, Integer> drawn = new ConcurrentHashMap<>();

    @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
        drawn.put(text, paint.getColor());
        super.drawText(text, x, y, paint);
    }
}
