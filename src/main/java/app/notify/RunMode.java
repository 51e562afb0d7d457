/*
 * Two run states, foreground and background, passed to RunModeListener.
 */
package app.notify;

public enum RunMode {
    FOREGROUND,
    BACKGROUND
}
