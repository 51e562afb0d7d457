/*
 * Replays a curve of values paired index by index with date strings, mapping wall-clock time since
 * a start moment onto the gaps between dates. next samples the current time through valueAt, which
 * finds a start index, parses dates on each call, and restarts the clock once elapsed time passes
 * the last date.
 */
package sampling;

import java.text.SimpleDateFormat;
import value.Value;

public class DateCurveSource implements ValueSupplier {
  private final String[] dates =
      new String[] {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
      };
  private final int[] values =
      new int[] {};

  private double scale = 1.0;
  private int threshold = 100;

  private long startTime = System.currentTimeMillis();

  public DateCurveSource() {
    resetStart();
  }

  /**
   * Skips leading values above threshold, then clamps to the last index; with values 150, 120, 80
   * and threshold 100 it returns 2.
   */
  private int findStartIndex() {
    int i = 0;
    while (i < values.length && values[i] > threshold) {
      i++;
    }
    return Math.min(i, values.length - 1);
  }

  private long parseDate(int i) {
    try {
      String str = this.dates[i];
      // A new SimpleDateFormat is made per call and reads dates in the default time zone; any
      // parse failure is rethrown as RuntimeException.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return sdf.parse(str).getTime();
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  private void resetStart() {
    startTime = System.currentTimeMillis();
  }

  @Override
  public Value<?> next() {
    return new Value<>(valueAt(System.currentTimeMillis()));
  }

  /**
   * Returns the first value whose date lies at least the scaled elapsed time after the start
   * date; restarts the curve and returns the last value once the end is passed.
   */
  public int valueAt(long target) {
    double ms = target - startTime;
    // scale multiplies elapsed milliseconds; at 1.0, 5000 ms elapsed returns the first value whose
    // date lies at least 5 seconds after the start date.
    double s = ms * scale;
    int startIdx = findStartIndex();
    long firstDate = parseDate(startIdx);
    int i = startIdx;
    while (i < values.length) {
      long date = parseDate(i);
      if (date - firstDate >= s) {
        return values[i];
      }
      i++;
    }

    resetStart();

    return values[values.length - 1];
  }
}
