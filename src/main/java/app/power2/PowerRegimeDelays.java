/*
 * Returns how many whole minutes remain before a power mode's waiting period ends, measured from
 * the later of two epoch-millisecond timestamps. ON needs no wait and SHUTDOWN never ends.
 */
package app.power2;

import app.device.state.PowerMode;

public class PowerRegimeDelays {

  // Remaining delay in minutes for the given power regime, counted from the latest of both timestamps
  public static long regimeDelay(PowerMode powerRegime, long lastOnTimestamp, long lastSleepTimestamp) {
    long currentTimestamp = System.currentTimeMillis();
    final long lastTimestamp = Math.max(lastOnTimestamp, lastSleepTimestamp);
    return (long) switch(powerRegime) {
      case ON -> 0;
      case CHARGING -> {
        final int defaultDelayMinutes = 10;  // 10 minutes
        long timePassed = currentTimestamp - lastTimestamp;
        // Remaining milliseconds are floored at zero, converted to minutes and rounded up. For
        // example, 241000 ms after the last timestamp leaves 359000 ms, which is 5.98 minutes, so
        // 6. A timestamp of zero or less yields the full 10.
        yield lastTimestamp <= 0 ? Math.ceil(defaultDelayMinutes) : Math.ceil((Math.max(0, 10 * 60 * 1000 - timePassed) * (1.0 / 60000)));
      }
      case SLEEP -> {
        final int defaultDelayMinutes = 30;  // 30 minutes
        long timePassed = currentTimestamp - lastTimestamp;
        yield lastTimestamp <= 0 ? Math.ceil(defaultDelayMinutes) : Math.ceil((Math.max(0, 30 * 60 * 1000 - timePassed) * (1.0 / 60000)));
      }
      case HIBERNATION -> {
        final int defaultDelayMinutes = 120;  // 120 minutes
        long timePassed = currentTimestamp - lastTimestamp;
        yield lastTimestamp <= 0 ? Math.ceil(defaultDelayMinutes) : Math.ceil((Math.max(0, 120 * 60 * 1000 - timePassed) * (1.0 / 60000)));
      }
      case SHUTDOWN -> Long.MAX_VALUE;
      default -> throw new IllegalArgumentException("Power regime not covered: " + powerRegime);
    };
  }
}
