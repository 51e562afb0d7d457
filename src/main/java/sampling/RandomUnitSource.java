/*
 * Each call returns a Double in [0, 100), drawn from Math.random.
 */
package sampling;

import value.Value;

public class RandomUnitSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>(Math.random() * 100);
  }
}
