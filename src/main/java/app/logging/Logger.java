/*
 * Gates log calls behind an enabled flag that starts off. Each log method forwards to the
 * ReadingClock delegate only after setEnabled(true), and the Format variants build the text with
 * String.format under Locale.ENGLISH, so numbers and dates format the same on any device locale.
 * getInstance lazily creates one shared Logger built on ReadingClock.getInstance().
 */
package app.logging;

import java.util.Locale;

/**
 * Classe per il logging.
 * <p>
 * Questa classe è un wrapper del logger originale, e decide se effettivamente
 * loggare un messaggio o meno in base ad un flag.
 */
public class Logger {

    private volatile static Logger instance;
    private boolean enabled = false;
    private final ReadingClock delegate;


    public Logger(ReadingClock delegate) {
        // A null delegate falls back to the shared ReadingClock instance.
        if (delegate == null) delegate = ReadingClock.getInstance();
        this.delegate = delegate;
    }

    public static Logger getInstance() {
        // The volatile field is checked once outside the class lock and again inside it, so only
        // the first caller to reach the lock builds the instance.
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public void logVerbose(String message) {
        if (enabled) delegate.verbose(message);
    }

    public void logVerboseFormat(String message, Object... args) {
        // Formatting happens only when enabled, so disabled calls skip String.format, and a format
        // string that does not match its arguments throws only while logging is on.
        if (enabled) delegate.verbose(String.format(Locale.ENGLISH, message, args));
    }

    public void logDebug(String message) {
        if (enabled) delegate.debug(message);
    }

    public void logDebugFormat(String message, Object... args) {
        if (enabled) delegate.debug(String.format(Locale.ENGLISH, message, args));
    }

    public void logWarning(String message) {
        if (enabled) delegate.warning(message);
    }

    public void logWarningFormat(String message, Object... args) {
        if (enabled) delegate.warning(String.format(Locale.ENGLISH, message, args));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logError(String message) {
        if (enabled) delegate.error(message);
    }

    public void logErrorFormat(String message, Object... args) {
        if (enabled) delegate.error(String.format(Locale.ENGLISH, message, args));
    }

    private Logger() {
        this(null);
    }

}
