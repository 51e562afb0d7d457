/*
 * Each call returns the current epoch time in milliseconds as a Long.
 */
package sampling;

import value.Value;

public class TimestampSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>(System.currentTimeMillis());
  }
}
