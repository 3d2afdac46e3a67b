/*
 * Renders widget text, and optionally an icon, into transparent ARGB bitmaps sized in pixels by
 * the caller, so image views can show them. Each generate method makes a transparent bitmap and
 * converts a base text size from dp with dpToPx. If the text would be wider than 95% of the
 * bitmap, it shrinks the text in proportion. It then draws the text centred horizontally, with a
 * baseline pushed a method-specific amount below the vertical centre. Every dp value passes
 * through dpToPx, which multiplies screen density by an extra factor taken from the smallest
 * screen width. The only shared state is the context and the display metrics captured in the
 * constructor.
 */
package st.brothas.mtgoxwidget.widget.small;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

public class MtGoxWidgetImageGenerator {

    private static final String TAG = "MtGoxWidgetImageGen";
    private Context context;
    /**
     * Captured once at construction; dpToPx reads its density on every conversion.
     */
    private DisplayMetrics displayMetrics;

    public MtGoxWidgetImageGenerator(Context context) {
        this.context = context;
        Resources resources = context.getResources();
        displayMetrics = resources.getDisplayMetrics();
    }

    /**
     * Draws "low / high" on one line. Example: at density 3 on a phone, the base size is 42 px;
     * with width 200, maxWidth is 190, and a text measuring 250 px is resized to 42 * 190 / 250 =
     * 31.92 px.
     */
    public Bitmap generateHighLowImage(String low, String high, int textColor, int width, int height) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);
        int textSizeDp = 14;
        // From here the variable holds pixels, not dp, despite its name.
        textSizeDp = dpToPx(textSizeDp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSizeDp);

        String text = low + " / " + high;
        float textWidth = paint.measureText(text);
        float maxWidth = width * 0.95f;
        // Text is only ever shrunk, never enlarged, so short text keeps the base size.
        if (textWidth > maxWidth) {
            float newSize = textSizeDp * (maxWidth / textWidth);
            paint.setTextSize(newSize);
            // The width is measured again after resizing so that centring uses the width at the
            // new size, not an estimate.
            textWidth = paint.measureText(text);
        }

        // Canvas.drawText treats y as the text baseline, so adding 5 dp below the centre lets the
        // glyphs sit roughly in the middle; width / 2 is integer division.
        canvas.drawText(text, width / 2 - textWidth / 2, height / 2 + dpToPx(5), paint);

        return bitmap;
    }

    /**
     * Same steps as generateHighLowImage for a single value.
     */
    public Bitmap generateLowImage(String low, int textColor, int width, int height) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);
        int textSizeDp = 14;
        textSizeDp = dpToPx(textSizeDp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSizeDp);

        float textWidth = paint.measureText(low);
        float maxWidth = width * 0.95f;
        if (textWidth > maxWidth) {
            float newSize = textSizeDp * (maxWidth / textWidth);
            paint.setTextSize(newSize);
            textWidth = paint.measureText(low);
        }

        canvas.drawText(low, width / 2 - textWidth / 2, height / 2 + dpToPx(5), paint);

        return bitmap;
    }

    /**
     * Same steps as generateLowImage; kept as a separate entry point for the high value.
     */
    public Bitmap generateHighImage(String high, int textColor, int width, int height) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);
        int textSizeDp = 14;
        textSizeDp = dpToPx(textSizeDp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSizeDp);

        float textWidth = paint.measureText(high);
        float maxWidth = width * 0.95f;
        if (textWidth > maxWidth) {
            float newSize = textSizeDp * (maxWidth / textWidth);
            paint.setTextSize(newSize);
            textWidth = paint.measureText(high);
        }

        canvas.drawText(high, width / 2 - textWidth / 2, height / 2 + dpToPx(5), paint);

        return bitmap;
    }

    /**
     * Larger, bold text at 40 dp, with the baseline 14 dp below centre to balance the taller
     * glyphs.
     */
    public Bitmap generateLastPriceImage(String lastPrice, int textColor, int width, int height) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);
        int textSizeDp = 40;
        textSizeDp = dpToPx(textSizeDp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSizeDp);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        float textWidth = paint.measureText(lastPrice);
        float maxWidth = width * 0.95f;
        if (textWidth > maxWidth) {
            float newSize = textSizeDp * (maxWidth / textWidth);
            paint.setTextSize(newSize);
            textWidth = paint.measureText(lastPrice);
        }

        canvas.drawText(lastPrice, width / 2 - textWidth / 2, height / 2 + dpToPx(14), paint);

        return bitmap;
    }

    /**
     * Stacks a 28 dp square icon above the centre and the name below it. Example: density 2 on a
     * phone with height 200 gives an icon size of 56, an icon top at 100 - 56 = 44 and a text
     * baseline at 100 + 40 = 140.
     */
    public Bitmap generateExchangeImage(String exchangeName, Bitmap icon, int textColor, int width, int height) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);

        int iconSizeDp = 28;
        int iconSize = dpToPx(iconSizeDp);

        int iconX = width / 2 - iconSize / 2;
        int iconY = height / 2 - dpToPx(28);

        // A null icon is skipped, so only the name is drawn; the error path relies on this.
        if (icon != null) {
            // The icon is scaled with filtering to exactly iconSize by iconSize, whatever its
            // source size.
            Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
            canvas.drawBitmap(scaledIcon, iconX, iconY, null);
        }

        int textSizeDp = 24;
        textSizeDp = dpToPx(textSizeDp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSizeDp);

        float textWidth = paint.measureText(exchangeName);
        float maxWidth = width * 0.95f;
        if (textWidth > maxWidth) {
            float newSize = textSizeDp * (maxWidth / textWidth);
            paint.setTextSize(newSize);
            textWidth = paint.measureText(exchangeName);
        }

        canvas.drawText(exchangeName, width / 2 - textWidth / 2, height / 2 + dpToPx(20), paint);

        return bitmap;
    }

    /**
     * Smaller 16 dp text with the baseline 4 dp below centre.
     */
    public Bitmap generateUpdateTimeImage(String updateTime, int textColor, int width, int height) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);

        int textSizeDp = 16;
        textSizeDp = dpToPx(textSizeDp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSizeDp);

        float textWidth = paint.measureText(updateTime);
        float maxWidth = width * 0.95f;
        if (textWidth > maxWidth) {
            float newSize = textSizeDp * (maxWidth / textWidth);
            paint.setTextSize(newSize);
            textWidth = paint.measureText(updateTime);
        }

        canvas.drawText(updateTime, width / 2 - textWidth / 2, height / 2 + dpToPx(4), paint);

        return bitmap;
    }

    // Extra scale factor for tablets, based on the smallest screen width
    private float getTabletScaleFactor() {
        Resources resources = context.getResources();
        // smallestScreenWidthDp ignores orientation, so the factor does not change when the device
        // rotates.
        int screenWidthDp = resources.getConfiguration().smallestScreenWidthDp;
        
        if (screenWidthDp >= 720) {
            // Large tablet
            return 1.6f;
        } else if (screenWidthDp >= 600) {
            // Small tablet
            return 1.5f;
        }
        return 1.0f; // Phone
    }

    // Convert dp to px with tablet awareness
    private int dpToPx(int dp) {
        // Example: density 2.0 on a 600 dp screen gives 2.0 * 1.5 = 3.0, so 14 dp becomes 42 px.
        float baseScaleFactor = displayMetrics.density;
        float tabletFactor = getTabletScaleFactor();
        
        float finalScaleFactor = baseScaleFactor * tabletFactor;
        
        // Math.round gives the nearest whole pixel; for example, 5 dp at a scale of 1.5 is 7.5,
        // which rounds to 8.
        return Math.round(dp * finalScaleFactor);
    }

    private Bitmap createTransparentBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Clearing every pixel to transparent means only the drawn text and icon show over the
        // widget's themed background.
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }
}
