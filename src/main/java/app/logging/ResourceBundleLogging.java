/*
 * Declares the logging operations callers use. Messages are named by bundle keys, tagged with the
 * caller's class and method, and logged at fine, finer, warning or severe level, some with format
 * arguments or a throwable. init supplies the bundle, the logger name and the prefix. setPrefix
 * replaces only the prefix, and isLoggable asks about a numeric level.
 */
package app.logging;

import java.util.ResourceBundle;

public interface ResourceBundleLogging {
    void fine(String callerClassName, String callerMethodName, String messageKey);
    void setPrefix(String prefix);
    void warningWithArgs(String callerClassName, String callerMethodName, String messageKey,
                         Object[] args);
    void fineWithThrowable(String callerClassName, String callerMethodName, String messageKey,
                           Object[] args, Throwable throwable);
    void severeWithArgs(String callerClassName, String callerMethodName, String messageKey,
                           Object[] args);
    void fineWithArgs(String callerClassName, String callerMethodName, String messageKey,
                        Object[] args);
    boolean isLoggable(int level);
    void warningWithThrowable(String callerClassName, String callerMethodName, String messageKey,
                              Object[] args, Throwable throwable);
    void init(ResourceBundle bundle, String name, String prefix);
    void finer(String callerClassName, String callerMethodName, String messageKey);
}
