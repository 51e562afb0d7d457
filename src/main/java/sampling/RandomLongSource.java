/*
 * Each call truncates a double in [50, 100) to a Long, 50 to 99.
 */
package sampling;

import value.Value;

public class RandomLongSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>((long) (50 + (Math.random() * 50)));
  }
}
