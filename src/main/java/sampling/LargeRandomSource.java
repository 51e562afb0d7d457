/*
 * Each call returns a Long from 33554432 up to, not including, 50331648.
 */
package sampling;

import value.Value;

public class LargeRandomSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>((long)(33554432 + (Math.random() * 16777216)));
  }
}
