package app.device4;

/**
 * A DeviceChannel that also exposes its sampling interval and a sampling step.
 */
public interface TimedDeviceChannel extends DeviceChannel {
    void sample();
    long getSampleInterval();
}
