/*
 * Stateless helpers used across the app for number formatting, app version lookup, intents (store
 * page, support and bug-report email, activity restart), plain HTTP GET and image download,
 * chart-period bucketing and notification-channel setup. The formatting helpers share one
 * DecimalFormat whose pattern each method sets just before formatting. Network helpers block the
 * calling thread and report failure by returning null rather than throwing. Most failures are
 * logged through the app Logger and swallowed, so callers must check for null or sentinel results.
 */
package st.brothas.mtgoxwidget;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import st.brothas.mtgoxwidget.app.core.data.local.coin.LocalNotificationProvider;
import st.brothas.mtgoxwidget.app.entity.ChartPeriod;
import st.brothas.mtgoxwidget.app.entity.RoundedDouble;
import st.brothas.mtgoxwidget.app.logger.Logger;

public class Utils {

    /**
     * Shared formatter reused by every DecimalFormat-based method; it keeps the last applied
     * pattern, so each method must call applyPattern before format.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat();

    /**
     * Reads versionCode of the running package; returns -1 as a sentinel when the package lookup
     * fails.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().error(Utils.class, "PackageManager.NameNotFoundException.", e);
            return -1;
        }
    }

    /**
     * Same lookup as getAppVersion but returns versionName, or null on failure.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().error(Utils.class, "PackageManager.NameNotFoundException.", e);
            return null;
        }
    }


    /**
     * Only null and zero length count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Picks the number of decimals from magnitude so that roughly six significant digits show,
     * capped at four decimals above 0.1. The rounded flag is true when the value rounded to seven
     * decimals is below 0.000001, which includes zero and every negative value. A null argument
     * fails on unboxing.
     */
    public static RoundedDouble formatValue(Double value) {
        double absVal = Math.abs(value);
        // Traces: 0.0005 gives 6; 0.05 gives 5; 0.5 gives log10 -0.30, truncated to 0, so 6-1=5,
        // capped to 4; 123.45 gives log10 2.09, int 2, so 6-3=3; 1000000 gives 6-7=-1, clamped to
        // 0.
        int precision = (absVal < 0.001) ? 6 : absVal < 0.1 ? 5 : Math.min(4, Math.max(0, 6 - (new Double(Math.log10(absVal)).intValue() + 1)));
        // String.format uses the default locale, so the decimal separator may be a comma.
        String result = String.format("%." + precision + "f", value);
        boolean rounded;

        try {
            rounded = (Math.round(value * 10000000) / 10000000.0)<0.000001?true:false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log(Locale.getDefault().toString());
            rounded = false;
        }

        return new RoundedDouble(result, rounded);
    }

    /**
     * "%.0f" rounds half-up, so 2.5 becomes "3".
     */
    public static String formatToIntValue(double value) {
        return String.format("%.0f", value);
    }

    /**
     * Adds a plus sign to any result not starting with "-", so zero becomes "+0.0000" and 0.05
     * becomes "+0.05000".
     */
    public static String formatChangePercent(Double value) {
        String formatted = Utils.formatValue(value).getResult();
        return !formatted.startsWith("-") ? "+" + formatted : formatted;
    }

    public static String formatWidgetValue(double value) {
        // Same precision rule as formatValue, but the first two comparisons use the signed value,
        // so any negative number falls into the six-decimal branch.
        int precision = (value < 0.001) ? 6 : value < 0.1 ? 5 : Math.min(4, Math.max(0, 6 - (new Double(Math.log10(Math.abs(value))).intValue() + 1)));
        return String.format("%." + precision + "f", value);
    }

    public static void showPlayMarket(Context context) {
        String appPackageName = context.getPackageName();
        try {
            // Opens the store app by its market scheme; if no activity handles that scheme, the
            // catch retries with the web store page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Opens a chooser for a plain-text email with a fixed recipient and subject; nothing is
     * attached.
     */
    public static void showSupportEmail(Context context) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@widget-mail.example" });
        email.putExtra(Intent.EXTRA_SUBJECT, "Android Bitcoin Widget feedback");

        context.startActivity(Intent.createChooser(email, "Email:"));
    }

    public static void showBugReportEmail(Context context, String attachFilePath) {
        // ANDROID_ID is included in the body to identify the device in reports.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String version = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo("st.brothas.mtgoxwidget", PackageManager.GET_META_DATA);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, no email is sent and the caller is not told.
            return;
        }

        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(attachFilePath);

            uri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.parse("file://" + attachFilePath);
        }

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@widget-mail.example" });
        email.putExtra(Intent.EXTRA_SUBJECT, "Android Bitcoin Widget bug report");
        email.putExtra(Intent.EXTRA_STREAM, uri);
        email.putExtra(Intent.EXTRA_TEXT,
                "App version: " + version + "\n" +
                "Device: " + deviceId + "\n" +
                "Permisions: " + context.getApplicationInfo().permission + "\n" +
                "SDK: " + Build.VERSION.SDK + "\n" +
                "CODENAME: " + Build.VERSION.CODENAME + "\n" +
                "RELEASE: " + Build.VERSION.RELEASE + "\n" +
                "::" + Build.DEVICE + "::" + "\n" +
                "MODEL: " + Build.MODEL + "\n" +
                "PRODUCT: " + Build.PRODUCT + "\n" +
                "BRAND: " + Build.BRAND + "\n" +
                "\n" +
                "Bug details: ");

        // Lets the chosen email app read the content URI of the attachment.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(email, "Email:"));
    }

    /**
     * Always shows two decimals: 3.1 becomes "3.10".
     */
    public static String formatTwoDigit(Double value) {
        FORMAT.applyPattern("0.00");
        return FORMAT.format(value);
    }

    /**
     * Up to five decimals with trailing zeros dropped: 3.10 becomes "3.1", 1.234567 becomes
     * "1.23457".
     */
    public static String formatFiveDigit(Double value) {
        FORMAT.applyPattern("0.#####");
        return FORMAT.format(value);
    }

    public static String formatEightDigit(Double value) {
        FORMAT.applyPattern("0.########");
        return FORMAT.format(value);
    }

    /**
     * Groups thousands and forces two decimals, e.g. 12345.6 becomes "12,345.60" with
     * default-locale separators.
     */
    public static String formatPortfolio(Double value) {
        FORMAT.applyPattern("#,##0.00");
        return FORMAT.format(value);
    }

    /**
     * Thresholds are strict: 1000000 itself goes to the plain branch and prints "1 000 000" after
     * flooring, while 2500000000 becomes "2.50B".
     */
    public static String formatAllCoins(Double value) {
        if (value > 1000000000) return formatBillion(value);
        else if (value > 1000000) return formatMillion(value);
        else return NumberFormat.getInstance().format(Math.floor(value)).replace(",", " ");
    }

    public static String formatBillion(Double value) {
        FORMAT.applyPattern("#,##0.00B");
        // Divides by one billion before formatting, so 1234000000000 prints "1,234.00B" and then
        // "1 234.00B" after the replace.
        return FORMAT.format(value / 1000000000).replace(",", " ");
    }

    public static String formatMillion(Double value) {
        FORMAT.applyPattern("#,##0.00M");
        return FORMAT.format(value / 1000000).replace(",", " ");
    }

    /**
     * Parses a string to Double but returns null instead of throwing when the text is not numeric.
     * The pattern accepts optional surrounding control characters or spaces, a sign, NaN,
     * Infinity, decimal and exponent forms, hexadecimal floats and an f/d suffix.
     */
    public static Double getDouble(String s) {
        final String Digit = "(\\p{" + "Digit}+)";
        final String HexDigit = "(\\p{" + "XDigit}+)";
        final String Exp = "[eE][+-]?" + Digit;
        final String fpRegex = ("[\\x00-\\x20]*" + // Optional leading "whitespace"
                "[+-]?" + // Optional sign character
                "(NaN|" + // "NaN" string
                "Infinity|" + // "Infinity" string

                // A Decimal Floating-Point String representing a finite positive
                // number without a leading sign has at most five basic pieces:
                // Digits . Digits ExponentPart FloatTypeSuffix
                //
                // Since this method allows integer-only strings as input
                // in addition to strings of floating-point literals, the
                // two sub-patterns below are simplifications of the grammar.

                // Digits ._opt Digits_opt ExponentPart_opt FloatTypeSuffix_opt
                "(((" + Digit + "(\\.)?(" + Digit + "?)(" + Exp + ")?)|" +

                // . Digits ExponentPart_opt FloatTypeSuffix_opt
                "(\\.(" + Digit + ")(" + Exp + ")?)|" +

                // Hexadecimal strings
                "((" +
                // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
                "(0[xX]" + HexDigit + "(\\.)?)|" +

                // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
                "(0[xX]" + HexDigit + "?(\\.)" + HexDigit + ")" +

                ")[pP][+-]?" + Digit + "))" +
                "[fFdD]?))" +
                "[\\x00-\\x20]*");// Optional trailing "whitespace"

        // Only strings that match the whole pattern reach Double.valueOf, so "1.5e3" yields 1500.0
        // and "abc" yields null.
        if (Pattern.matches(fpRegex, s)) {
            return Double.valueOf(s);
        } else {
            return null;
        }
    }

    /**
     * Performs a blocking GET and returns the body as one string, or null on a non-200 status or
     * any IOException.
     */
    public static String getResponse(String url) {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader in = null;

        try {
            HttpURLConnection con;
            con = (HttpURLConnection) new URL(url).openConnection();

            con.setRequestMethod("GET");
            // Only a read timeout of 15 seconds is set; the connect step uses the connection
            // default.
            con.setReadTimeout(15000);

            // Asks for gzip; the body is decompressed only when the server's Content-Encoding says
            // gzip.
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.connect();
            Logger.getInstance().info(Utils.class, "getResponse code = " + con.getResponseCode());

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (con.getContentEncoding() != null && con.getContentEncoding().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(con.getInputStream());
                } else {
                    is = con.getInputStream();
                }

                isr = new InputStreamReader(is);
                in = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line terminators, so a multi-line body comes back joined without
                // newlines.
                while ((line = in.readLine()) != null) {
                    sb.append(line);

                }
                return sb.toString();
            } else {
                return null;
            }
        } catch (IOException e) {
            Logger.getInstance().error(Utils.class, "getResponse load error url=" + url, e);
            return null;
        } finally {
            // Closes the reader chain outermost first, each in its own try so one failing close
            // does not skip the others.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                // do nothing
            }
            try {
                if (isr != null) isr.close();
            } catch (IOException e) {
                // do nothing
            }
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Adds the calendar field that matches the period to the set, so the set's size counts
     * distinct buckets: days of week for WEEK, days of month for MONTH, months for THREE_MONTH and
     * YEAR; other periods add nothing.
     */
    public static void processTime(long time, Set<Integer> counter, ChartPeriod period) {
        Calendar date = Calendar.getInstance();
        // The timestamp is in seconds and is converted to milliseconds; fields use the default
        // time zone.
        date.setTimeInMillis(time * 1000L);

        if (ChartPeriod.WEEK.equals(period)) {
            counter.add(date.get(Calendar.DAY_OF_WEEK));
        } else if (ChartPeriod.MONTH.equals(period)) {
            counter.add(date.get(Calendar.DATE));
        } else if (ChartPeriod.THREE_MONTH.equals(period) ||
                ChartPeriod.YEAR.equals(period)) {
            // Calendar.MONTH is zero-based, January being 0.
            counter.add(date.get(Calendar.MONTH));
        }
    }

    /**
     * Maps the display width in pixels to a size code: below 800 gives "l", 800 to 1023 gives "m",
     * 1024 and above gives "h"; a 1080-pixel width gives "h".
     */
    public static String getCandleStickParam(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if (width < 800) return "l";
        if (width < 1024) return "m";
        return "h";
    }

    /**
     * Runs exactly one outcome: successRunnable when Play services are available, errorRunnable
     * for an unrecoverable error, or a resolution dialog for a recoverable one.
     */
    public static void checkPlayServices(Activity context, final Runnable errorRunnable, Runnable successRunnable) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The request code lets the activity receive the resolution result; errorRunnable
                // runs only if the user cancels the dialog, and neither runnable runs otherwise.
                Dialog dialog = GooglePlayServicesUtil
                        .getErrorDialog(resultCode, context, Constants.PLAY_SERVICES_RESOLUTION_REQUEST,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        errorRunnable.run();
                                    }
                                });
                dialog.show();
            } else {
                errorRunnable.run();
            }
        } else {
            successRunnable.run();
        }
    }

    /**
     * Builds the path on external storage only; the directory is not created here.
     */
    public static File getAppDir() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.APP_DIR);
    }

    public static Drawable getDrawableFromUrl(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.connect();

            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode, so the drawable may wrap a null
            // bitmap.
            Bitmap theBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return new BitmapDrawable(theBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns null on an IOException or when the stream is not a decodable image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveImageToFile(Bitmap bitmap, String path) {
        OutputStream fOut = null;
        File file = new File(path);
        try {
            fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect; failures are only logged
            // and the caller gets no result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.close();
        } catch (Exception e) {
            Logger.getInstance().error(Utils.class, "saveImageToFile", e);
        }
    }

    public static double roundDouble(double value, int decimals) {

        if(decimals<0)
            throw new IllegalArgumentException();

        // BigDecimal.valueOf takes the double's shortest decimal form, so 2.675 rounds to 2.68 at
        // two decimals.
        BigDecimal bd = BigDecimal.valueOf(value);
        // HALF_UP rounds ties away from zero, so -1.235 at two decimals becomes -1.24.
        bd = bd.setScale(decimals, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static Intent makeRestartActivityTask(ComponentName componentName){
        Intent mStartActivity = Intent.makeMainActivity(componentName);
        // CLEAR_TASK only works together with NEW_TASK; it clears the existing task so the main
        // activity starts as the new root.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        return mStartActivity;
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
     */
    public static int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    public static void checkOrCreateDefaultNotificationChanel(Context context, LocalNotificationProvider localNotificationProvider) {
        // Notification channels exist only from API 26; on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks the provider to create its default channel when it reports none.
            if (!localNotificationProvider.haveNotificationChannels()) {
                localNotificationProvider.createDefaultNotificationChannel();
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channel "1" is created only when missing; vibration and lights are set before
            // registration because a channel's settings cannot be changed by the app once it
            // exists.
            if (manager != null && manager.getNotificationChannel("1") == null) {
                Logger.getInstance().info(Utils.class, "no default notification. Creating ...");
                NotificationChannel channel = NotificationChannelFactory.create(
                        "1",
                        "Default notification",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(false);
                channel.enableLights(false);
                manager.createNotificationChannel(channel);
            }
        }
    }
}
