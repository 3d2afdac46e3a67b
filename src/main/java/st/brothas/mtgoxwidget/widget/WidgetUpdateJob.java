/*
 * Schedules, runs and cancels per-widget refresh jobs, with the widget id as the job id.
 * setupNextUpdateJob books a job with only a minimum delay unless one with that id is already
 * pending. When the job runs, onStartJob turns its extras into an ACTION_APPWIDGET_UPDATE
 * broadcast fired by an alarm. cancelUpdateJob removes both the job and that alarm for one widget.
 */
package st.brothas.mtgoxwidget.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;
import st.brothas.mtgoxwidget.app.logger.Logger;

/**
 * When a job runs, it sets an alarm that broadcasts a refresh of the widget. The broadcast uses the
 * widget id from the job extras.
 */
public class WidgetUpdateJob extends JobService {


    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.getInstance().info(this.getClass(), "onStartJob");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // getInt gives 0 and getString gives null when the extras lack these keys.
        intent.putExtra(Constants.WIDGET_ID, params.getExtras().getInt(Constants.WIDGET_ID));
        intent.putExtra(Constants.WIDGET_TYPE, params.getExtras().getString(Constants.WIDGET_TYPE));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                params.getExtras().getInt(Constants.WIDGET_ID), intent, Utils.getPendingIntentFlags());
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // Fires once, at once, using the request code equal to the widget id; the update it brings
        // schedules the next job.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
        // Returning false tells the system the job's work is done.
        return false;
    }

    public static void setupNextUpdateJob(Context context, PersistableBundle extras, int jobId, long minimumLatency) {
        Logger.getInstance().info("WidgetUpdateJob", "setupNextUpdateJob");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // A pending job with the same id means the widget already has a refresh booked. That
        // booking, and its delay, are kept rather than replaced.
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo  : allPendingJobs) {
            if (jobInfo.getId() == jobId) return;
        }
        ComponentName serviceName = new ComponentName(context.getPackageName(),
                WidgetUpdateJob.class.getName());
        // With more than 95 pending jobs the new job is not booked. The toast tells the user, and
        // the widget gets no next refresh from this call.
        if(jobScheduler.getAllPendingJobs().size()>95){
            Logger.getInstance().info("WidgetUpdateJob", "Count jobScheduler: " + jobScheduler.getAllPendingJobs().size());
            Toast.makeText(context, R.string.widget_update_job_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a minimum delay is set, so the job may run any time after it, when the system
        // chooses, and it does not repeat.
        JobInfo jobInfo = new JobInfo.Builder(jobId, serviceName)
                .setExtras(extras)
                .setMinimumLatency(minimumLatency)
                .build();
        jobScheduler.schedule(jobInfo);
        SimpleDateFormat sdfFull = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Logger.getInstance().info("WidgetUpdateJob", "next update widget (jobScheduler) id:" + jobId +
                " minimum in " + sdfFull.format(System.currentTimeMillis() + minimumLatency));
    }

    public static void cancelUpdateJob(Context context, int jobId) {
        Logger.getInstance().info("WidgetUpdateJob", "cancelUpdateJob");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(jobId);
        // The job's alarm goes too; its request code is the widget id, which is the job id.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // PendingIntent matching ignores extras, so this plain intent with the same action and
        // request code finds the one the job built.
        alarmManager.cancel(PendingIntent.getBroadcast(context, jobId, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), Utils.getPendingIntentFlags()));
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.getInstance().info(this.getClass(), "onStopJob");
        // Returning true asks the scheduler to reschedule the job if it is stopped while still
        // running.
        return true;
    }
}
