/*
 * Draws a single-coin portfolio widget as one bitmap. generateWidget sizes the canvas in dp and
 * then paints in a fixed order, each step over the last: a rounded translucent backdrop, a lighter
 * left panel with three icons, a separator on the panel edge, and three text rows to the right.
 * The icon column and the text column use the same row centres, taken from the height split into
 * thirds, so each icon lines up with its text line. Every size goes through dpToPx, so the layout
 * scales with screen density.
 */
package st.brothas.mtgoxwidget.widget.portfolio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import st.brothas.mtgoxwidget.R;

public class PortfolioCoinWidgetImageGenerator {

    private Context context;
    private DisplayMetrics displayMetrics;
    private int backgroundColor;
    private int textColor;

    /**
     * Radius in dp, shared by the backdrop and the left panel so that their left corners meet.
     */
    private static final int BORDER_RADIUS = 12;
    private static final int BORDER_PADDING = 2;

    public PortfolioCoinWidgetImageGenerator(Context context) {
        this.context = context;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.backgroundColor = Color.parseColor("#1a1a1a");
        this.textColor = Color.WHITE;
    }

    /**
     * Returns a new 278 by 126 dp ARGB bitmap, which is 556 by 252 px at density 2.0. A null
     * coinIcon leaves the top icon slot empty. The backdrop must be drawn first and the separator
     * after the panel, since later calls cover earlier ones.
     */
    public Bitmap generateWidget(Bitmap coinIcon, String coinText, String dollarText,
                                String changeText, int changeColor, int arrowIconResId) {

        int widgetWidth = dpToPx(278);
        int widgetHeight = dpToPx(126);

        Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawBorderBackground(canvas, widgetWidth, widgetHeight);
        drawLeftPanel(canvas, widgetWidth, widgetHeight, coinIcon, arrowIconResId, changeColor);
        drawVerticalSeparator(canvas, widgetHeight);
        drawTextContent(canvas, widgetWidth, widgetHeight, coinText, dollarText, changeText, changeColor);

        return bitmap;
    }

    /**
     * Fills the bitmap with a rounded rectangle in partly transparent black, so the pixels outside
     * the corner curves stay fully transparent.
     */
    private void drawBorderBackground(Canvas canvas, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xBB000000);
        paint.setStyle(Paint.Style.FILL);

        float radius = dpToPx(BORDER_RADIUS);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private void drawLeftPanel(Canvas canvas, int width, int height,
                              Bitmap coinIcon, int arrowIconResId, int changeColor) {
        int panelWidth = dpToPx(50);
        float radius = dpToPx(BORDER_RADIUS);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.parseColor("#2a2a2a"));

        // The quadTo curves use the outer corner as their control point, bending the panel's left
        // edge with the backdrop's radius while the right edge stays straight against the
        // separator.
        Path leftPanelPath = new Path();
        leftPanelPath.moveTo(panelWidth, 0);
        leftPanelPath.lineTo(radius, 0);
        leftPanelPath.quadTo(0, 0, 0, radius);
        leftPanelPath.lineTo(0, height - radius);
        leftPanelPath.quadTo(0, height, radius, height);
        leftPanelPath.lineTo(panelWidth, height);
        leftPanelPath.lineTo(panelWidth, 0);
        leftPanelPath.close();

        canvas.drawPath(leftPanelPath, backgroundPaint);

        int iconSize = dpToPx(20);
        // Rows sit in the middle of three equal bands. With a 252 px height, 252 / 3 = 84, so the
        // rows are at 42, 126 and 210.
        int row1Y = height / 3 / 2;
        int row2Y = height / 3 + row1Y;
        int row3Y = height / 3 * 2 + row1Y;

        int centerX = panelWidth / 2;
        drawCoinIcon(canvas, coinIcon, centerX, row1Y, iconSize);
        drawIcon(canvas, R.drawable.ic_money, centerX, row2Y, iconSize);
        drawIcon(canvas, arrowIconResId, centerX, row3Y, iconSize);
    }

    /**
     * Centres a size-by-size square on the point. For size 40 and centre (50, 42) the bounds are
     * 30,22 to 70,62. Nothing is drawn when no drawable is returned.
     */
    private void drawIcon(Canvas canvas, int drawableResId, int centerX, int centerY, int size) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable != null) {
            int left = centerX - size / 2;
            int top = centerY - size / 2;
            drawable.setBounds(left, top, left + size, top + size);
            drawable.draw(canvas);
        }
    }

    private void drawCoinIcon(Canvas canvas, Bitmap coinIcon, int centerX, int centerY, int size) {
        if (coinIcon != null) {
            int left = centerX - size / 2;
            int top = centerY - size / 2;
            RectF destRect = new RectF(left, top, left + size, top + size);
            canvas.drawBitmap(coinIcon, null, destRect, null);
        }
    }

    /**
     * The x position must match panelWidth in drawLeftPanel (50 dp). The stroke width is 2 px and
     * is not scaled by density.
     */
    private void drawVerticalSeparator(Canvas canvas, int height) {
        int separatorX = dpToPx(50);
        Paint separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor("#3a3a3a"));
        separatorPaint.setStrokeWidth(2);
        canvas.drawLine(separatorX, 0, separatorX, height, separatorPaint);
    }

    private void drawTextContent(Canvas canvas, int width, int height,
                               String line1, String line2, String line3, int changeColor) {
        int leftPanelWidth = dpToPx(50);
        // At density 2.0 the text starts at 124 px, leaving 556 - 124 - 16 = 416 px of width.
        int textStartX = leftPanelWidth + dpToPx(12);
        int maxTextWidth = width - textStartX - dpToPx(8);

        int row1Y = height / 3 / 2;
        int row2Y = height / 3 + row1Y;
        int row3Y = height / 3 * 2 + row1Y;

        drawText(canvas, line1, textStartX, row1Y + dpToPx(4), dpToPx(22), textColor, maxTextWidth);
        drawText(canvas, line2, textStartX, row2Y + dpToPx(4), dpToPx(22), textColor, maxTextWidth);
        drawText(canvas, line3, textStartX, row3Y + dpToPx(4), dpToPx(22), changeColor, maxTextWidth);
    }

    /**
     * Text size shrinks only when the text is wider than maxWidth, aiming at 95% of the limit.
     * Text measuring 520 px against 416 px gives 416 * 0.95 / 520 = 0.76, so 44 px becomes 33.44
     * px. The baseline ends 6 dp below the row centre.
     */
    private void drawText(Canvas canvas, String text, int x, int y, int textSizePx, int color, int maxWidth) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTextSize(textSizePx);
        textPaint.setTypeface(Typeface.DEFAULT);

        float textWidth = textPaint.measureText(text);
        if (textWidth > maxWidth) {
            float scaleFactor = maxWidth * 0.95f / textWidth;
            textPaint.setTextSize(textSizePx * scaleFactor);
        }

        canvas.drawText(text, x, y + dpToPx(2), textPaint);
    }

    /**
     * Rounds to the nearest pixel, so 50 dp at density 1.5 gives 75 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * displayMetrics.density);
    }
}
