/*
 * Returns the same Value instance on every call, exactly as passed in.
 */
package sampling;

import value.Value;

public class FixedSource<T> implements ValueSupplier {
  private Value<T> value;

  public FixedSource(Value<T> value) {
    this.value = value;
  }

  @Override
  public Value<?> next() {
    return this.value;
  }
}
