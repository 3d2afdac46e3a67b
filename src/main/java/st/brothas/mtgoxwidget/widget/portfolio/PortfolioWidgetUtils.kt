/*
 * Builds a RemoteViews from the middle_not_data layout with its info text colored white.
 */
package st.brothas.mtgoxwidget.widget.portfolio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import st.brothas.mtgoxwidget.R

object PortfolioWidgetUtils {

    fun middleNotData(context: Context): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.middle_not_data)
        // Setting the color in code overrides the text color the layout declares.
        remoteViews.setTextColor(R.id.appwidget_info, Color.WHITE)
        return remoteViews
    }
}
