package st.brothas.mtgoxwidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.DriveServer;
import stubserver.ReplacementServer;

/**
 * The host's part in tests and in ProgramStart: the replacement server the app is pointed at,
 * waiting for the app's background work, and screenshots.
 */
public final class TestHost {

    private static final Duration STEP = Duration.ofMillis(20);

    private static ReplacementServer server;
    private static DriveServer drive;

    private TestHost() {
    }

    /** Starts the replacement server once and points the app's HTTP traffic at it. */
    public static ReplacementServer server() {
        if (server == null) {
            server = ReplacementServer.start(0);
        }
        server.pointAppAt();
        return server;
    }

    /** Starts the Drive replacement once, with an empty folder, and points the app's HTTPS traffic at it. */
    public static DriveServer drive() {
        if (drive == null) {
            try {
                drive = DriveServer.start(0, Files.createTempDirectory("drive"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        drive.pointAppAt();
        return drive;
    }

    /**
     * Creates the content providers the manifest declares, as Android does when the app's process
     * starts (Robolectric creates one only when it is first asked for): androidx.startup's
     * InitializationProvider initialises WorkManager, which the widgets schedule their updates with.
     */
    public static void createProviders() throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /**
     * Runs the main looper while background threads work, its clock moving along as time passes for
     * a user, until done holds or 20 s pass.
     */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            sleep(20);
        }
    }

    /** Runs the main looper for the given time, letting background work come back. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the view into target/screenshots/name.png and returns the file. */
    public static File screenshot(View view, String name) throws IOException {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
