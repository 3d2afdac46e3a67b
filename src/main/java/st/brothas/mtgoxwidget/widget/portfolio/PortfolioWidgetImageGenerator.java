/*
 * Draws the whole-portfolio widget as one bitmap, using the same geometry as the single-coin
 * generator. The only layout difference is the top icon, which is always the ic_total drawable.
 * generateWidget paints the rounded backdrop, the left icon panel, the separator and then three
 * text rows. The icons and the text lines share row centres taken from thirds of the height, and
 * all sizes are converted from dp.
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

public class PortfolioWidgetImageGenerator {

    private Context context;
    private DisplayMetrics displayMetrics;
    private int backgroundColor;
    private int textColor;

    private static final int BORDER_RADIUS = 12;
    private static final int BORDER_PADDING = 2;

    public PortfolioWidgetImageGenerator(Context context) {
        this.context = context;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.backgroundColor = Color.parseColor("#1a1a1a");
        this.textColor = Color.WHITE;
    }

    /**
     * Returns a new 278 by 126 dp bitmap. arrowIcon is a drawable resource id for the bottom icon.
     * The draw calls must keep their order because each one paints over the previous.
     */
    public Bitmap generateWidget(String totalText, String moneyText, String changeText,
                                int changeColor, int arrowIcon) {

        int widgetWidth = dpToPx(278);
        int widgetHeight = dpToPx(126);

        Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawBorderBackground(canvas, widgetWidth, widgetHeight);
        drawLeftPanel(canvas, widgetWidth, widgetHeight, arrowIcon, changeColor);
        drawVerticalSeparator(canvas, widgetHeight);
        drawTextContent(canvas, widgetWidth, widgetHeight, totalText, moneyText, changeText, changeColor);

        return bitmap;
    }

    private void drawBorderBackground(Canvas canvas, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Partly transparent black; the corners outside the rounded rect stay transparent.
        paint.setColor(0xBB000000);
        paint.setStyle(Paint.Style.FILL);

        float radius = dpToPx(BORDER_RADIUS);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private void drawLeftPanel(Canvas canvas, int width, int height, int arrowIcon, int changeColor) {
        int panelWidth = dpToPx(50);
        float radius = dpToPx(BORDER_RADIUS);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.parseColor("#2a2a2a"));

        // The left edge follows the backdrop's rounded corners, so the panel does not spill past
        // them. The right edge is square so it meets the separator line.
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
        // Rows are band centres. At a height of 252 px these are 42, 126 and 210.
        int row1Y = height / 3 / 2;
        int row2Y = height / 3 + row1Y;
        int row3Y = height / 3 * 2 + row1Y;

        int centerX = panelWidth / 2;
        drawIcon(canvas, R.drawable.ic_total, centerX, row1Y, iconSize);
        drawIcon(canvas, R.drawable.ic_money, centerX, row2Y, iconSize);
        drawIcon(canvas, arrowIcon, centerX, row3Y, iconSize);
    }

    /**
     * Returns without drawing if the resource gives no drawable. Otherwise it places a
     * size-by-size square around the centre point.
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

    private void drawVerticalSeparator(Canvas canvas, int height) {
        // Must stay equal to the 50 dp panel width used in drawLeftPanel and drawTextContent.
        int separatorX = dpToPx(50);
        Paint separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor("#3a3a3a"));
        separatorPaint.setStrokeWidth(2);
        canvas.drawLine(separatorX, 0, separatorX, height, separatorPaint);
    }

    private void drawTextContent(Canvas canvas, int width, int height,
                               String line1, String line2, String line3, int changeColor) {
        int leftPanelWidth = dpToPx(50);
        int textStartX = leftPanelWidth + dpToPx(12);
        int maxTextWidth = width - textStartX - dpToPx(8);

        int row1Y = height / 3 / 2;
        int row2Y = height / 3 + row1Y;
        int row3Y = height / 3 * 2 + row1Y;

        // The first two lines use the fixed white textColor. The change line uses the colour
        // chosen by the caller.
        drawText(canvas, line1, textStartX, row1Y + dpToPx(4), dpToPx(22), textColor, maxTextWidth);
        drawText(canvas, line2, textStartX, row2Y + dpToPx(4), dpToPx(22), textColor, maxTextWidth);
        drawText(canvas, line3, textStartX, row3Y + dpToPx(4), dpToPx(22), changeColor, maxTextWidth);
    }

    private void drawText(Canvas canvas, String text, int x, int y, int textSizePx, int color, int maxWidth) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTextSize(textSizePx);
        textPaint.setTypeface(Typeface.DEFAULT);

        // Only over-wide text is scaled, to 95% of maxWidth. At maxWidth 416 and a measured width
        // of 520, the factor is 0.76, which turns a 44 px font into 33.44 px.
        float textWidth = textPaint.measureText(text);
        if (textWidth > maxWidth) {
            float scaleFactor = maxWidth * 0.95f / textWidth;
            textPaint.setTextSize(textSizePx * scaleFactor);
        }

        canvas.drawText(text, x, y + dpToPx(2), textPaint);
    }

    private int dpToPx(int dp) {
        return Math.round(dp * displayMetrics.density);
    }
}
