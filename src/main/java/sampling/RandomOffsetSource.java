/*
 * Each call returns a Double in [14.5058, 24.5058), from Math.random.
 */
package sampling;

import value.Value;

public class RandomOffsetSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>(14.5058 + (Math.random() * 10));
  }
}
