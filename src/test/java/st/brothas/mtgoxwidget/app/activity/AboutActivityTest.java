/*
 * Follows the bug-report button from a logged line to the mail it starts. The mail is wrapped in
 * another intent and carries a FileProvider URI. That URI leads to a zip in the external files
 * folder, whose first entry is the log holding the logged line.
 */
package st.brothas.mtgoxwidget.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import st.brothas.mtgoxwidget.R;
import st.brothas.mtgoxwidget.TestHost;
import st.brothas.mtgoxwidget.app.logger.Logger;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void bugReportMailCarriesZippedLog() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The line is logged after the screen has started and before the click, so finding it
        // proves the zip is built from the log as it stands at the click.
        Logger.getInstance().info(AboutActivityTest.class, "line for the bug report");
        activity.findViewById(R.id.send_bug_report_btn).performClick();
        // waitUntil keeps the main looper turning until the activity has started something, since
        // the mail may not be started by the click itself.
        TestHost.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The started intent is a wrapper: the real ACTION_SEND mail sits in its EXTRA_INTENT, as
        // with a chooser.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("st.brothas.mtgoxwidget.fileprovider", zip.getAuthority());
        // The provider's "logs" path (res/xml/file_paths.xml) is the app's external files folder.
        assertEquals("logs", zip.getPathSegments().get(0));
        // The last path segment is the zip's file name, looked up in the external files folder
        // that the logs path stands for.
        File file = new File(activity.getExternalFilesDir(null), zip.getLastPathSegment());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry = in.getNextEntry();
            assertNotNull(entry);
            assertEquals("Bitcoin_app.log", entry.getName());
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            in.transferTo(log);
            assertTrue(log.toString("UTF-8").contains("line for the bug report"));
        }
    }
}
