/*
 * Each next() call returns a new random Double from 0 inclusive to 100 exclusive.
 */
package sampling;

import value.Value;

/**
 * Battery state of charge in percent, 0 to 100.
 */
public class BatterySocSource implements ValueSupplier {
  @Override
  public Value<?> next() {
    return new Value<>(Math.random() * 100);
  }
}
