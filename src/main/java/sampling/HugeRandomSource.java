/*
 * Each call returns a Long from 268435456 up to, not including, 402653184.
 */
package sampling;

import value.Value;

public class HugeRandomSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>((long)(268435456 + (Math.random() * 134217728)));
  }
}
