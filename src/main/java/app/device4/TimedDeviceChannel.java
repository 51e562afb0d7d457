package app.device4;

/**
 * A DeviceChannel that also exposes a timestamp and a timer reset.
 */
public interface TimedDeviceChannel extends DeviceChannel {
    void resetTimer();
    long getTimestamp();
}
