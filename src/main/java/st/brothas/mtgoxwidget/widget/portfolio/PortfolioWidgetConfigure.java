/*
 * Builds and sizes the RemoteViews content for portfolio widgets and the PendingIntent that opens
 * the portfolio screen. setText shrinks a value's font until its measured width fits a pixel limit
 * derived from the container height. setOptimalTextSize, getTextToMeasure and pxFromDp work
 * together on that measurement. The Context given to the constructor supplies resources, display
 * density and the package name for every method.
 */
package st.brothas.mtgoxwidget.widget.portfolio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.RemoteViews;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.activity.PortfolioActivity;

public class PortfolioWidgetConfigure {

    private Context context;

    public PortfolioWidgetConfigure(Context context)
    {
        this.context = context;
    }

    public RemoteViews middleNotData(RemoteViews views) {
        // The passed-in views are ignored: a fresh RemoteViews is inflated from middle_not_data,
        // so callers must use the returned object.
        views = new RemoteViews(this.context.getPackageName(), R.layout.middle_not_data);
        views.setTextColor(R.id.appwidget_info, Color.WHITE);
        return views;
    }

    public void setText(RemoteViews views, int id, String text, int height) {
        views.setTextViewText(id, text);
        float initTextSize = context.getResources().getDimension(R.dimen.widget_portfolio_value);
        // Worked example: height 100 gives 42.0, cast to 42 and then used as the dp limit; at
        // density 2.0 that is 84 px.
        double maxHeight = 0.42 * height; //ratio height of text and middle container height
        setOptimalTextSize(text, views, id, initTextSize, (int)maxHeight);
    }

    public final void setOptimalTextSize(String text, RemoteViews views, int id, float initTextSize, float maxWidthDp){
        TextPaint textPaint = new TextPaint();

        //convert widthDp to px
        float widthPx = pxFromDp(context, maxWidthDp);

        //set initial value
        float textSize = initTextSize;

        text = getTextToMeasure(text);
        // A zero limit leaves the text at whatever size the layout already gives it.
        if (widthPx == 0) {
            return;
        }
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);

        //decrement textSize
        while (textWidth > widthPx && textSize > 8){

            if (textSize > 10) {
                textSize --;
            } else {
                textSize -= 0.5;
            }
            textPaint.setTextSize(textSize);
            textWidth = textPaint.measureText(text);
        }

        // The size is in pixels, matching the pixel size measured by TextPaint.
        views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * For $900.00 and $9000.00 must be the same text size
     */
    private String getTextToMeasure(String text) {
        // Texts of up to 8 characters, such as "$900.00" and "$9000.00", all measure as the same
        // template; longer ones are measured as they are.
        if (text.length() > 8) {
            return text;
        } else {
            return "$00000,00";
        }
    }

    private static float pxFromDp(Context context, float dp){
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public PendingIntent getOpenPortfolioIntent(WidgetType widgetType, int appWidgetId) {
        // The component comes from an Intent aimed at PortfolioActivity, wrapped by Utils as a
        // restart-task intent.
        final Intent pIntent = Utils.makeRestartActivityTask(new Intent(context, PortfolioActivity.class).getComponent());
        pIntent.putExtra("widget_id", appWidgetId);
        pIntent.putExtra("widget_type", widgetType.name());
        // Using the widget id as request code keeps one PendingIntent per widget, since Android
        // matches PendingIntents by request code and intent but not by extras.
        return PendingIntent.getActivity(context, appWidgetId, pIntent, Utils.getPendingIntentFlags());
    }
}
