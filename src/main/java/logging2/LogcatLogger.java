/*
 * Implements Logger2 by writing to Android's Log under a fixed tag. Every level reports enabled,
 * so callers never skip a message at this layer. The varargs methods first fill placeholders
 * through PlaceholderFormatter, while trace and the Throwable form of error pass the text
 * unchanged.
 */
package logging2;

import android.util.Log;

import logging3.Logger2;
import logging3.PlaceholderFormatter;

public class LogcatLogger implements Logger2 {
    private final String tag;

    @SuppressWarnings({"unused", "WeakerAccess"})
    public LogcatLogger() {
        this.tag = "";
    }

    @SuppressWarnings("WeakerAccess")
    public LogcatLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Always true, whatever the tag or Log's own level settings.
     */
    @Override
    public boolean isTraceEnabled() {
        return true;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void trace(String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String message, Throwable t) {
        // Passing the Throwable to Log.e writes its stack trace along with the message.
        Log.e(tag, message, t);
    }

    @Override
    public void info(String message, Object... params) {
        Log.w(tag, PlaceholderFormatter.format(message, params));
    }

    @Override
    public void warn(String message, Object... params) {
        Log.e(tag, PlaceholderFormatter.format(message, params));
    }

    @Override
    public void debug(String message, Object... params) {
        Log.d(tag, PlaceholderFormatter.format(message, params));
    }

    @Override
    public void traceArgs(String message, Object... params) {
        Log.v(tag, PlaceholderFormatter.format(message, params));
    }

    @Override
    public void errorArgs(String message, Object... params) {
        Log.e(tag, PlaceholderFormatter.format(message, params));
    }
}
