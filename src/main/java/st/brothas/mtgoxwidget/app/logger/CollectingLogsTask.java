/*
 * Packs the app's log file into a zip archive on a background thread while a cancellable progress
 * dialog is shown. On success it opens a bug-report email for the archive path; on failure it
 * shows a toast. Cancelling through the back key or the dialog button cancels the task and sets a
 * flag, so a finished result is ignored.
 */
package st.brothas.mtgoxwidget.app.logger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.Utils;

public class CollectingLogsTask extends AsyncTask<ArrayList<String>, Void, String> {

    private Context context;
    private ProgressDialog logDialog;
    /**
     * This flag is set by both cancel paths and checked first in onPostExecute.
     */
    private boolean cancel = false;

    public CollectingLogsTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        logDialog = new ProgressDialog(context);
        logDialog.setMessage(context.getString(R.string.collect_log_progress_msg));
        logDialog.setCancelable(true);
        logDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The dialog is already closing here, so the reference is cleared to keep
                // onPostExecute from dismissing it again.
                cancel(true);
                logDialog = null;
                cancel = true;
            }
        });
        logDialog.setButton(ProgressDialog.BUTTON_POSITIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel(true);
                // A button press does not dismiss the dialog on its own, so it is dismissed
                // explicitly.
                logDialog.dismiss();
                cancel = true;
            }
        });
        logDialog.show();
    }

    @Override
    protected String doInBackground(ArrayList<String>[] params) {
        Logger logger = Logger.getInstance();
        BufferedInputStream inputStream = null;
        ZipOutputStream zipOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(context.getExternalFilesDir(null),
                    "Bitcoin_widget_" + new Random().nextInt(1000) + ".zip");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            fileOutputStream = new FileOutputStream(file);
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            byte data[] = new byte[1024];
            int count;

            if (logger != null) {
                String filePath = logger.getLogFileName();
                File logFile = new File(filePath);
                // A failure reading the log is only printed; the archive is still returned,
                // possibly without an entry.
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(logFile));
                    zipOutputStream.putNextEntry(new ZipEntry(logFile.getName()));
                    while ((count = inputStream.read(data)) != -1) {
                        zipOutputStream.write(data, 0 , count);
                    }

                    zipOutputStream.flush();
                    zipOutputStream.closeEntry();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The finally block runs before this path reaches onPostExecute, so the zip stream is
            // closed and the archive finalized first.
            return file.getAbsolutePath();
        } catch (IOException e) {
            logger.error(CollectingLogsTask.class, "CollectLogTask.doInBackground failed error", e);
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
            try {
                // The zip stream is closed before the file stream, so its buffered data and
                // trailing zip structures reach the file.
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog can be null after a back-key cancel or already dismissed after a button
        // cancel.
        if (logDialog != null && logDialog.isShowing()) {
            logDialog.dismiss();
        }
        if (cancel) {
            return;
        }
        if (result != null) {
            Utils.showBugReportEmail(context, result);
        } else {
            Toast.makeText(context, R.string.collect_log_error_msg, Toast.LENGTH_SHORT).show();
        }

    }
}
