/*
 * Logging interface offering per-level enable checks and message methods; most take variable
 * argument lists, while error pairs a message with a Throwable.
 */
package logging3;

public interface Logger2 {
    void errorArgs(String message, Object... args);

    void traceArgs(String message, Object... args);

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    void error(String message, Throwable t);

    void trace(String message);

    boolean isInfoEnabled();

    void info(String message, Object... args);

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void warn(String message, Object... args);

    void debug(String message, Object... args);
}
