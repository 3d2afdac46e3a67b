/*
 * Runs one widget refresh as a WorkManager job: it reads the widget type and id from the input
 * data, logs them and hands them to WidgetUtils.updateWidgetByTypeAndId.
 */
package st.brothas.mtgoxwidget.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.WidgetType;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class UpdateWidgetWorker extends Worker
{
    public UpdateWidgetWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        // The type name must be present and must match a WidgetType constant; otherwise valueOf
        // throws and the job fails.
        WidgetType widgetType = WidgetType.valueOf(getInputData().getString(Constants.WIDGET_TYPE));
        int widgetID = getInputData().getInt(Constants.WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Logger.getInstance().info(getClass(), "start updating widget. Type = " + widgetType.name() + " id = " + widgetID);

        WidgetUtils.updateWidgetByTypeAndId(getApplicationContext(), widgetType, widgetID);

        // Success is returned once the update call returns; there is no retry path.
        return Result.success();
    }
}
