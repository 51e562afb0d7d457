/*
 * Each call returns a Double in [11.8, 13.8), drawn from Math.random.
 */
package sampling;

import value.Value;

public class RandomNarrowSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>(11.8 + (Math.random() * 2));
  }
}
