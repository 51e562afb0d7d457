/*
 * Adapts bundle-keyed log calls with numeric levels to java.util.logging. Each public method picks
 * a level number from 1 (SEVERE) to 7 (FINEST), and a log*Bundle method converts it. That method
 * skips the call when the JUL logger would drop the level. Otherwise the message key is looked up
 * in a ResourceBundle, formatted with MessageFormat and logged as a LogRecord prefixed with the
 * configured prefix. init must run before any log or isLoggable call, since until then the logger
 * field is null.
 */
package app.logging;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ResourceBundleLogger implements ResourceBundleLogging {
    private Logger logger = null;
    private ResourceBundle bundle = null;
    private ResourceBundle fallbackBundle = null;
    private String resourceName = null;
    private String prefix = null;
    private String loggerName = null;

    /**
     * When the bundle has no entry, the key text itself is returned. An unknown key is therefore
     * still logged, used as its own pattern.
     */
    private String getMessageFromBundle(ResourceBundle bundle, String messageId) {
        try {
            messageId = bundle.getString(messageId);
        } catch (MissingResourceException e) {
        }
        return messageId;
    }

    private void logOnThisLevel(Level level, String callerClassName, String callerMethodName,
                                String resourceName, ResourceBundle bundle, String messageKeyOrText,
                                Object[] args, Throwable throwable) {
        // text containing "=====" is logged as is, anything else is a bundle key formatted with the arguments
        if (!messageKeyOrText.contains("=====")) {
            // A bundle entry "Read {0} bytes" with args [5] gives "Read 5 bytes". With null args,
            // as the fine and finer methods pass, "{0}" is left in the text.
            messageKeyOrText = MessageFormat.format(getMessageFromBundle(bundle, messageKeyOrText), args);
        }

        // The prefix is prepended to both formatted and literal texts. Before init or setPrefix it
        // prints as "null".
        LogRecord record = new LogRecord(level, prefix + ": " + messageKeyOrText);
        record.setSourceClassName(callerClassName);
        record.setSourceMethodName(callerMethodName);
        record.setLoggerName(loggerName);
        if (throwable != null) {
            record.setThrown(throwable);
        }

        logger.log(record);
    }

    /**
     * Maps 1 to 7 onto SEVERE, WARNING, INFO, CONFIG, FINE, FINER and FINEST; any other number
     * yields null.
     */
    private Level convertToJulLevel(int level) {
        Level julLevel = null;
        switch(level) {
            case 7:
                julLevel = Level.FINEST;
                break;
            case 6:
                julLevel = Level.FINER;
                break;
            case 5:
                julLevel = Level.FINE;
                break;
            case 4:
                julLevel = Level.CONFIG;
                break;
            case 3:
                julLevel = Level.INFO;
                break;
            case 2:
                julLevel = Level.WARNING;
                break;
            case 1:
                julLevel = Level.SEVERE;
        }
        return julLevel;
    }
    @Override
    public void finer(String callerClassName, String callerMethodName, String messageKey) {
        logWithFallbackBundle(6, callerClassName, callerMethodName, messageKey, null, null);
    }

    @Override
    public void init(ResourceBundle bundle, String name, String prefix) {
        this.fallbackBundle = this.bundle;
        this.prefix = prefix;
        this.loggerName = name;
        // Logger.getLogger returns the same logger for the same name, so instances initialised
        // with one name share its level settings.
        this.logger = Logger.getLogger(name);
        this.bundle = bundle;
        // After init, both fields refer to the argument bundle, so the two log paths look messages
        // up in the same place.
        this.fallbackBundle = bundle;
        // Reads the resource name from the bundle's "0" entry. A bundle without that entry makes
        // getString throw MissingResourceException after the fields above are set.
        this.resourceName = bundle.getString("0");
    }

    @Override
    public void fine(String callerClassName, String callerMethodName, String messageKey) {
        logWithFallbackBundle(5, callerClassName, callerMethodName, messageKey, null, null);
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void warningWithArgs(String callerClassName, String callerMethodName, String messageKey,
                         Object[] args) {
        logWithBundle(2, callerClassName, callerMethodName, messageKey, args, null);
    }

    @Override
    public void fineWithThrowable(String callerClassName, String callerMethodName, String messageKey,
                           Object[] args, Throwable throwable) {
        logWithFallbackBundle(5, callerClassName, callerMethodName, messageKey, args, throwable);
    }

    @Override
    public void severeWithArgs(String callerClassName, String callerMethodName, String messageKey,
                        Object[] args) {
        logWithBundle(1, callerClassName, callerMethodName, messageKey, args, null);
    }

    @Override
    public void fineWithArgs(String callerClassName, String callerMethodName, String messageKey,
                      Object[] args) {
        logWithFallbackBundle(5, callerClassName, callerMethodName, messageKey, args, null);
    }

    @Override
    public boolean isLoggable(int level) {
        // Takes the same 1 to 7 numbers as the log methods.
        return logger.isLoggable(convertToJulLevel(level));
    }

    @Override
    public void warningWithThrowable(String callerClassName, String callerMethodName, String messageKey,
                              Object[] args, Throwable throwable) {
        logWithBundle(2, callerClassName, callerMethodName, messageKey, args, throwable);
    }

    /**
     * Used by the warning and severe methods to read messages from bundle. Lookup and formatting
     * happen only after the isLoggable check, so disabled levels cost no formatting.
     */
    public void logWithBundle(int level, String callerClassName, String callerMethodName, String messageKey,
                                 Object[] args, Throwable throwable) {
        Level julLevel = this.convertToJulLevel(level);
        if (this.logger.isLoggable(julLevel)) {
            this.logOnThisLevel(julLevel, callerClassName, callerMethodName, this.resourceName, this.bundle, messageKey, args, throwable);
        }
    }

    /**
     * Used by the fine and finer methods. It works like logWithBundle but reads fallbackBundle.
     */
    public void logWithFallbackBundle(int level, String callerClassName, String callerMethodName, String messageKey,
                                            Object[] args, Throwable throwable) {
        Level julLevel = this.convertToJulLevel(level);
        if (this.logger.isLoggable(julLevel)) {
            this.logOnThisLevel(julLevel, callerClassName, callerMethodName, this.resourceName, this.fallbackBundle, messageKey, args, throwable);
        }
    }
}
