/*
 * Holds an app-wide wrapper around the java.util.logging logger named by Constants.TAG. It sends
 * every record both to a log file in the app's external files directory and to logcat. On creation
 * it clears existing handlers and turns off parent handlers, so each record is written once per
 * sink. info logs at INFO and error logs at WARNING, both prefixed with the caller's class name.
 * getLogFileName exposes the file path for collection.
 */
package st.brothas.mtgoxwidget.app.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import st.brothas.mtgoxwidget.Constants;
import st.brothas.mtgoxwidget.app.BitcoinTickerApplication;

public class Logger {

    private static final String ENCODING = "UTF-8";
    /**
     * Created lazily in the synchronized getInstance.
     */
    private static Logger INSTANCE = null;
    private  Formatter formatter ;
    /**
     * FINEST is set on the logger and both handlers, so no record is dropped by level.
     */
    private static final Level LEVEL = Level.FINEST;
    private String logFile;
    private java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Constants.TAG);
    private static final String LOG_FILE_NAME = "Bitcoin_app.log";

    private Logger() {
        this.formatter =  new SimpleFormatter();
        logger.setLevel(LEVEL);
        // This requires the application instance to exist before the first getInstance call.
        File file = BitcoinTickerApplication.getInstance().getApplicationContext().getExternalFilesDir(null);
        logFile = new File(file,LOG_FILE_NAME).getAbsolutePath();

        // Without this, records would also reach the root logger's handlers and be printed twice.
        logger.setUseParentHandlers(false);
        initHandlers();

    }

    public static synchronized Logger getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Logger();
        }
        return INSTANCE;
    }

    private void initHandlers() {
        // The named java.util.logging logger is shared process-wide, so handlers left by an
        // earlier setup are removed to avoid duplicate lines.
        while (logger.getHandlers().length > 0) {
            logger.removeHandler(logger.getHandlers()[0]);
        }
        initFileHandler();
        initLogCatHandler();
    }

    private void initFileHandler() {
        if (logFile != null) {
            try {
                // One file capped at 1048576 bytes (1 MiB) and appended across launches. With a
                // count of 1, exceeding the limit starts the same file over.
                FileHandler handler = new FileHandler(logFile,
                        1048576, 1, true);
                handler.setEncoding(ENCODING);
                handler.setFormatter(formatter);
                handler.setFilter(null);
                handler.setLevel(LEVEL);
                logger.addHandler(handler);
            } catch (IOException e) {
                // If the file handler cannot be created, only logcat output remains.
                e.printStackTrace();
            }
        }
    }

    private void initLogCatHandler() {
        try {
            LogcatHandler handler = new LogcatHandler();
            // setEncoding declares UnsupportedEncodingException, a subclass of IOException, which
            // is why this catch exists.
            handler.setEncoding(ENCODING);
            handler.setFormatter(formatter);
            handler.setFilter(null);
            handler.setLevel(LEVEL);
            logger.addHandler(handler);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getLogFileName() {
       return logFile;
    }

    public void info(Class cls, String message) {
        logger.log(Level.INFO, cls.getName()+" "+message);
    }

    public void info(String tag, String message) {
        logger.log(Level.INFO, tag+": "+message);
    }

    public void infoSpec(Class cls, String message) {
        // The "!!!!!!" prefix makes these INFO lines easy to spot in the log.
        logger.log(Level.INFO, cls.getName()+" !!!!!!"+message);
    }

    /**
     * Errors are logged at WARNING, not SEVERE, so they reach logcat through Log.w. A null message
     * becomes empty so the class name alone is logged.
     */
    public void error(Class cls, String message, Throwable throwable) {
        message = message == null ? "" : message;
        logger.log(Level.WARNING, cls.getName()+" "+message,throwable);
    }

    public void error(Class cls, String message) {
        message = message == null ? "" : message;
        logger.log(Level.WARNING, cls.getName()+" "+message);
    }
}
