/*
 * Each call returns an unrounded Double in [1000, 1010), from Math.random.
 */
package sampling;

import value.Value;

public class RandomNearThousandSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>(1000 + (Math.random() * 10));
  }
}
