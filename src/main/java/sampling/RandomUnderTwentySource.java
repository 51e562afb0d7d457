/*
 * Each call returns a Double in [0, 20), drawn from Math.random.
 */
package sampling;

import value.Value;

public class RandomUnderTwentySource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>(Math.random() * 20);
  }
}
