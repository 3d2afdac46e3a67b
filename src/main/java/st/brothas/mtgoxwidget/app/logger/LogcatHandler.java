/*
 * A java.util.logging Handler that forwards records to Android's Log. It maps INFO to i, WARNING
 * to w, SEVERE to e, FINE, FINER and FINEST to d, and CONFIG to v. Any other level is dropped. The
 * logger name becomes the tag, and the raw record message is passed without the handler's
 * formatter.
 */
package st.brothas.mtgoxwidget.app.logger;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogcatHandler extends Handler {
    @Override
    public void publish(LogRecord record) {
        // isLoggable applies this handler's level and filter before any mapping.
        if (isLoggable(record)) {
            Level level = record.getLevel();
            // Each branch passes the throwable only when one is attached, using the matching Log
            // overload.
            if (Level.INFO.equals(level)) {
                Throwable throwable = record.getThrown();
                if (throwable == null) {
                    Log.i(record.getLoggerName(), record.getMessage());
                } else {
                    Log.i(record.getLoggerName(), record.getMessage(), throwable);
                }
            } else if (Level.WARNING.equals(level)) {
                Throwable throwable = record.getThrown();
                if (throwable == null) {
                    Log.w(record.getLoggerName(), record.getMessage());
                } else {
                    Log.w(record.getLoggerName(), record.getMessage(), throwable);
                }
            } else if (Level.SEVERE.equals(level)) {
                Throwable throwable = record.getThrown();
                if (throwable == null) {
                    Log.e(record.getLoggerName(), record.getMessage());
                } else {
                    Log.e(record.getLoggerName(), record.getMessage(), throwable);
                }

            } else if (Level.FINE.equals(level)) {
                Throwable throwable = record.getThrown();
                if (throwable == null) {
                    Log.d(record.getLoggerName(), record.getMessage());
                } else {
                    Log.d(record.getLoggerName(), record.getMessage(), throwable);
                }
            } else if (Level.FINER.equals(level)) {
                Throwable throwable = record.getThrown();
                if (throwable == null) {
                    Log.d(record.getLoggerName(), record.getMessage());
                } else {
                    Log.d(record.getLoggerName(), record.getMessage(), throwable);
                }
            } else if (Level.FINEST.equals(level)) {
                Throwable throwable = record.getThrown();
                if (throwable == null) {
                    Log.d(record.getLoggerName(), record.getMessage());
                } else {
                    Log.d(record.getLoggerName(), record.getMessage(), throwable);
                }
            } else if (Level.CONFIG.equals(level)) {
                Throwable throwable = record.getThrown();
                if (throwable == null) {
                    Log.v(record.getLoggerName(), record.getMessage());
                } else {
                    Log.v(record.getLoggerName(), record.getMessage(), throwable);
                }
            }
        }
    }

    /**
     * Nothing is buffered, so there is nothing to flush.
     */
    @Override
    public void flush() {
        // nothing
    }

    @Override
    public void close() {
        // nothing
    }
}
