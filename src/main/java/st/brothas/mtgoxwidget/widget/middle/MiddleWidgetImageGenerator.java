package st.brothas.mtgoxwidget.widget.middle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Renders the three strips of the 2x1 widget as bitmaps, so text size and layout are computed in
 * pixels here rather than by the widget layout.
 */
public class MiddleWidgetImageGenerator {
    private static final String TAG = "MiddleWidgetImageGen";

    // Helper method to create a transparent bitmap
    private Bitmap createTransparentBitmap(int width, int height) {
        // ARGB_8888 keeps an alpha channel, so the widget background shows through the areas left
        // undrawn.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    private DisplayMetrics displayMetrics;
    private Context context;

    public MiddleWidgetImageGenerator(Context context) {
        this.context = context;

        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Returns the scale factor for tablets and other large screens.
     */
    private float getTabletScaleFactor() {
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

        // Thresholds are in dp of the smallest screen side, so the result does not change on
        // rotation.
        if (smallestWidthDp >= 720) {
            return 2.2f;    // Large tablets
        } else if (smallestWidthDp >= 600) {
            return 2.0f;    // 7-inch tablets
        }
        return 1.0f;        // Phones
    }

    /**
     * Converts density-independent pixels (dp) to physical pixels.
     *
     * @param dp the value in density-independent pixels
     * @return the value in physical pixels
     */
    private int dpToPx(int dp) {
        // Both density and the tablet factor scale the size, for example 18 dp at density 2.0 on a
        // 600 dp tablet gives 18 * 2.0 * 2.0 = 72 px.
        return Math.round(dp * displayMetrics.density * getTabletScaleFactor());
    }

    /**
     * Generates a high/low bitmap for the middle widget with appropriate styling
     */
    public Bitmap generateHighLowImage(String lowText, String highText, int textColor, int width, int height) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);

        int sideMargin = dpToPx(5);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        int textSizePx = dpToPx(18);
        textPaint.setTextSize(textSizePx);
        float lowTextWidth = textPaint.measureText(lowText);
        // The baseline sits below the vertical centre so the glyphs, which are drawn upward from
        // the baseline, look centred in the strip.
        int yPosition = (height / 2) + dpToPx(6);
        canvas.drawText(lowText, sideMargin, yPosition, textPaint);
        float highTextWidth = textPaint.measureText(highText);
        // Right-aligned by measured width. If the two texts are wider than the bitmap together,
        // they overlap, because nothing here shrinks them.
        canvas.drawText(highText,
                width - highTextWidth - sideMargin,
                yPosition,
                textPaint);

        return bitmap;
    }

    /**
     * Generates a last price bitmap for the middle widget
     */
    public Bitmap generateLastPriceImage(String lastText, Bitmap coinSymbol, int textColor, int width, int height) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);

        int symbolSizePx = dpToPx(30);
        int textSizePx = dpToPx(32);
        int iconGapPx = dpToPx(5);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSizePx);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        float textWidth = textPaint.measureText(lastText);
        // The symbol and its gap count toward the width only when a symbol is given, so a null
        // symbol centres the text alone.
        float totalContentWidth = textWidth + (coinSymbol != null ? (iconGapPx + symbolSizePx) : 0);
        float maxWidth = width * 0.95f;
        // Content is shrunk to fit 95% of the width. For example, content of 400 px in a 300 px
        // bitmap gives ratio 285 / 400 = 0.7125 for text, symbol and gap.
        if (totalContentWidth > maxWidth) {
            float ratio = maxWidth / totalContentWidth;
            textPaint.setTextSize(textSizePx * ratio);
            // The text is measured again after resizing rather than scaled by the ratio, because
            // measured width is not exactly proportional to text size.
            textWidth = textPaint.measureText(lastText);
            if (coinSymbol != null) {
                // The int casts round down, so the total can end slightly under the limit but
                // never above it.
                symbolSizePx = (int)(symbolSizePx * ratio);
                iconGapPx = (int)(iconGapPx * ratio);
            }

            // The width is recomputed from the shrunken parts so the centring below uses the real
            // drawn width.
            totalContentWidth = textWidth + (coinSymbol != null ? (iconGapPx + symbolSizePx) : 0);
        }

        float startX = (width - totalContentWidth) / 2;
        int centerY = height / 2;

        if (coinSymbol != null) {
            int symbolY = centerY - (symbolSizePx / 2);
            // createScaledBitmap needs a size of at least 1, so a very narrow bitmap that shrinks
            // the symbol to 0 px makes this call fail.
            Bitmap scaledSymbol = Bitmap.createScaledBitmap(coinSymbol, symbolSizePx, symbolSizePx, true);
            canvas.drawBitmap(scaledSymbol, startX, symbolY, null);
            startX += symbolSizePx + iconGapPx;
        }

        // Offsetting the baseline by a third of the text size roughly centres bold digits
        // vertically; this is an approximation and does not use the font metrics.
        float textYPosition = centerY + textPaint.getTextSize() / 3;
        canvas.drawText(lastText, startX, textYPosition, textPaint);

        return bitmap;
    }

    /**
     * Generates an exchange/time bitmap for the middle widget
     */
    public Bitmap generateExchangeImage(String exchange, String updateTime, int textColor, int width, int height, boolean showUpdateTime) {
        Bitmap bitmap = createTransparentBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);

        // Define text size and color
        int textSizePx = dpToPx(20);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSizePx);

        // Calculate vertical position
        float baseLineY = (height / 2) + dpToPx(7);

        // Draw exchange text on left side, adjust size if needed
        float exchangeTextWidth = textPaint.measureText(exchange);
        // Each side gets 45% of the width, which leaves about 10% between the exchange name and
        // the time so they do not touch.
        float maxWidthPerSide = width * 0.45f; // Max width per side (exchange and time)

        if (exchangeTextWidth > maxWidthPerSide) {
            float ratio = maxWidthPerSide / exchangeTextWidth;
            textPaint.setTextSize(textSizePx * ratio);
            exchangeTextWidth = textPaint.measureText(exchange);
        }

        canvas.drawText(exchange, dpToPx(5), baseLineY, textPaint);

        // Draw update time on right side if enabled, adjust size if needed
        if (showUpdateTime && updateTime != null) {
            // Resets the size the exchange-name shrink may have left, so the time is sized on its
            // own.
            textPaint.setTextSize(textSizePx); // Reset to default size for time
            float timeTextWidth = textPaint.measureText(updateTime);

            if (timeTextWidth > maxWidthPerSide) {
                float ratio = maxWidthPerSide / timeTextWidth;
                textPaint.setTextSize(textSizePx * ratio);
                timeTextWidth = textPaint.measureText(updateTime);
            }

            canvas.drawText(updateTime,
                    width - timeTextWidth - dpToPx(5),
                    baseLineY,
                    textPaint);
        }

        return bitmap;
    }

    /**
     * Generates an empty/transparent bitmap for the middle widget
     */
    public Bitmap generateEmptyImage(int width, int height) {
        return createTransparentBitmap(width, height);
    }
}
